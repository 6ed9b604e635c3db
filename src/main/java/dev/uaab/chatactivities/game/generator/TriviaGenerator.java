package dev.uaab.chatactivities.game.generator;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.random.RandomGenerator;

/**
 * Draws a question at random from a configured trivia pool. Each entry carries its
 * own accepted answers.
 */
public final class TriviaGenerator implements Generator {

    /** The registered config id for this type. */
    public static final String ID = "random-trivia";

    /**
     * One trivia question.
     *
     * @param question the question text players see
     * @param answers  the accepted answers, primary first
     */
    public record Entry(String question, List<String> answers) {

        /** Copies the list so the record is immutable. */
        public Entry {
            // List.copyOf throws on null answers. Generators.answersOf never adds one.
            answers = List.copyOf(answers);
        }
    }

    private final List<Entry> pool;

    /** @param pool the non-empty trivia entries */
    public TriviaGenerator(List<Entry> pool) {
        // random.nextInt(0) throws, so generate needs a non-empty pool. Generators.trivia rejects
        // an empty config pool.
        this.pool = List.copyOf(pool);
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<String> placeholders() {
        return Set.of("question");
    }

    @Override
    public GeneratedContent generate(RandomGenerator random) {
        Entry entry = pool.get(random.nextInt(pool.size()));
        // Every draw of the same entry hands out its own immutable answer list.
        return new GeneratedContent(Map.of("question", entry.question()), entry.answers());
    }
}
