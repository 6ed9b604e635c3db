package dev.uaab.chatactivities.storage;

import java.util.UUID;

/**
 * A player's accumulated game history.
 *
 * @param uuid          the player
 * @param name          their most recently seen name
 * @param wins          how many games they have won
 * @param fastestMillis fastest winning answer in milliseconds, or {@code null}
 *                      if they have never won
 */
public record PlayerStats(UUID uuid, String name, int wins, Long fastestMillis) {

    /**
     * Matches a player who has never won: zero wins and no fastest time.
     */
    public static PlayerStats empty(UUID uuid, String name) {
        return new PlayerStats(uuid, name, 0, null);
    }
}
