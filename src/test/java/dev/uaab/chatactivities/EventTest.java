/*
 * Exercises the API events and per-player message extras on rounds of france answered by Paris.
 * Listeners registered with on record end events and cancel or reshape start, broadcast and win
 * events; later rounds check what players, the reward command and win stats see. The second test
 * times chat, action bar, title, sound and boss bar parts with server ticks against a 3-second
 * timeout.
 */
package dev.uaab.chatactivities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.uaab.chatactivities.api.event.ChatActivityBroadcastEvent;
import dev.uaab.chatactivities.api.event.ChatActivityEndEvent;
import dev.uaab.chatactivities.api.event.ChatActivityStartEvent;
import dev.uaab.chatactivities.api.event.ChatActivityWinEvent;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class EventTest extends PluginTest {

    @Test
    void theApiEventsCanCancelStartsAndWinsAndShapeBroadcasts() throws Exception {
        start(QUIET + "timing: {enabled: false, timeout: 1s}\nrewards: {default-commands: [reward]}\n", CAPITAL);
        Player steve = server.join("Steve", false);
        Player alex = server.join("Alex", false);
        // Each end is recorded as reason, game id and winner name, or a dash when nobody won.
        List<String> ends = new ArrayList<>();
        on(ChatActivityEndEvent.class, end -> ends.add(end.reason() + " " + end.game().id()
                + " " + (end.winner() == null ? "-" : end.winner().getName())));

        // A one-element array lets the lambda, which needs an effectively final variable, see the
        // later switch to false.
        boolean[] cancelStart = {true};
        on(ChatActivityStartEvent.class, start -> start.setCancelled(cancelStart[0] && start.game().id().equals("france")));
        run(console(), "ca start france");
        assertTrue(got(console(), "Could not start a round"));
        assertFalse(got(steve, "Capital"));
        // A cancelled start fires no end event.
        assertEquals(List.of(), ends);
        cancelStart[0] = false;

        // Alex is dropped from every broadcast, each message becomes its type and game id, and the
        // result broadcast is cancelled once exactly one end is recorded.
        on(ChatActivityBroadcastEvent.class, broadcast -> {
            broadcast.recipients().remove(alex);
            broadcast.message(Component.text(broadcast.type() + " for " + broadcast.gameId()));
            broadcast.setCancelled(broadcast.type() == ChatActivityBroadcastEvent.Type.RESULT && ends.size() == 1);
        });
        on(ChatActivityWinEvent.class, win -> win.setCancelled(win.winner() == alex));
        run(console(), "ca start france");
        assertEquals("chat: QUESTION for france", steve.received().getLast());
        assertFalse(got(alex, "QUESTION"));
        alex.chat("Paris");
        server.tick(1);
        // A cancelled win still ends the round as WON by Alex, but Steve gets no result, no reward
        // command runs and Alex's stats show no win.
        assertEquals(List.of("WON france Alex"), ends);
        assertFalse(got(steve, "RESULT"), "a cancelled win announces nothing");
        assertFalse(printed("ran /reward"), "and rewards nothing");

        run(console(), "ca start france");
        // Twenty ticks cover the 1-second timeout, so the round ends with TIMEOUT.
        server.tick(20);
        assertFalse(got(steve, "RESULT"), "a cancelled broadcast reaches nobody");
        run(console(), "ca start france");
        run(console(), "ca stop");
        run(console(), "ca start france");
        steve.chat("Paris");
        server.tick(1);
        assertEquals(List.of("WON france Alex", "TIMEOUT france -", "STOPPED france -", "WON france Steve"), ends);
        assertTrue(got(steve, "chat: RESULT for france"));
        assertTrue(printed("ran /reward"));
        run(alex, "ca stats");
        until(() -> got(alex, "Alex has not won yet."));
    }

    @Test
    void messageExtrasReachThoseWhoMayAndWishToReceive() throws Exception {
        write("messages.yml", """
                game-start:
                  chat: "Q: {question}"
                  actionbar: "<red>{game}"
                  title: "{notification}"
                  sound: ENTITY_PLAYER_LEVELUP
                  bossbar: {text: "{timeout} left", color: red, duration: 2s}
                command-stats-none: "{player} has not won yet."
                timeout:
                  chat: Over
                  subtitle: "was {answer}"
                  sound: ENTITY_EXPERIENCE_ORB_PICKUP
                  bossbar: "over"
                """);
        start(QUIET + "timing: {enabled: false, timeout: 3s}\n", CAPITAL.replace("Paris]", "Paris]\n    notification: quiz"));
        Player steve = server.join("Steve", false);
        Player alex = server.join("Alex", false);
        Player notch = server.join("Notch", false);
        // Alex lacks the receive permission for the quiz notification and Notch toggles himself
        // off, so only Steve receives the extras.
        alex.setPermission("chatactivities.receive.quiz", false);
        settle(notch, 1);
        run(notch, "ca toggle");
        run(console(), "ca start france");
        // The action bar's colour tag is rendered away, the title has an empty subtitle, and the
        // sound name becomes a namespaced key.
        assertEquals(List.of("chat: Q: Capital of France?", "action bar: france", "title: quiz / ",
                "sound: minecraft:entity.player.levelup", "boss bar shown: 3s left"), steve.received().subList(0, 5));
        assertFalse(got(alex, "Capital"), "no permission for the notification");
        assertFalse(got(notch, "Capital"), "opted out");
        // The start boss bar lasts 2 seconds, 40 ticks; 20 more reach the 3-second timeout, whose
        // lines follow the hidden bar at index 5.
        server.tick(40);
        assertEquals("boss bar hidden: 3s left", steve.received().getLast());
        server.tick(20);
        assertEquals(List.of("chat: Over", "title:  / was Paris", "sound: minecraft:entity.experience_orb.pickup",
                "boss bar shown: over"), steve.received().subList(6, 10));
        // A boss bar given only as text is hidden within the next 100 ticks.
        server.tick(100);
        assertEquals("boss bar hidden: over", steve.received().getLast());
    }
}
