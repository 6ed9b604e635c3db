package dev.uaab.chatactivities.util;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads durations as the config files write them, and converts them for the scheduler and messages. */
public final class Durations {

    /** One amount and its unit, as in "1m" or "500ms"; a duration is one or more of them. */
    private static final Pattern PART = Pattern.compile("(\\d+)(ms|s|m|h)");
    private static final Pattern WHOLE = Pattern.compile("(?:\\d+(?:ms|s|m|h))+");

    /** One server tick. */
    private static final long MILLIS_PER_TICK = 50;

    private Durations() {
    }

    /**
     * Parses "45s", "5m", "1h", "500ms" or "1m30s"; a bare number is seconds.
     *
     * @throws IllegalArgumentException naming the text, for anything else (null included)
     */
    public static Duration parse(String raw) {
        String text = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        try {
            if (text.matches("\\d+")) {
                return Duration.ofSeconds(Long.parseLong(text));
            }
            if (WHOLE.matcher(text).matches()) {
                Duration total = Duration.ZERO;
                Matcher part = PART.matcher(text);
                while (part.find()) {
                    long amount = Long.parseLong(part.group(1));
                    total = total.plus(switch (part.group(2)) {
                        case "ms" -> Duration.ofMillis(amount);
                        case "s" -> Duration.ofSeconds(amount);
                        case "m" -> Duration.ofMinutes(amount);
                        default -> Duration.ofHours(amount);
                    });
                }
                return total;
            }
        } catch (ArithmeticException | NumberFormatException ex) {
            // too large: reported below like any other bad text
        }
        throw new IllegalArgumentException("'" + raw + "' is not a duration (use e.g. 45s, 5m, 1h, 500ms or 1m30s)");
    }

    /** Server ticks (50 ms each) in a duration, at least 1. */
    public static long toTicks(Duration duration) {
        return Math.max(1, duration.toMillis() / MILLIS_PER_TICK);
    }

    /** Seconds with two decimals and "s": 4250 gives "4.25s". */
    public static String formatSeconds(long millis) {
        return String.format(Locale.ROOT, "%.2fs", millis / 1000.0);
    }
}
