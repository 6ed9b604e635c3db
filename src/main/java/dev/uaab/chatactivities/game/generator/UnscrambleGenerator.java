package dev.uaab.chatactivities.game.generator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.random.RandomGenerator;

/**
 * Picks a word from a configured pool and posts it back shuffled — an anagram to
 * unscramble. The letters are re-shuffled a bounded number of times while they
 * still spell the original word. The placeholder sheet exposes both the scrambled
 * word and its {@code length}.
 */
public final class UnscrambleGenerator implements Generator {

    /** The registered config id for this type. */
    public static final String ID = "unscramble";

    /** Bounds the re-roll so a word whose letters are all the same cannot loop forever. */
    private static final int MAX_SCRAMBLE_ATTEMPTS = 20;

    private final List<String> pool;

    /** @param pool the non-empty words, each at least two characters */
    public UnscrambleGenerator(List<String> pool) {
        this.pool = List.copyOf(pool);
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<String> placeholders() {
        return Set.of("scrambled", "length");
    }

    @Override
    public GeneratedContent generate(RandomGenerator random) {
        // 'length' comes from the original word, which has the same length as the scrambled one.
        String word = pool.get(random.nextInt(pool.size()));
        return new GeneratedContent(
                Map.of("scrambled", scramble(word, random), "length", String.valueOf(word.length())),
                List.of(word));
    }

    /** Shuffles the word's letters until the result differs from the original, or the attempts run out. */
    private static String scramble(String word, RandomGenerator random) {
        // This shuffles UTF-16 chars, not letters as a reader would count them.
        List<Character> letters = new ArrayList<>(word.length());
        for (char letter : word.toCharArray()) {
            letters.add(letter);
        }
        // Starting equal to the word forces at least one shuffle.
        String scrambled = word;
        // This stops at the first shuffle that differs from the word. A word like "aa" can never
        // differ, so it is posted unchanged after 20 attempts. Each attempt reshuffles the
        // previous order, which is still a uniform shuffle.
        for (int attempt = 0; attempt < MAX_SCRAMBLE_ATTEMPTS && scrambled.equals(word); attempt++) {
            // Fisher-Yates: j ranges over [0, i], so every ordering is equally likely.
            for (int i = letters.size() - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                Character tmp = letters.get(i);
                letters.set(i, letters.get(j));
                letters.set(j, tmp);
            }
            StringBuilder shuffled = new StringBuilder(letters.size());
            letters.forEach(shuffled::append);
            scrambled = shuffled.toString();
        }
        return scrambled;
    }
}
