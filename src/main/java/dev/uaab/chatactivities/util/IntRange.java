package dev.uaab.chatactivities.util;

import java.util.random.RandomGenerator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Whole numbers from min to max inclusive.
 *
 * @param min the smallest number
 * @param max the largest number
 */
public record IntRange(int min, int max) {

    private static final Pattern TEXT = Pattern.compile("\\s*(-?\\d+)\\s*(?:-\\s*(-?\\d+)\\s*)?");

    /** Rejects min above max. */
    public IntRange {
        if (min > max) {
            throw new IllegalArgumentException("range " + min + "-" + max + " starts above its end");
        }
    }

    /** One number drawn uniformly from min to max. */
    public int pick(RandomGenerator random) {
        return (int) random.nextLong(min, (long) max + 1);
    }

    /**
     * Reads an Integer (6 means 6..6) or text ("2-20", "6").
     *
     * @throws IllegalArgumentException naming the value, for anything else
     */
    public static IntRange of(Object value) {
        if (value instanceof Integer number) {
            return new IntRange(number, number);
        }
        Matcher text = value instanceof String string ? TEXT.matcher(string) : null;
        if (text != null && text.matches()) {
            try {
                int min = Integer.parseInt(text.group(1));
                return new IntRange(min, text.group(2) == null ? min : Integer.parseInt(text.group(2)));
            } catch (NumberFormatException ex) {
                // out of range: reported below
            }
        }
        throw new IllegalArgumentException("'" + value + "' is not a whole number or a range such as 2-20");
    }
}
