package dev.uaab.chatactivities.game.generator;

import dev.uaab.chatactivities.util.IntRange;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.random.RandomGenerator;

/**
 * Picks a random string from a configured character set and length range and
 * asks players to read it back. The placeholder sheet offers both the raw
 * {@code string} and its {@code length} so questions can be phrased either way.
 */
public final class RandomStringGenerator implements Generator {

    /** The registered config id for this type. */
    public static final String ID = "random-string";

    /** The character sets a config may name. */
    public enum Charset {

        /** Lowercase latin letters. */
        LETTERS("abcdefghijklmnopqrstuvwxyz"),
        /** Decimal digits. */
        DIGITS("0123456789"),
        /** Lowercase letters and digits. */
        ALPHANUMERIC("abcdefghijklmnopqrstuvwxyz0123456789");

        /**
         * Each position draws uniformly and independently from this string, so characters may
         * repeat.
         */
        private final String characters;

        Charset(String characters) {
            this.characters = characters;
        }

        /** Parses a config name ({@code letters}, {@code digits}, {@code alphanumeric}). */
        public static Charset parse(String raw) {
            try {
                return valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("unknown charset '" + raw
                        + "' - expected letters, digits or alphanumeric");
            }
        }
    }

    private final IntRange length;
    private final Charset charset;

    /**
     * @param length  the string-length range to pick from
     * @param charset the allowed character set
     */
    public RandomStringGenerator(IntRange length, Charset charset) {
        // A minimum of at least 1 means the answer is never an empty string.
        if (length.min() < 1) {
            throw new IllegalArgumentException("length must be at least 1");
        }
        this.length = length;
        this.charset = charset;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<String> placeholders() {
        return Set.of("string", "length");
    }

    @Override
    public GeneratedContent generate(RandomGenerator random) {
        // Every charset is single-char ASCII, so the 'length' placeholder always equals the
        // generated string's length.
        int size = length.pick(random);
        StringBuilder builder = new StringBuilder(size);
        for (int i = 0; i < size; i++) {
            builder.append(charset.characters.charAt(random.nextInt(charset.characters.length())));
        }
        String generated = builder.toString();
        return new GeneratedContent(
                Map.of("string", generated, "length", String.valueOf(size)),
                List.of(generated));
    }
}
