/*
 * Drives the /ca command on a test server and checks the replies the console and joined players
 * receive, starting each test with a game france answered by Paris. Order matters: a running round
 * refuses another start, so rounds are stopped between starts.
 */
package dev.uaab.chatactivities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CommandTest extends PluginTest {

    @Test
    void startStopReloadAndList() throws Exception {
        start(QUIET, CAPITAL);
        run(console(), "ca start nope");
        assertTrue(got(console(), "There is no game called nope."));
        // Subcommands ignore case, so this starts france; the nameless start after it is refused
        // while that round runs, as the third and fourth console lines show.
        run(console(), "ca START france");
        run(console(), "ca start");
        assertEquals(List.of("chat: Round started.", "chat: Could not start a round - one is already running, "
                + "or there are no games."), console().received().subList(2, 4));
        run(console(), "ca stop");
        run(console(), "ca stop");
        assertTrue(got(console(), "Round stopped."));
        assertTrue(got(console(), "No round is running."));
        // With no game named, a start picks one at random.
        run(console(), "ca start");
        assertEquals("chat: Round started.", console().received().getLast(), "a random pick");

        // Adds moon, and bad, which has no answers: the reload must count two games, france and
        // moon, and name the skipped one.
        write("games.yml", CAPITAL + "  moon: {question: Q, answers: [a]}\n  bad: {question: Q}\n");
        run(console(), "ca reload");
        assertTrue(got(console(), "Reloaded - 2 game(s) loaded."));
        assertTrue(got(console(), " - games.yml: game 'bad' skipped"));
        // Reloading ended the running round, so this stop finds none.
        run(console(), "ca stop");
        assertEquals("chat: No round is running.", console().received().getLast(), "reload stops the round");
        run(console(), "ca list");
        assertTrue(got(console(), "2 game(s):"));
        assertTrue(got(console(), " - moon (static, moon, weight 1)"));
    }

    @Test
    void toggleIsKeptAcrossARestart() throws Exception {
        start(QUIET, CAPITAL);
        Player steve = server.join("Steve", false);
        settle(steve, 1);
        run(console(), "ca toggle");
        assertTrue(got(console(), "Only players can do that."));
        run(steve, "ca toggle");
        assertTrue(got(steve, "Chat activities are off for you."));
        run(console(), "ca start");
        assertFalse(got(steve, "Capital"));
        run(console(), "ca stop");

        // A disable and enable shows that Steve's off setting outlives a restart.
        server.getPluginManager().disablePlugin(plugin);
        server.getPluginManager().enablePlugin(plugin);
        settle(steve, 2);
        run(console(), "ca start");
        assertFalse(got(steve, "Capital"), "still off after the restart");
        run(steve, "ca toggle");
        assertTrue(got(steve, "Chat activities are on for you."));
        run(console(), "ca stop");
        run(console(), "ca start");
        assertTrue(got(steve, "Capital"));
    }

    @Test
    void statsForOnlineOfflineAndUnknownPlayersAndTheLeaderboard() throws Exception {
        start(QUIET, CAPITAL);
        Player steve = server.join("Steve", false);
        Player alex = server.join("Alex", false);
        run(alex, "ca top");
        until(() -> got(alex, "Nobody has won yet."));
        run(alex, "ca stats");
        until(() -> got(alex, "Alex has not won yet."));
        run(console(), "ca start");
        // Steve wins; the tick lets the win be handled before stats are asked for.
        steve.chat("Paris");
        server.tick(1);

        run(console(), "ca stats steve");
        until(() -> got(console(), "Steve: 1 win(s), fastest "));
        server.quit(steve);
        // Clearing the console's messages means the next check sees only the reply given once
        // Steve is offline.
        console().received().clear();
        run(console(), "ca stats Steve");
        until(() -> got(console(), "Steve: 1 win(s)"));
        run(console(), "ca stats Nobody");
        assertTrue(got(console(), "No player called Nobody has been seen."));
        run(console(), "ca stats");
        assertTrue(got(console(), "Only players can do that."));
        // Alex may see his own stats but lacks the permission to look up another player's.
        run(alex, "ca stats Steve");
        assertTrue(got(alex, "You do not have permission to do that."));

        run(alex, "ca top");
        until(() -> got(alex, "Top players:"));
        assertTrue(lines(alex, "1. Steve - 1 win(s), fastest ").size() == 1);
    }

    @Test
    void usageAndPermissionDenial() throws Exception {
        start(QUIET, CAPITAL);
        Player alex = server.join("Alex", false);
        run(alex, "ca");
        run(alex, "chatact dance");
        // The bare command and an unknown subcommand, under the aliases ca and chatact, both give
        // the usage line.
        assertEquals(2, lines(alex, "Usage: /ca start [game] | stop").size());
        for (String admin : List.of("start", "stop", "reload", "list")) {
            run(alex, "chatactivities " + admin);
        }
        assertEquals(4, lines(alex, "You do not have permission to do that.").size());
        alex.setPermission("chatactivities.stats", false);
        run(alex, "ca top");
        // Revoking chatactivities.stats denies top too: a fifth denial after the four admin ones.
        assertEquals(5, lines(alex, "You do not have permission").size());
        alex.setPermission("chatactivities.admin", true);
        run(alex, "ca start");
        assertTrue(got(alex, "Round started."));
    }

    @Test
    void tabCompletionFollowsPermissions() throws Exception {
        start(QUIET, CAPITAL + "  moon: {question: Q, answers: [a]}\n");
        Player steve = server.join("Steve", true);
        Player alex = server.join("Alex", false);
        // Steve, joined with true, is offered the admin subcommands and Alex only toggle, stats
        // and top; prefixes ignore case, so ST offers start, stop and stats.
        assertEquals(List.of("toggle", "stats", "top"), server.suggest(alex, "ca "));
        assertEquals(List.of("start", "stop", "reload", "list", "toggle", "stats", "top"), server.suggest(steve, "ca"));
        assertEquals(List.of("start", "stop", "stats"), server.suggest(steve, "ca ST"));
        assertEquals(List.of("moon"), server.suggest(steve, "ca start m"));
        // Arguments follow the same permissions: Alex gets no game or player names, Steve gets
        // both by prefix, and top takes no argument.
        assertEquals(List.of(), server.suggest(alex, "ca start "));
        assertEquals(List.of("Alex"), server.suggest(steve, "ca stats a"));
        assertEquals(List.of(), server.suggest(alex, "ca stats "));
        assertEquals(List.of(), server.suggest(steve, "ca top x"));
    }
}
