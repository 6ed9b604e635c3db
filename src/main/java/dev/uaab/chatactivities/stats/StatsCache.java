package dev.uaab.chatactivities.stats;

import dev.uaab.chatactivities.storage.GlobalStats;
import dev.uaab.chatactivities.storage.PlayerStats;
import dev.uaab.chatactivities.storage.StorageProvider;
import dev.uaab.chatactivities.util.Durations;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * In-memory convenience layer over {@link StorageProvider}.
 *
 * <p>This cache holds snapshots that are served immediately and refreshed
 * asynchronously, so reads never wait on storage.
 *
 * <p>All public accessors are safe to call from the main thread. Writes go
 * through {@link StorageProvider} and invalidate the relevant entries.
 */
public final class StatsCache {

    private final JavaPlugin plugin;
    private final StorageProvider storage;

    private final Map<UUID, PlayerStats> players = new ConcurrentHashMap<>();
    /**
     * Used as a set: a uuid is present while its load is in flight, which prevents duplicate
     * concurrent loads.
     */
    private final Map<UUID, Boolean> loading = new ConcurrentHashMap<>();

    private volatile List<PlayerStats> top = List.of();
    private volatile GlobalStats global = GlobalStats.EMPTY;
    private volatile int topSize = 10;

    private BukkitTask refreshTask;

    public StatsCache(JavaPlugin plugin, StorageProvider storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /** Begins periodic refresh of the leaderboard and global totals. */
    public void start(Duration interval, int topSize) {
        stop();
        // Clamped so the leaderboard query always asks for at least one row.
        this.topSize = Math.max(1, topSize);
        // Runs once immediately, because the timer's first run waits a full interval.
        refresh();
        long ticks = Durations.toTicks(interval);
        refreshTask = Bukkit.getScheduler().runTaskTimer(plugin, this::refresh, ticks, ticks);
    }

    public void stop() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    /** Reloads the leaderboard and global totals from storage. */
    public void refresh() {
        storage.top(topSize).thenAccept(loaded -> {
            this.top = loaded;
            // Seed the per-player cache with the leaderboard entries.
            loaded.forEach(stats -> players.putIfAbsent(stats.uuid(), stats));
        });
        storage.globalStats().thenAccept(stats -> this.global = stats);
    }

    /** Starts an asynchronous load of a player's stats unless cached or already loading. */
    public void load(UUID uuid) {
        // putIfAbsent returns non-null when another load for this uuid has already started.
        if (players.containsKey(uuid) || loading.putIfAbsent(uuid, Boolean.TRUE) != null) {
            return;
        }
        storage.stats(uuid).whenComplete((stats, error) -> {
            if (error == null) {
                // A player with no stored row is cached as empty stats, so player() stops
                // returning null. On error nothing is cached, and the next player() call retries.
                players.put(uuid, stats.orElseGet(() -> PlayerStats.empty(uuid, "")));
            }
            loading.remove(uuid);
        });
    }

    /** Drops a player's cached entry when they leave. */
    public void unload(UUID uuid) {
        players.remove(uuid);
        loading.remove(uuid);
    }

    /** Returns the cached stats for {@code uuid}, or {@code null} if unknown yet. */
    public PlayerStats player(UUID uuid) {
        PlayerStats cached = players.get(uuid);
        if (cached == null) {
            load(uuid);
        }
        // Null on the first call for an unknown player; callers must handle it until the load
        // finishes.
        return cached;
    }

    /** Records a win and invalidates the cached entries it affects. */
    public void recordWin(UUID uuid, String name, long millis) {
        // whenComplete also runs after a failed write, so the cached entry and leaderboard are
        // reloaded either way.
        storage.recordWin(uuid, name, millis).whenComplete((ignored, error) -> {
            players.remove(uuid);
            load(uuid);
            refresh();
        });
    }

    // Synchronous, non-blocking reads of the cached snapshots.

    public List<PlayerStats> top() {
        return top;
    }

    public GlobalStats global() {
        return global;
    }

    public int rank(UUID uuid) {
        // The volatile field is read once, so the loop walks a single snapshot. 0 means the player
        // is not on the leaderboard.
        List<PlayerStats> snapshot = top;
        for (int i = 0; i < snapshot.size(); i++) {
            if (snapshot.get(i).uuid().equals(uuid)) {
                return i + 1;
            }
        }
        return 0;
    }
}
