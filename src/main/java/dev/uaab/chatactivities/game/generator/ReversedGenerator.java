package dev.uaab.chatactivities.game.generator;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.random.RandomGenerator;

/**
 * The reverse-spelling game ("game over" → "revo emag"), posted as the reversed
 * word to read back. Palindromes are re-rolled a bounded number of times, since
 * their reverse gives the answer away. The placeholder sheet exposes both the
 * reversed word and its {@code length}.
 */
public final class ReversedGenerator implements Generator {

    /** The registered config id for this type. */
    public static final String ID = "reversed";

    /** Re-rolls a palindrome pick this many times before accepting one anyway. */
    private static final int MAX_PICK_ATTEMPTS = 20;

    private final List<String> pool;

    /** @param pool the non-empty words, each at least two characters */
    public ReversedGenerator(List<String> pool) {
        // Nothing here checks the pool. Generators.wordPool rejects empty pools and words under
        // two characters before construction.
        this.pool = List.copyOf(pool);
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<String> placeholders() {
        return Set.of("reversed", "length");
    }

    @Override
    public GeneratedContent generate(RandomGenerator random) {
        String word = pick(random);
        // The answer is the original word. 'length' counts every character, including spaces in
        // phrases like "game over".
        return new GeneratedContent(
                Map.of("reversed", reverse(word), "length", String.valueOf(word.length())),
                List.of(word));
    }

    /** Draws words from the pool until one isn't a palindrome, or the attempts run out. */
    private String pick(RandomGenerator random) {
        String word = pool.get(random.nextInt(pool.size()));
        // Each re-roll is an independent draw and can land on the same word again. A pool of only
        // palindromes still yields one after 20 tries.
        for (int attempt = 0; attempt < MAX_PICK_ATTEMPTS && isPalindrome(word); attempt++) {
            word = pool.get(random.nextInt(pool.size()));
        }
        return word;
    }

    /** Case-insensitive, so "Level" counts as a palindrome. */
    private static boolean isPalindrome(String word) {
        // "Level" reversed is "leveL", which equalsIgnoreCase treats as the same.
        return word.equalsIgnoreCase(reverse(word));
    }

    private static String reverse(String word) {
        return new StringBuilder(word).reverse().toString();
    }
}
