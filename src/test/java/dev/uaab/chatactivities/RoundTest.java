/*
 * Drives whole rounds through the in-process server. Each test writes config.yml and games.yml,
 * joins players, advances time by hand with server.tick (20 ticks a second, so 10s is 200 ticks)
 * and checks the chat lines players received or the lines the server printed. Commands that reach
 * no plug-in are printed as "NAME ran /LINE", which is how reward commands are observed.
 */
package dev.uaab.chatactivities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class RoundTest extends PluginTest {

    private static final String TWO_GAMES = """
            games:
              first: {question: First question, answers: [one]}
              second: {question: Second question, answers: [two]}
            """;

    @Test
    void automaticRoundsStartAfterTheIntervalWithEnoughPlayersAndAvoidRepeats() throws Exception {
        // min-players 2 holds rounds back while only Steve is online, and avoid-repeat 1 with two
        // games forces them to alternate.
        start("""
                timing: {interval: 10s, variance: 0s, timeout: 5s, min-players: 2}
                selection: {mode: random, avoid-repeat: 1}
                hints: {enabled: false}
                """, TWO_GAMES);
        Player steve = server.join("Steve", false);
        server.tick(200);
        // 200 ticks is the full 10s interval, yet one player is below min-players, so nothing
        // starts.
        assertTrue(lines(steve, "question").isEmpty(), "one player is below min-players");
        server.join("Alex", false);
        server.tick(199);
        // The assertions show the question arrives exactly 200 ticks after the second player
        // joins, not at a point carried over from before.
        assertTrue(lines(steve, "question").isEmpty(), "nothing before the interval");
        server.tick(1);
        assertEquals(1, lines(steve, "question").size());
        // Each round times out after 5s and the next follows 10s later; avoid-repeat alternates them.
        server.tick(3 * 300);
        List<String> rounds = lines(steve, "question");
        assertEquals(4, rounds.size());
        for (int i = 1; i < rounds.size(); i++) {
            // Consecutive rounds must differ in whether they mention "First"; two of the same game
            // in a row fails here.
            assertTrue(rounds.get(i).contains("First") != rounds.get(i - 1).contains("First"), rounds.toString());
        }
    }

    @Test
    void aCorrectAnswerWinsRunsRewardsAndStoresStats() throws Exception {
        start(QUIET + """
                rewards:
                  default-commands: ["give {player} diamond 1", "player: /spawn"]
                """, CAPITAL);
        Player steve = server.join("Steve", false);
        Player alex = server.join("Alex", false);
        run(console(), "ca start france");
        // A wrong answer during a round is ordinary chat that everyone sees.
        alex.chat("London");
        server.tick(1);
        assertTrue(got(steve, "<Alex> London"));
        // Surrounding spaces and lower case still win, and the announcement shows the configured
        // spelling "Paris".
        steve.chat("  paris ");
        server.tick(1);
        assertTrue(got(alex, "Steve answered Paris in "));
        assertFalse(got(alex, "<Steve>"), "the winning line is cancelled");
        // A command without a prefix runs as the console with {player} filled; "player: /spawn"
        // runs as Steve with the leading slash removed, since the printed line would otherwise
        // read "//spawn".
        assertTrue(printed("CONSOLE ran /give Steve diamond 1"));
        assertTrue(printed("Steve ran /spawn"));
        run(steve, "ca stats");
        // Stats are stored off the main thread, so until() keeps ticking until the reply arrives.
        until(() -> got(steve, "Steve: 1 win(s), fastest "));
        steve.chat("Paris");
        assertTrue(got(alex, "<Steve> Paris"), "no round, so an answer is only chat");
    }

    @Test
    void rewardRulesGameCommandsReplaceDefaultsAndAlwaysCommandsFollow() throws Exception {
        // The game's own commands replace default-commands, so "default" must never run, while
        // always-commands run after them.
        start(QUIET + """
                chat: {cancel-winning-message: false}
                rewards:
                  default-commands: [default]
                  always-commands: ["console: /thanks {player} {game} {answer} {uuid}", "", "papi %chatactivities_active%"]
                """, """
                games:
                  own:
                    question: Q
                    answers: [done]
                    commands: ["player:", "CONSOLE:broken", "Player: own {time}"]
                """);
        Player steve = server.join("Steve", false);
        run(console(), "ca start own");
        steve.chat("done");
        server.tick(1);
        assertTrue(got(steve, "<Steve> done"), "cancel-winning-message off keeps the line");
        List<String> ran = server.printed().stream().filter(line -> line.contains(" ran /")).toList();
        // "player:" with nothing after it runs nothing, "CONSOLE:" matches without regard to case,
        // the empty always-command is skipped, and %chatactivities_active% reads false because the
        // round has ended.
        assertEquals(List.of("CONSOLE ran /broken", "Steve ran /own 0.0", "CONSOLE ran /thanks Steve own done "
                + steve.getUniqueId(), "CONSOLE ran /papi false"), ran.stream().map(line ->
                line.replaceAll("own 0\\.\\d\\ds", "own 0.0")).toList());
    }

    @Test
    void twoCorrectAnswersInOneTickMakeOneWinner() throws Exception {
        start(QUIET, CAPITAL);
        Player steve = server.join("Steve", false);
        Player alex = server.join("Alex", false);
        run(console(), "ca start france");
        steve.chat("Paris");
        alex.chat("Paris");
        server.tick(1);
        // Both lines arrive before the tick, yet only one win is announced.
        assertEquals(1, lines(steve, "answered").size());
        assertTrue(got(steve, "<Alex> Paris"), "the late answer is plain chat");
    }

    @Test
    void anAnswerCancelledEarlierInChatIsNotJudged() throws Exception {
        // The plug-in judges chat at HIGH, which Bukkit runs after the NORMAL handler registered
        // below, so the cancellation is already in place when the answer is judged.
        start(QUIET + "chat: {priority: high}\n", CAPITAL);
        Player steve = server.join("Steve", false);
        on(io.papermc.paper.event.player.AsyncChatEvent.class, event -> event.setCancelled(true));
        run(console(), "ca start france");
        steve.chat("Paris");
        server.tick(1);
        assertFalse(got(steve, "answered"));
    }

    @Test
    void aTimeoutAnnouncesTheAnswerAndSchedulesTheNextRound() throws Exception {
        start("""
                timing: {interval: 2s, variance: 0s, timeout: 1s, min-players: 1}
                hints: {enabled: false}
                """, CAPITAL);
        Player steve = server.join("Steve", false);
        // 40 ticks is the 2s interval with no variance.
        server.tick(40);
        assertEquals(1, lines(steve, "Capital of France?").size());
        // The 1s timeout is 20 ticks, so after 19 the round is still open.
        server.tick(19);
        assertFalse(got(steve, "The answer was"));
        server.tick(1);
        assertTrue(got(steve, "Time is up! The answer was Paris."));
        steve.chat("Paris");
        // After the timeout the round is over, and 40 further ticks bring the next interval's
        // round.
        server.tick(40);
        assertFalse(got(steve, "answered"), "a late answer wins nothing");
        assertEquals(2, lines(steve, "Capital of France?").size());
    }

    @Test
    void hintsRevealAGrowingPrefixUpToTheMax() throws Exception {
        // Automatic rounds are off and the timeout is a minute, so each round lasts until ca stop
        // and only hints appear.
        start("""
                timing: {enabled: false, timeout: 1m}
                hints: {interval: 1s, max: 2, min-answer-length: 4}
                """, """
                games:
                  gem: {question: Q, answers: [diamond]}
                  phrase: {question: Q, answers: [game over]}
                  short: {question: Q, answers: [tnt]}
                  off: {question: Q, answers: [diamond], hints: false}
                """);
        Player steve = server.join("Steve", false);
        run(console(), "ca start gem");
        // The first hint is due at 20 ticks, one hint interval.
        server.tick(19);
        assertTrue(lines(steve, "Hint").isEmpty());
        // By 119 ticks five hints would be due, but max 2 stops at two, each revealing a longer
        // prefix of "diamond".
        server.tick(100);
        assertEquals(List.of("chat: [ChatActivities] Hint: di_____", "chat: [ChatActivities] Hint: diamo__"),
                lines(steve, "Hint"));
        for (String game : List.of("phrase", "short", "off")) {
            // Stopping first clears the previous round so each game starts fresh.
            run(console(), "ca stop");
            run(console(), "ca start " + game);
            // 20 ticks gives each game room for exactly one hint.
            server.tick(20);
        }
        // The space in "game over" stays visible while hidden letters become underscores.
        assertEquals(List.of("chat: [ChatActivities] Hint: gam_ ____"), lines(steve, "Hint: g"));
        // "tnt" is shorter than min-answer-length 4 and "off" disables hints, so only gem's two
        // and phrase's one remain.
        assertEquals(3, lines(steve, "Hint").size(), "no hints for a short answer or a game with hints off");
    }
}
