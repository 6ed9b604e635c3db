package dev.uaab.chatactivities.game.generator;

import java.util.List;
import java.util.Map;

/**
 * One freshly generated question: its placeholder values and its accepted answers.
 *
 * @param placeholders values for the placeholders the generator declared (for
 *        example {@code unscramble} fills {@code scrambled} and {@code length}),
 *        keyed by the placeholder name without braces
 * @param answers      every answer this particular generation accepts, primary first
 */
public record GeneratedContent(Map<String, String> placeholders, List<String> answers) {

    /** Copies both collections so the record is immutable. */
    public GeneratedContent {
        // Map.copyOf and List.copyOf throw on null keys, values or elements, so a generator
        // returning a null fails here.
        placeholders = Map.copyOf(placeholders);
        answers = List.copyOf(answers);
    }
}
