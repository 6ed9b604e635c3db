/*
 * Checks how the plugin reads its files: the default files written on first enable, config and
 * game errors reported while valid entries still load, and the parsing helpers for durations,
 * number ranges and {name} placeholders. The plugin tests write config and games text, start the
 * plugin and read the problem lines back from the console and the log; the helper tests call the
 * static methods directly.
 */
package dev.uaab.chatactivities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.uaab.chatactivities.util.Durations;
import dev.uaab.chatactivities.util.IntRange;
import dev.uaab.chatactivities.util.Placeholders;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ConfigTest extends PluginTest {

    @Test
    void enablingWritesTheDefaultFilesAndLoadsEveryExampleGame() throws Exception {
        start();
        for (String file : List.of("config.yml", "games.yml", "messages.yml")) {
            assertTrue(data(file).isFile(), file);
        }
        // Six example games must load with no warning logged; the log's lines are joined into the
        // failure message.
        assertTrue(printed("[ChatActivities] Loaded 6 game(s)."));
        assertFalse(printed("[WARNING]"), String.join("\n", server.printed()));
    }

    @Test
    void aBrokenConfigIsReportedWhileTheRestLoads() throws Exception {
        start("timing:\n  interval: soon\nmatching:\n  mode: sideways\n", """
                games:
                  good: {question: Q, answers: [a]}
                  empty: {question: Q}
                  badregex: {question: Q, answers: ["(open"], match: {mode: regex}}
                  badtype: {question: Q, type: crossword}
                  badmode: {question: Q, answers: [a], match: {mode: sideways}}
                """);
        run(console(), "ca list");
        // An unknown mode names the value used instead, a broken game is skipped with its reason,
        // and each problem also logs a warning.
        for (String problem : List.of("timing.interval - 'soon' is not a duration",
                "matching.mode - unknown value 'sideways' (using EXACT)",
                "'empty' skipped - needs a non-empty 'answers' list",
                "'badregex' skipped - answer '(open' is not valid regex",
                "'badtype' skipped - unknown type 'crossword' - expected one of math, random-string, random-trivia, "
                        + "reversed, unscramble",
                "'badmode' skipped - unknown match mode 'sideways'")) {
            assertTrue(got(console(), problem), problem);
            assertTrue(printed("[WARNING] [ChatActivities] "), problem);
        }
        // Of the five games only good survives.
        assertTrue(got(console(), "1 game(s):"));
        assertTrue(got(console(), " - good (static, good, weight 1)"));
    }

    @Test
    void gameRulesSkipOrWarn() throws Exception {
        start(QUIET + "selection:\n  mode: Random\nchat:\n  priority: very-high\n", """
                games:
                  both: {question: Q, type: math, answers: ["1"]}
                  light: {question: Q, answers: [a], weight: 0}
                  slow: {question: Q, answers: [a], timeout: forever}
                  typo: {question: "Solve {problme}", type: math}
                  blank: {question: " ", answers: [a]}
                """);
        run(console(), "ca list");
        assertTrue(got(console(), "'both' skipped - has both 'type' and 'answers'"));
        assertTrue(got(console(), "'light' skipped - 'weight' must be at least 1, got 0"));
        assertTrue(got(console(), "'slow' skipped - 'forever' is not a duration"));
        // A question of only a space counts as missing.
        assertTrue(got(console(), "'blank' skipped - missing 'question'"));
        // An unknown placeholder in a question only warns: typo is still listed below.
        assertTrue(got(console(), "'typo' question uses {problme} which this type does not provide (available: problem)"));
        assertTrue(got(console(), " - typo (math, typo, weight 1)"));
        // Hyphens read as underscores, but VERY_HIGH is still no priority; "Random" is accepted.
        assertTrue(got(console(), "chat.priority - unknown value 'very-high' (using LOWEST)"));
        assertFalse(got(console(), "selection.mode"));
    }

    @Test
    void durationsParseTheConfigForms() {
        assertEquals(Duration.ofSeconds(45), Durations.parse("45s"));
        assertEquals(Duration.ofMinutes(5), Durations.parse("5m"));
        assertEquals(Duration.ofHours(1), Durations.parse("1h"));
        assertEquals(Duration.ofMillis(500), Durations.parse("500ms"));
        assertEquals(Duration.ofSeconds(90), Durations.parse("1m30s"));
        assertEquals(Duration.ofSeconds(12), Durations.parse(" 12 "));
        // A leading letter, a decimal point and a minus sign each fail the whole-text pattern;
        // null is read as empty text, yet the message shows 'null' because the raw argument is
        // quoted.
        for (String bad : new String[] {null, "", "5x", "m5", "1.5s", "-3s"}) {
            IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> Durations.parse(bad));
            assertTrue(ex.getMessage().contains("'" + bad + "'"), ex.getMessage());
        }
        // 1000 ms over 50 ms a tick gives 20; 10 ms divides down to 0 and is raised to the minimum
        // of 1.
        assertEquals(20, Durations.toTicks(Duration.ofSeconds(1)));
        assertEquals(1, Durations.toTicks(Duration.ofMillis(10)));
        assertEquals("4.25s", Durations.formatSeconds(4250));
        assertEquals("0.05s", Durations.formatSeconds(50));
    }

    @Test
    void rangesReadNumbersAndText() {
        assertEquals(new IntRange(6, 6), IntRange.of(6));
        assertEquals(new IntRange(2, 20), IntRange.of("2-20"));
        assertEquals(new IntRange(6, 6), IntRange.of("6"));
        // 20-2 parses but the constructor rejects min above max; two fails the pattern; 2.5 is
        // neither an Integer nor a String; null's message reads 'null'.
        for (Object bad : new Object[] {"20-2", "two", 2.5, null}) {
            IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> IntRange.of(bad));
            assertTrue(ex.getMessage().contains(String.valueOf(bad)), ex.getMessage());
        }
        // A fixed seed keeps the draws repeatable; 200 draws from 1-3 must hit both ends and the
        // middle, showing max is inclusive.
        Random random = new Random(1);
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            seen.add(IntRange.of("1-3").pick(random));
        }
        assertEquals(Set.of(1, 2, 3), seen);
    }

    @Test
    void placeholdersBecomeTagsOnlyForGivenNames() {
        // Repeated a is listed once, in first-use order; {not a name} has spaces and is no
        // placeholder.
        assertEquals(List.of("a", "b"), List.copyOf(Placeholders.namesIn("{a} {b} {a} {not a name}")));
        // Only a, a given name, becomes a tag; b stays in braces, and {x y} is never matched.
        assertEquals("<a> {b} {x y}", Placeholders.toTags("{a} {b} {x y}", Set.of("a")));
    }
}
