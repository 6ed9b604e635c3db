/*
 * Resolves the plugin's placeholders through PlaceholderAPI before and after two rounds won by
 * Steve then Alex, with a third round left running.
 */
package dev.uaab.chatactivities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PlaceholderTest extends PluginTest {

    /**
     * TOP_NAME_1 shows names ignore case; an index that is no number, an unknown name and another
     * identifier's placeholder are left as typed, and index 0 gives a dash.
     */
    private static final String ALL = "%chatactivities_wins% %chatactivities_fastest_ms% %chatactivities_rank% "
            + "%chatactivities_total_wins% %chatactivities_total_players% %chatactivities_active% "
            + "%chatactivities_active_game% %chatactivities_TOP_NAME_1% %chatactivities_top_wins_1% "
            + "%chatactivities_top_name_2% %chatactivities_top_wins_2% %chatactivities_top_fastest_0% "
            + "%chatactivities_top_name_x% %chatactivities_nope% %other_wins%";

    @Test
    void placeholdersShowStatsTheLeaderboardAndTheActiveRound() throws Exception {
        start(QUIET, CAPITAL);
        Player steve = server.join("Steve", false);
        Player alex = server.join("Alex", false);
        // Before any win, counts read 0 and rank, names and active game read a dash.
        assertEquals("0 0 - 0 0 false - - 0 - 0 - %chatactivities_top_name_x% %chatactivities_nope% %other_wins%",
                PlaceholderAPI.setPlaceholders(steve, ALL));
        for (int round = 0; round < 2; round++) {
            run(console(), "ca start");
            (round == 0 ? steve : alex).chat("Paris");
            server.tick(1);
        }
        // The third start makes active true and active_game france.
        run(console(), "ca start");
        until(() -> PlaceholderAPI.setPlaceholders(steve, "%chatactivities_total_wins%").equals("2")
                && PlaceholderAPI.setPlaceholders(alex, "%chatactivities_wins%").equals("1"));
        String[] values = PlaceholderAPI.setPlaceholders(alex, ALL).split(" ");
        assertEquals("1", values[0]);
        assertEquals("2 2 true france", String.join(" ", values[3], values[4], values[5], values[6]));
        // Equal wins: the faster first.
        String first = values[7];
        // Both players have one win, so Alex's rank decides who must come first.
        assertEquals(values[2].equals("1") ? "Alex" : "Steve", first);
        assertEquals("1 " + (first.equals("Alex") ? "Steve" : "Alex") + " 1 -", String.join(" ", values[8], values[9],
                values[10], values[11]));
        // fastest is fastest_ms in seconds with two decimals, as Durations.formatSeconds writes
        // it.
        assertEquals(PlaceholderAPI.setPlaceholders(alex, "%chatactivities_fastest%"),
                String.format(java.util.Locale.ROOT, "%.2fs", Long.parseLong(values[1]) / 1000.0));
    }
}
