/*
 * Persists each player's win count, fastest winning time and broadcast preference in a single
 * SQLite table. Every public query wraps its JDBC work in a task handed to the private run method,
 * which submits it to a one-thread executor, so all statements run in order against the one shared
 * connection. Any exception inside a task is logged and turned into a fallback value, so the
 * returned futures complete normally. initialize must finish before other calls because it opens
 * the connection; close drains the executor and then closes the connection.
 */
package dev.uaab.chatactivities.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SQLite backed storage.
 *
 * <p>All JDBC work runs on a single background thread so database access never
 * blocks the server tick. The driver is loaded by class name at startup.
 */
public final class SqliteStorage implements StorageProvider {

    /**
     * broadcasts uses 1 for opted in and 0 for opted out; fastest_ms stays NULL until the player's
     * first recorded win.
     */
    private static final String CREATE_TABLE = """
            CREATE TABLE IF NOT EXISTS players (
                uuid        TEXT PRIMARY KEY,
                name        TEXT    NOT NULL,
                wins        INTEGER NOT NULL DEFAULT 0,
                fastest_ms  INTEGER,
                broadcasts  INTEGER NOT NULL DEFAULT 1
            )
            """;

    /**
     * Upsert: a new row starts at one win with this time; an existing row gains one win and keeps
     * the smaller time. For example, a stored 4200 and a new 3100 leave 3100, while a new 5000
     * leaves 4200; a NULL stored time takes the new value.
     */
    private static final String RECORD_WIN = """
            INSERT INTO players (uuid, name, wins, fastest_ms) VALUES (?, ?, 1, ?)
            ON CONFLICT(uuid) DO UPDATE SET
                name       = excluded.name,
                wins       = wins + 1,
                fastest_ms = CASE
                    WHEN fastest_ms IS NULL OR excluded.fastest_ms < fastest_ms
                    THEN excluded.fastest_ms ELSE fastest_ms END
            """;

    /**
     * A player who opts out before ever winning gets a row with zero wins and a NULL time; an
     * existing row keeps its wins and fastest time.
     */
    private static final String SET_BROADCASTS = """
            INSERT INTO players (uuid, name, broadcasts) VALUES (?, ?, ?)
            ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, broadcasts = excluded.broadcasts
            """;

    private static final String SELECT_ONE =
            "SELECT uuid, name, wins, fastest_ms FROM players WHERE uuid = ?";

    /**
     * Rows with zero wins, such as those created only by SET_BROADCASTS, are excluded; equal win
     * counts are ordered by the lower fastest time first.
     */
    private static final String SELECT_TOP = """
            SELECT uuid, name, wins, fastest_ms FROM players
            WHERE wins > 0
            ORDER BY wins DESC, fastest_ms ASC
            LIMIT ?
            """;

    private static final String SELECT_OPTED_OUT =
            "SELECT uuid FROM players WHERE broadcasts = 0";

    /**
     * SUM over no matching rows yields NULL, so COALESCE turns it into 0; COUNT counts only
     * players with at least one win.
     */
    private static final String SELECT_GLOBAL =
            "SELECT COALESCE(SUM(wins), 0) AS total, COUNT(*) AS people FROM players WHERE wins > 0";

    private final File file;
    private final Logger logger;
    private final ExecutorService executor;

    /**
     * Assigned only in initialize; it stays null if initialize was never called or failed before
     * connecting.
     */
    private Connection connection;

    public SqliteStorage(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
        // One thread means JDBC calls never overlap on the shared connection; as a daemon thread
        // it does not keep the JVM running on shutdown.
        this.executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "ChatActivities-Storage");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void initialize() throws Exception {
        Class.forName("org.sqlite.JDBC");
        File parent = file.getParentFile();
        // Failing to create the missing parent folder aborts initialization, because the
        // connection could not create the database file there.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new SQLException("could not create data folder " + parent);
        }
        connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        try (Statement statement = connection.createStatement()) {
            statement.execute(CREATE_TABLE);
        }
    }

    @Override
    public CompletableFuture<Void> recordWin(UUID uuid, String name, long millis) {
        return run("record win for " + name, () -> {
            try (PreparedStatement statement = connection.prepareStatement(RECORD_WIN)) {
                statement.setString(1, uuid.toString());
                statement.setString(2, name);
                statement.setLong(3, millis);
                statement.executeUpdate();
            }
            return null;
        });
    }

    @Override
    public CompletableFuture<Optional<PlayerStats>> stats(UUID uuid) {
        return run("load stats", () -> {
            try (PreparedStatement statement = connection.prepareStatement(SELECT_ONE)) {
                statement.setString(1, uuid.toString());
                try (ResultSet results = statement.executeQuery()) {
                    // The explicit type argument gives both branches of the conditional the same
                    // Optional<PlayerStats> type.
                    return results.next() ? Optional.of(read(results)) : Optional.<PlayerStats>empty();
                }
            }
        }, Optional.empty());
    }

    @Override
    public CompletableFuture<List<PlayerStats>> top(int limit) {
        return run("load leaderboard", () -> {
            List<PlayerStats> found = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(SELECT_TOP)) {
                statement.setInt(1, limit);
                try (ResultSet results = statement.executeQuery()) {
                    while (results.next()) {
                        found.add(read(results));
                    }
                }
            }
            // The copy hands callers an unmodifiable list.
            return List.copyOf(found);
        }, List.of());
    }

    @Override
    public CompletableFuture<GlobalStats> globalStats() {
        return run("load global stats", () -> {
            try (PreparedStatement statement = connection.prepareStatement(SELECT_GLOBAL);
                    ResultSet results = statement.executeQuery()) {
                // An aggregate query without GROUP BY always yields one row, so the EMPTY branch
                // applies only if the cursor unexpectedly has none.
                return results.next()
                        ? new GlobalStats(results.getInt("total"), results.getInt("people"))
                        : GlobalStats.EMPTY;
            }
        }, GlobalStats.EMPTY);
    }

    @Override
    public CompletableFuture<Set<UUID>> loadOptedOut() {
        return run("load opt-outs", () -> {
            Set<UUID> found = new HashSet<>();
            try (PreparedStatement statement = connection.prepareStatement(SELECT_OPTED_OUT);
                    ResultSet results = statement.executeQuery()) {
                while (results.next()) {
                    // A malformed uuid is skipped with a warning, so one bad row does not discard
                    // every other opt-out.
                    try {
                        found.add(UUID.fromString(results.getString("uuid")));
                    } catch (IllegalArgumentException ignored) {
                        logger.warning("Ignoring malformed uuid in storage: " + results.getString("uuid"));
                    }
                }
            }
            return Set.copyOf(found);
        }, Set.of());
    }

    @Override
    public CompletableFuture<Void> setBroadcasts(UUID uuid, String name, boolean enabled) {
        return run("update broadcast preference", () -> {
            try (PreparedStatement statement = connection.prepareStatement(SET_BROADCASTS)) {
                statement.setString(1, uuid.toString());
                statement.setString(2, name);
                statement.setInt(3, enabled ? 1 : 0);
                statement.executeUpdate();
            }
            return null;
        });
    }

    @Override
    public void close() {
        executor.shutdown();
        try {
            // Queued tasks get up to five seconds to finish before they are interrupted, so
            // pending writes can reach the database first.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag for the caller before forcing the executor down.
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException ex) {
            logger.log(Level.WARNING, "Failed to close the ChatActivities database", ex);
        }
    }

    private static PlayerStats read(ResultSet results) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull is what separates a player who never won from
        // a time of 0 ms.
        long rawFastest = results.getLong("fastest_ms");
        Long fastest = results.wasNull() ? null : rawFastest;
        return new PlayerStats(
                UUID.fromString(results.getString("uuid")),
                results.getString("name"),
                results.getInt("wins"),
                fastest);
    }

    private CompletableFuture<Void> run(String description, SqlTask<Void> task) {
        // Write operations have no meaningful result, so their fallback is null.
        return run(description, task, null);
    }

    private <T> CompletableFuture<T> run(String description, SqlTask<T> task, T fallback) {
        Supplier<T> supplier = () -> {
            try {
                return task.execute();
            } catch (Exception ex) {
                logger.log(Level.WARNING, "ChatActivities storage failed to " + description, ex);
                return fallback;
            }
        };

        // Once close has begun, calls return the fallback immediately without touching the
        // connection.
        if (executor.isShutdown()) {
            return CompletableFuture.completedFuture(fallback);
        }
        return CompletableFuture.supplyAsync(supplier, executor);
    }

    /**
     * A custom interface is needed because Supplier cannot throw the checked SQLException that
     * JDBC calls declare.
     */
    @FunctionalInterface
    private interface SqlTask<T> {
        T execute() throws Exception;
    }
}
