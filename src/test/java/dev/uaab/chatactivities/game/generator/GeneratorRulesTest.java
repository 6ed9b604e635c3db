/*
 * Checks the generated games: generators are built from inline YAML whose "type" picks the kind,
 * then fed seeded Random instances so every run sees the same draws. The math checks re-evaluate
 * the shown problem text independently and compare it with the first answer, while the remaining
 * checks cover word pools that would give the answer away and option errors.
 */
package dev.uaab.chatactivities.game.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class GeneratorRulesTest {

    /**
     * The whole parsed map, type included, is passed on as the generator's options.
     */
    private static Generator create(String yaml) {
        YamlConfiguration options = YamlConfiguration.loadConfiguration(new StringReader(yaml));
        return Generators.create(options.getString("type"), options);
    }

    /**
     * Records the first answer in the caller's list and returns the "problem" placeholder the
     * players would see.
     */
    private static String problem(Generator generator, Random random, List<String> answer) {
        GeneratedContent content = generator.generate(random);
        answer.add(content.answers().getFirst());
        return content.placeholders().get("problem");
    }

    @Test
    void multiplyAndDivideBindTighterThanAddAndSubtract() {
        // 2 + 3 × 4 × 5 is 2 + 60 = 62; left-to-right evaluation would give 100.
        assertEquals(62, MathGenerator.evaluate(List.of(2L, 3L, 4L, 5L),
                List.of(MathGenerator.Operation.ADD, MathGenerator.Operation.MULTIPLY, MathGenerator.Operation.MULTIPLY)));
        // Same-level steps go left to right: (10 - 3) + 2 = 9, not 10 - (3 + 2) = 5.
        assertEquals(9, MathGenerator.evaluate(List.of(10L, 3L, 2L),
                List.of(MathGenerator.Operation.SUBTRACT, MathGenerator.Operation.ADD)));
        // 20 ÷ 4 - 1 is 5 - 1 = 4.
        assertEquals(4, MathGenerator.evaluate(List.of(20L, 4L, 1L),
                List.of(MathGenerator.Operation.DIVIDE, MathGenerator.Operation.SUBTRACT)));
    }

    @Test
    void everyShownExpressionDividesExactlyAndEvaluatesToItsAnswer() {
        Generator math = create("{type: math, operations: [add, subtract, multiply, divide], operands: 1-12, terms: 5}");
        Random random = new Random(7);
        for (int i = 0; i < 300; i++) {
            List<String> answer = new ArrayList<>();
            // The problem alternates numbers and signs separated by single spaces, using × and ÷
            // for multiply and divide.
            String[] tokens = problem(math, random, answer).split(" ");
            // Fold × and ÷ first, each division exact, then + and - left to right.
            List<Long> terms = new ArrayList<>(List.of(Long.parseLong(tokens[0])));
            List<String> signs = new ArrayList<>();
            for (int t = 1; t < tokens.length; t += 2) {
                long value = Long.parseLong(tokens[t + 1]);
                switch (tokens[t]) {
                    // For "2 + 3 × 4" the 3 is replaced by 12, leaving terms [2, 12] and signs
                    // [+].
                    case "×" -> terms.add(terms.removeLast() * value);
                    case "÷" -> {
                        // A remainder here means a shown division would not come out whole.
                        assertEquals(0, terms.getLast() % value, String.join(" ", tokens));
                        terms.add(terms.removeLast() / value);
                    }
                    default -> {
                        signs.add(tokens[t]);
                        terms.add(value);
                    }
                }
            }
            long total = terms.getFirst();
            for (int s = 0; s < signs.size(); s++) {
                // Sign s joins term s + 1 onto the running total.
                total += signs.get(s).equals("+") ? terms.get(s + 1) : -terms.get(s + 1);
            }
            assertEquals(String.valueOf(total), answer.getFirst(), String.join(" ", tokens));
        }
    }

    @Test
    void percentProblemsHaveWholeAnswers() {
        Generator percent = create("{type: math, mode: percent, operands: 1-9}");
        Random random = new Random(3);
        for (int i = 0; i < 200; i++) {
            List<String> answer = new ArrayList<>();
            // A problem reads "P% of N"; for example "25% of 8" gives 8 × 25 = 200, divisible by
            // 100, so the answer must be "2".
            String[] parts = problem(percent, random, answer).split("% of ");
            long whole = Long.parseLong(parts[1]) * Long.parseLong(parts[0]);
            assertEquals(0, whole % 100);
            assertEquals(String.valueOf(whole / 100), answer.getFirst());
        }
    }

    @Test
    void wordGamesAvoidGivingTheAnswerAway() {
        Random random = new Random(5);
        // "level" reads the same reversed, so across 50 draws only "beacon" may appear, always as
        // "nocaeb".
        Generator reversed = create("{type: reversed, pool: [level, beacon]}");
        // "aa" cannot be scrambled into anything else, so it is allowed to stay "aa", while "ab"
        // must always come out as "ba".
        Generator unscramble = create("{type: unscramble, pool: [ab, aa]}");
        for (int i = 0; i < 50; i++) {
            assertEquals("nocaeb", reversed.generate(random).placeholders().get("reversed"));
            GeneratedContent scrambled = unscramble.generate(random);
            String word = scrambled.answers().getFirst();
            assertEquals(word.equals("ab") ? "ba" : "aa", scrambled.placeholders().get("scrambled"));
        }
    }

    @Test
    void badGeneratorOptionsAreRejectedNamingTheOption() {
        String[][] cases = {
                {"{type: unscramble}", "type 'unscramble' requires a non-empty 'pool' of words"},
                {"{type: reversed, pool: [ok, x]}", "pool word 'x' is too short"},
                {"{type: random-string, charset: emoji}", "unknown charset 'emoji'"},
                {"{type: random-string, length: 0-3}", "length must be at least 1"},
                {"{type: random-string, length: [1]}", "'[1]' is not a whole number or a range"},
                {"{type: math, mode: cube}", "unknown mode 'cube'"},
                {"{type: math, operations: [power]}", "unknown operation 'power'"},
                {"{type: math, terms: 6}", "terms must be between 2 and 5, got 6"},
                {"{type: math, operations: [divide], operands: 0-5}", "'operands' must start at 1 or higher when 'divide'"},
                {"{type: math, mode: square, operands: 0-3}", "'operands' must start at 1 or higher for mode 'square'"},
                {"{type: math, mode: percent, percents: [150]}", "percent 150 is outside 1-100"},
                {"{type: random-trivia}", "requires a 'pool' of entries"},
                {"{type: random-trivia, pool: [{a: x}]}", "pool entry 1 is missing 'q'"},
                {"{type: random-trivia, pool: [{q: x}]}", "pool entry 1 is missing 'a'"},
                {"{type: random-trivia, pool: [{q: x, a: [' ']}]}", "pool entry 1 needs at least one answer"}};
        for (String[] bad : cases) {
            // The YAML is passed as the failure message so a failing case names itself.
            IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> create(bad[0]), bad[0]);
            // Only a fragment is required, so the message may add more text around it.
            assertTrue(ex.getMessage().contains(bad[1]), ex.getMessage());
        }
    }
}
