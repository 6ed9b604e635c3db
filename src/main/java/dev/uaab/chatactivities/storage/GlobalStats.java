package dev.uaab.chatactivities.storage;

/**
 * Aggregate totals across all players.
 *
 * @param totalWins total correct answers ever recorded across all players
 * @param players   how many distinct players have won at least one game
 */
public record GlobalStats(int totalWins, int players) {

    /**
     * Served before the first load completes and returned as the fallback when a query fails.
     */
    public static final GlobalStats EMPTY = new GlobalStats(0, 0);
}
