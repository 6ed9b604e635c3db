/*
 * Exercises SQLite storage through its public calls, each of which returns a future read with
 * get(): wins and broadcast preferences are written, then per-player stats, the leaderboard,
 * totals and opt-outs are read back, and finally the storage is closed twice.
 */
package dev.uaab.chatactivities.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteStorageTest {

    @TempDir
    File folder;

    @Test
    void winsKeepTheFastestTimeRankAndTotalWinnersOnly() throws Exception {
        // The "new" folder does not exist yet, so initialize has to create it before opening the
        // database.
        SqliteStorage storage = new SqliteStorage(new File(folder, "new/stats.db"), Logger.getAnonymousLogger());
        storage.initialize();
        UUID steve = UUID.randomUUID();
        UUID alex = UUID.randomUUID();
        UUID notch = UUID.randomUUID();
        storage.recordWin(steve, "steve", 4200);
        // Later wins rename the player, so the lower-case "steve" becomes "Steve", and 3100
        // becomes the fastest.
        storage.recordWin(steve, "Steve", 3100);
        storage.recordWin(steve, "Steve", 5000);
        storage.recordWin(alex, "Alex", 900);
        storage.recordWin(notch, "Notch", 800);
        storage.recordWin(notch, "Notch", 1200);
        storage.setBroadcasts(alex, "Alex", false);
        storage.setBroadcasts(UUID.randomUUID(), "Quiet", false);
        storage.setBroadcasts(notch, "Notch", true);

        // Three wins and the lowest of 4200, 3100 and 5000.
        assertEquals(Optional.of(new PlayerStats(steve, "Steve", 3, 3100L)), storage.stats(steve).get());
        assertEquals(Optional.empty(), storage.stats(UUID.randomUUID()).get());
        // Most wins first, then the faster; a row kept only for its preference is no winner.
        assertEquals(List.of("Steve", "Notch", "Alex"), storage.top(10).get().stream().map(PlayerStats::name).toList());
        assertEquals(List.of("Steve"), storage.top(1).get().stream().map(PlayerStats::name).toList());
        // Six wins by three winners; the "Quiet" row, stored only for its preference, counts for
        // neither.
        assertEquals(new GlobalStats(6, 3), storage.globalStats().get());
        Set<UUID> optedOut = storage.loadOptedOut().get();
        // Alex and Quiet opted out; Notch set broadcasts back on and is excluded.
        assertEquals(2, optedOut.size());
        assertTrue(optedOut.contains(alex));

        storage.close();
        // After close, queries answer with empty totals instead of failing, and closing again is
        // allowed.
        assertEquals(GlobalStats.EMPTY, storage.globalStats().get());
        storage.close();
    }
}
