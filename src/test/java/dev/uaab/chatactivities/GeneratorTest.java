/*
 * Starts one game of each generated type in turn, reads the question the player received, types
 * the answer it implies and checks the win announcement.
 */
package dev.uaab.chatactivities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class GeneratorTest extends PluginTest {

    @Test
    void eachGeneratorPostsItsQuestionAndAcceptsItsAnswer() throws Exception {
        start(QUIET, """
                games:
                  u: {type: unscramble, question: "U {scrambled} {length}", pool: [diamond]}
                  r: {type: reversed, question: "R {reversed} {length}", pool: [beacon]}
                  s: {type: random-string, question: "S {string} {length}", length: 4, charset: digits}
                  t: {type: random-trivia, question: "T {question}", pool: [{q: "Best mob?", a: [creeper, a creeper]}]}
                  e: {type: math, question: "E {problem}", operations: [multiply], operands: 3}
                  q: {type: math, mode: square, question: "Q {problem}", operands: 7}
                  o: {type: math, mode: root, question: "O {problem}", operands: 12}
                  p: {type: math, mode: percent, question: "P {problem}", operands: 7, percents: [25]}
                """);
        Player steve = server.join("Steve", false);
        // id, the question it posts, the answer typed ($1: the question's first group), the answer announced
        String[][] cases = {
                {"u", "U (\\w{7}) 7", "diamond", "diamond"},
                {"r", "R nocaeb 6", "beacon", "beacon"},
                {"s", "S (\\d{4}) 4", "$1", "$1"},
                {"t", "T Best mob\\?", "a creeper", "creeper"},
                {"e", "E 3 × 3", "9", "9"},
                {"q", "Q 7²", "49", "49"},
                {"o", "O √144", "12", "12"},
                {"p", "P 25% of 28", "7", "7"}};
        // The math rows follow from their settings: 3 × 3 is 9, 7² is 49, √144 is 12 and 25% of 28
        // is 7.
        for (String[] game : cases) {
            run(console(), "ca start " + game[0]);
            String posted = steve.received().getLast();
            // The posted line is matched as (id), the question, then a dash, so the id confirms
            // which game posted it.
            Matcher question = Pattern.compile("\\(" + game[0] + "\\) " + game[1] + " - ").matcher(posted);
            assertTrue(question.find(), posted);
            // Rows whose question has no group, such as the fixed reversed word, put empty text in
            // place of $1.
            String group = question.groupCount() > 0 ? question.group(1) : "";
            steve.chat(game[2].replace("$1", group));
            server.tick(1);
            // Trivia accepts any listed answer but announces the first, so typing a creeper is
            // announced as creeper.
            assertTrue(got(steve, "Steve answered " + game[3].replace("$1", group) + " in "), game[0]);
            // A scramble must differ from the word yet hold the same letters, checked by comparing
            // the sorted characters.
            if (game[0].equals("u")) {
                assertNotEquals("diamond", group);
                char[] letters = group.toCharArray();
                char[] word = "diamond".toCharArray();
                Arrays.sort(letters);
                Arrays.sort(word);
                assertArrayEquals(word, letters);
            }
        }
    }
}
