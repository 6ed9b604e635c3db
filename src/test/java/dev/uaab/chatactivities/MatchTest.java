/*
 * Checks each match mode against a row of chat lines, counting the answered announcements so that
 * only the last line of each row adds a win.
 */
package dev.uaab.chatactivities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class MatchTest extends PluginTest {

    @Test
    void answersMatchByModeIgnoringCaseAfterTrimAndColourStripping() throws Exception {
        start(QUIET, """
                games:
                  exact: {question: Q, answers: [Paris]}
                  contains: {question: Q, answers: [paris], match: {mode: contains}}
                  regex: {question: Q, answers: ["pa+ris|lutetia"], match: {mode: regex}}
                  fuzzy: {question: Q, answers: [paris], match: {mode: fuzzy}}
                  raw: {question: Q, answers: [paris], match: {trim: false, strip-colors: false}}
                """);
        Player steve = server.join("Steve", false);
        // Each row: the game, the lines that must not win, and last the line that wins.
        String[][] rows = {
                {"exact", "Pariss", "the Paris", "&aPA§lRIS "},
                {"contains", "par is", "I think PARIS!"},
                {"regex", "paaris x", "xparis", "Lutetia"},
                {"fuzzy", "prais", "parisss", " pariz"},
                {"raw", " paris", "&aparis", "paris"}};
        // In exact mode &aPA§lRIS loses both colour codes and its space before the case-blind
        // compare.
        int wins = 0;
        // In fuzzy mode prais and parisss are two edits from paris and fail, while pariz, once
        // trimmed, is one edit and wins; raw turns off trimming and colour stripping, so only
        // plain paris wins.
        for (String[] row : rows) {
            run(console(), "ca start " + row[0]);
            for (int i = 1; i < row.length; i++) {
                steve.chat(row[i]);
                server.tick(1);
                assertEquals(i == row.length - 1 ? ++wins : wins, lines(steve, "answered").size(), row[0] + ": " + row[i]);
            }
        }
    }
}
