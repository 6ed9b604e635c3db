package dev.uaab.chatactivities.storage;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Persistence abstraction for player statistics.
 *
 * <p>Implementations must be safe to call from the main server thread and must
 * never block it: every operation returns a {@link CompletableFuture} that is
 * completed off-thread. Failures should be logged by the implementation and
 * surfaced as normal completion (with an empty/zero result) rather than as
 * exceptional completion, so a single bad query cannot break gameplay.
 */
public interface StorageProvider extends AutoCloseable {

    /** Opens connections and creates any required tables. */
    void initialize() throws Exception;

    /** Records one win, inserting the player row if it does not yet exist. */
    CompletableFuture<Void> recordWin(UUID uuid, String name, long millis);

    /** Returns the current stats for a player, or empty if nothing is stored for them. */
    CompletableFuture<Optional<PlayerStats>> stats(UUID uuid);

    /**
     * Returns the top winners, most wins first, ties broken by fastest time.
     *
     * @param limit maximum number of entries to return
     */
    CompletableFuture<List<PlayerStats>> top(int limit);

    /** Returns aggregate totals for the whole server. */
    CompletableFuture<GlobalStats> globalStats();

    /** Returns the players who have opted out of broadcasts. */
    CompletableFuture<Set<UUID>> loadOptedOut();

    /** Persists a player's broadcast preference. */
    CompletableFuture<Void> setBroadcasts(UUID uuid, String name, boolean enabled);

    /** Releases connections. Safe to call more than once. */
    @Override
    void close();
}
