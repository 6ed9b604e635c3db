/*
 * Answers PlaceholderAPI requests under the chatactivities identifier. It reads player and global
 * numbers from the stats cache and the in-flight round from the game manager. onRequest lowercases
 * the name, tries the numbered leaderboard forms first, then the fixed names. Unknown names yield
 * null. A missing player, value or place yields "-" for text or "0" for numbers.
 */
package dev.uaab.chatactivities.papi;

import dev.uaab.chatactivities.game.GameManager;
import dev.uaab.chatactivities.game.GameRound;
import dev.uaab.chatactivities.stats.StatsCache;
import dev.uaab.chatactivities.storage.PlayerStats;
import dev.uaab.chatactivities.util.Durations;

import java.util.List;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Exposes {@code %chatactivities_*%} placeholders.
 * <ul>
 *   <li>{@code wins}, {@code fastest}, {@code fastest_ms}, {@code rank} — per-player</li>
 *   <li>{@code total_wins}, {@code total_players} — global totals</li>
 *   <li>{@code top_name_<n>}, {@code top_wins_<n>}, {@code top_fastest_<n>} — leaderboard</li>
 *   <li>{@code active}, {@code active_game} — the in-flight round</li>
 * </ul>
 */
public final class ChatActivitiesExpansion extends PlaceholderExpansion {

    /**
     * Shown wherever a text value is missing, such as a player with no rank or no recorded time.
     */
    private static final String NO_TEXT = "-";
    private static final String NO_NUMBER = "0";

    private final JavaPlugin plugin;
    private final StatsCache stats;
    private final GameManager games;

    public ChatActivitiesExpansion(JavaPlugin plugin, StatsCache stats, GameManager games) {
        this.plugin = plugin;
        this.stats = stats;
        this.games = games;
    }

    @Override
    public String getIdentifier() {
        return "chatactivities";
    }

    @Override
    public String getAuthor() {
        return "ChatDev";
    }

    @Override
    public String getVersion() {
        // The reported version follows the plugin's own metadata rather than a fixed string.
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        // Stay registered across PlaceholderAPI reloads.
        return true;
    }

    @Override
    public List<String> getPlaceholders() {
        return List.of(
                "%chatactivities_wins%",
                "%chatactivities_fastest%",
                "%chatactivities_fastest_ms%",
                "%chatactivities_rank%",
                "%chatactivities_total_wins%",
                "%chatactivities_total_players%",
                "%chatactivities_active%",
                "%chatactivities_active_game%",
                "%chatactivities_top_name_<n>%",
                "%chatactivities_top_wins_<n>%",
                "%chatactivities_top_fastest_<n>%");
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Lowercasing makes every placeholder name case-insensitive, including the leaderboard
        // prefixes.
        String key = params.toLowerCase(Locale.ROOT);

        // Leaderboard names end in a variable number, so they cannot be switch cases and are
        // parsed separately first.
        String leaderboard = leaderboard(key);
        if (leaderboard != null) {
            return leaderboard;
        }

        return switch (key) {
            // A player not in the cache falls back to an empty record instead of failing.
            case "wins" -> player == null ? NO_NUMBER : String.valueOf(statsFor(player).wins());
            case "fastest" -> player == null ? NO_TEXT : formatFastest(statsFor(player));
            case "fastest_ms" -> {
                PlayerStats s = player == null ? null : statsFor(player);
                // fastestMillis is null when no time is recorded, which prints "0" here but "-"
                // for the formatted form.
                yield (s == null || s.fastestMillis() == null) ? NO_NUMBER : String.valueOf(s.fastestMillis());
            }
            case "rank" -> {
                if (player == null) yield NO_TEXT;
                int rank = stats.rank(player.getUniqueId());
                // A rank of 0 means the player has no place, so it is shown as "-".
                yield rank == 0 ? NO_TEXT : String.valueOf(rank);
            }
            case "total_wins" -> String.valueOf(stats.global().totalWins());
            case "total_players" -> String.valueOf(stats.global().players());
            // Prints "true" or "false" depending on whether a round is running.
            case "active" -> String.valueOf(games.activeRound() != null);
            case "active_game" -> {
                GameRound round = games.activeRound();
                yield round == null ? NO_TEXT : round.game().id();
            }
            default -> null; // unknown identifiers are not handled
        };
    }

    /** Handles {@code top_name_<n>}, {@code top_wins_<n>} and {@code top_fastest_<n>}. */
    private String leaderboard(String key) {
        String field;
        if (key.startsWith("top_name_")) {
            field = "name";
        } else if (key.startsWith("top_wins_")) {
            field = "wins";
        } else if (key.startsWith("top_fastest_")) {
            field = "fastest";
        } else {
            return null;
        }

        int place;
        try {
            // The place is whatever follows the last underscore: "top_wins_3" gives 3. "top_wins_"
            // or "top_name_x" fail to parse and return null, which then falls through to the
            // switch default and stays unresolved. "top_wins_-1" parses to -1 and is caught by the
            // range check.
            place = Integer.parseInt(key.substring(key.lastIndexOf('_') + 1));
        } catch (NumberFormatException ex) {
            return null; // the place is not a number
        }

        List<PlayerStats> leaders = stats.top();
        // A valid but empty place, such as top_name_5 with only three leaders, yields "-" for name
        // and fastest and "0" for wins.
        if (place < 1 || place > leaders.size()) {
            return switch (field) {
                case "name" -> NO_TEXT;
                case "wins" -> NO_NUMBER;
                default -> NO_TEXT;
            };
        }

        // Places are 1-based, while the list is 0-based.
        PlayerStats entry = leaders.get(place - 1);
        return switch (field) {
            case "name" -> entry.name();
            case "wins" -> String.valueOf(entry.wins());
            default -> formatFastest(entry);
        };
    }

    private PlayerStats statsFor(OfflinePlayer player) {
        PlayerStats cached = stats.player(player.getUniqueId());
        // The fallback record gets an empty name because no cached name is available.
        return cached != null ? cached : PlayerStats.empty(player.getUniqueId(), "");
    }

    private static String formatFastest(PlayerStats entry) {
        // Without a recorded best time this prints "-" rather than a number of seconds.
        return entry.fastestMillis() == null ? NO_TEXT : Durations.formatSeconds(entry.fastestMillis());
    }
}
