package dev.uaab.chatactivities.game.generator;

import java.util.Set;
import java.util.random.RandomGenerator;

/**
 * Produces a fresh question for a {@code generator} game from its configured
 * options and the {@link RandomGenerator} passed per call.
 */
public interface Generator {

    /** Returns the config type this generator was built from. */
    String id();

    /** Returns the placeholder names this generator fills, without braces. */
    Set<String> placeholders();

    /** Produces one question. */
    GeneratedContent generate(RandomGenerator random);
}
