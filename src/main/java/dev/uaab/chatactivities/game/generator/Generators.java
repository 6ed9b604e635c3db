/*
 * Turns a game's config type string and option section into one of five generators, checking every
 * option before any question is made. create switches on the same ID constants that knownTypes
 * lists, and each branch reads its own keys and fills in defaults. Bad input is reported as an
 * IllegalArgumentException whose message names the option or pool entry at fault, and the
 * generator constructors add their own range checks. The class has only static methods and is
 * never instantiated.
 */
package dev.uaab.chatactivities.game.generator;

import dev.uaab.chatactivities.util.IntRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Builds the right {@link Generator} from a game's config section, and validates
 * the whole generator config block up front so a typo fails with a clear message
 * rather than minting broken questions at runtime.
 */
public final class Generators {

    /**
     * Used by math only when 'percents' is absent or empty; MathGenerator checks percents only in
     * percent mode.
     */
    private static final List<Integer> DEFAULT_PERCENTS =
            List.of(5, 10, 20, 25, 50, 75);

    private Generators() {
    }

    /** Returns the generator types the config accepts. */
    public static Set<String> knownTypes() {
        // Set.of has no defined iteration order, so any message shown to users should go through
        // sortedTypes.
        return Set.of(
                UnscrambleGenerator.ID,
                ReversedGenerator.ID,
                RandomStringGenerator.ID,
                TriviaGenerator.ID,
                MathGenerator.ID);
    }

    /**
     * Builds a generator of the config {@code type} from its section. Defaults are
     * applied for missing keys; anything mistyped or out of range throws with a
     * message naming the offending option.
     */
    public static Generator create(String type, ConfigurationSection options) {
        // The case labels must stay in step with knownTypes, or a listed type would fall to the
        // default error.
        return switch (type) {
            case UnscrambleGenerator.ID -> new UnscrambleGenerator(wordPool(options, type));
            case ReversedGenerator.ID -> new ReversedGenerator(wordPool(options, type));
            case RandomStringGenerator.ID -> randomString(options);
            case TriviaGenerator.ID -> trivia(options);
            case MathGenerator.ID -> math(options);
            default -> throw new IllegalArgumentException("unknown type '"
                    + type + "' - expected one of " + String.join(", ", sortedTypes()));
        };
    }

    /**
     * Sorting keeps the unknown-type message the same from run to run.
     */
    private static List<String> sortedTypes() {
        return knownTypes().stream().sorted().toList();
    }

    /** Reads the {@code pool} of words used by the unscramble and reversed generators. */
    private static List<String> wordPool(ConfigurationSection options, String type) {
        // A missing key and an empty list both reach the check below and fail the same way.
        List<String> pool = options.getStringList("pool");
        if (pool.isEmpty()) {
            throw new IllegalArgumentException("type '" + type + "' requires a non-empty 'pool' of words");
        }
        List<String> words = new ArrayList<>(pool.size());
        for (String word : pool) {
            // A null entry becomes an empty string, so it fails the length check with a message.
            // Trimming comes first, so " a " shrinks to "a" and is rejected, while the message
            // still quotes the untrimmed word.
            String trimmed = word == null ? "" : word.trim();
            if (trimmed.length() < 2) {
                throw new IllegalArgumentException("pool word '" + word + "' is too short to use (need 2+ characters)");
            }
            words.add(trimmed);
        }
        return words;
    }

    private static Generator randomString(ConfigurationSection options) {
        // When 'length' is absent the integer 6 is passed, and the raw value goes to IntRange.of;
        // the at-least-1 rule is checked in the RandomStringGenerator constructor.
        IntRange length = IntRange.of(options.get("length", 6));
        RandomStringGenerator.Charset charset =
                RandomStringGenerator.Charset.parse(options.getString("charset", "alphanumeric"));
        return new RandomStringGenerator(length, charset);
    }

    private static Generator trivia(ConfigurationSection options) {
        List<Map<?, ?>> pool = options.getMapList("pool");
        if (pool.isEmpty()) {
            throw new IllegalArgumentException("type 'random-trivia' requires a 'pool' of entries, each with a 'q' and an 'a'");
        }
        List<TriviaGenerator.Entry> entries = new ArrayList<>(pool.size());
        for (int i = 0; i < pool.size(); i++) {
            Map<?, ?> raw = pool.get(i);
            // Uses a 1-based position, so the third entry is reported as "pool entry 3".
            String where = "pool entry " + (i + 1);
            Object question = raw.get("q");
            if (question == null || question.toString().isBlank()) {
                throw new IllegalArgumentException(where + " is missing 'q' (the question)");
            }
            List<String> answers = answersOf(raw.get("a"), where);
            // answersOf drops blank items, so an 'a' list holding only blanks ends up empty and
            // fails here.
            if (answers.isEmpty()) {
                throw new IllegalArgumentException(where + " needs at least one answer under 'a'");
            }
            entries.add(new TriviaGenerator.Entry(question.toString(), answers));
        }
        return new TriviaGenerator(entries);
    }

    /** Reads a trivia answer as a single string or a list of strings, all accepted. */
    private static List<String> answersOf(Object raw, String where) {
        if (raw == null) {
            throw new IllegalArgumentException(where + " is missing 'a' (the answer)");
        }
        List<String> answers = new ArrayList<>();
        // A YAML list arrives as an Iterable. Any other value is used through toString, so an
        // answer written as 42 is accepted as "42".
        if (raw instanceof Iterable<?> list) {
            for (Object answer : list) {
                if (answer != null && !answer.toString().isBlank()) {
                    answers.add(answer.toString().trim());
                }
            }
        } else if (!raw.toString().isBlank()) {
            answers.add(raw.toString().trim());
        }
        return answers;
    }

    private static Generator math(ConfigurationSection options) {
        MathGenerator.Mode mode = MathGenerator.Mode.parse(options.getString("mode", "expression"));
        List<String> rawOperations = options.getStringList("operations");
        if (rawOperations.isEmpty()) {
            // With no operations listed, expressions use only + and -.
            rawOperations = List.of("add", "subtract");
        }
        List<MathGenerator.Operation> operations = new ArrayList<>(rawOperations.size());
        for (String operation : rawOperations) {
            operations.add(MathGenerator.Operation.parse(operation));
        }
        List<Integer> percents = options.getIntegerList("percents");
        if (percents.isEmpty()) {
            percents = DEFAULT_PERCENTS;
        }
        // Defaults are operands "2-20" and terms 2. The range, term-count and divide-by-zero
        // checks happen in the MathGenerator constructor.
        return new MathGenerator(mode, operations, IntRange.of(options.get("operands", "2-20")),
                options.getInt("terms", 2), percents);
    }
}
