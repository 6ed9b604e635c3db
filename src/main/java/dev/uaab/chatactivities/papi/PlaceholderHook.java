package dev.uaab.chatactivities.papi;

import dev.uaab.chatactivities.game.GameManager;
import dev.uaab.chatactivities.stats.StatsCache;

import org.bukkit.plugin.java.JavaPlugin;

/** Registers the {@link ChatActivitiesExpansion} with PlaceholderAPI. */
public final class PlaceholderHook {

    /**
     * One expansion per class load. unregister clears it, so a later register builds a fresh one.
     */
    private static ChatActivitiesExpansion registered;

    private PlaceholderHook() {
    }

    /**
     * Registers the expansion. Guards against double registration so it is safe
     * to call repeatedly.
     *
     * @return {@code true} once the expansion is registered
     */
    public static boolean register(JavaPlugin plugin, StatsCache stats, GameManager games) {
        // Once registered, later calls return true and ignore their arguments; the first plugin,
        // stats and games stay in use.
        if (registered != null) {
            return true;
        }
        ChatActivitiesExpansion expansion = new ChatActivitiesExpansion(plugin, stats, games);
        if (expansion.register()) {
            registered = expansion;
            return true;
        }
        // On failure nothing is stored, so the next call tries again.
        return false;
    }

    public static void unregister() {
        if (registered != null) {
            registered.unregister();
            registered = null;
        }
    }
}
