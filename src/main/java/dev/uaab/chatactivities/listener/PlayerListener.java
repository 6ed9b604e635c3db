/*
 * Keeps the stats cache in step with who is online, keyed by player UUID. It loads a player's
 * stats on join and unloads them on quit. Both handlers run at MONITOR priority, after other
 * plugins' handlers for the same events.
 */
package dev.uaab.chatactivities.listener;

import dev.uaab.chatactivities.stats.StatsCache;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Keeps the stats cache in step with the online roster. */
public final class PlayerListener implements Listener {

    private final StatsCache stats;

    public PlayerListener(StatsCache stats) {
        this.stats = stats;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        stats.load(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        stats.unload(event.getPlayer().getUniqueId());
    }
}
