package dev.uaab.chatactivities;

import dev.uaab.chatactivities.broadcast.BroadcastService;
import dev.uaab.chatactivities.command.ChatActivitiesCommand;
import dev.uaab.chatactivities.config.ConfigManager;
import dev.uaab.chatactivities.config.PluginConfig;
import dev.uaab.chatactivities.game.Game;
import dev.uaab.chatactivities.game.GameManager;
import dev.uaab.chatactivities.listener.ChatListener;
import dev.uaab.chatactivities.listener.PlayerListener;
import dev.uaab.chatactivities.papi.PlaceholderHook;
import dev.uaab.chatactivities.reward.RewardExecutor;
import dev.uaab.chatactivities.stats.StatsCache;
import dev.uaab.chatactivities.storage.SqliteStorage;
import dev.uaab.chatactivities.storage.StorageProvider;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point and composition root. Wires all long-lived services together and owns
 * their end-of-life.
 */
public final class ChatActivities extends JavaPlugin {

    /**
     * Plugin name looked up at enable time; the expansion is only hooked when a plugin by this
     * name is loaded.
     */
    private static final String PLACEHOLDER_API = "PlaceholderAPI";

    private ConfigManager configs;
    private BroadcastService broadcasts;
    private StorageProvider storage;
    private StatsCache stats;
    private GameManager games;
    private ChatListener chatListener;
    /**
     * True only after PlaceholderAPI accepted the expansion, so onDisable never unregisters
     * something that was never registered.
     */
    private boolean placeholdersRegistered;

    @Override
    public void onEnable() {
        // Config first: the services below read from it.
        this.configs = new ConfigManager(this);
        configs.reload();
        logProblems();

        // Open the database before anything tries to record a win; without it the plugin
        // disables itself.
        this.storage = new SqliteStorage(new File(getDataFolder(), "chatactivities.db"), getLogger());
        try {
            storage.initialize();
        } catch (Exception ex) {
            getLogger().log(Level.SEVERE, "Could not open the ChatActivities database - disabling.", ex);
            getServer().getPluginManager().disablePlugin(this);
            // Returning here leaves broadcasts, stats, games and chatListener null, and
            // disablePlugin runs onDisable straight away, which is why every step there checks for
            // null.
            return;
        }

        // Broadcasting: register the per-game permissions and load the stored opt-outs.
        this.broadcasts = new BroadcastService(this);
        broadcasts.registerNotificationPermissions(notificationTags());
        // The opt-outs arrive asynchronously; until the future completes the opt-out set is empty
        // and every permitted player receives broadcasts.
        storage.loadOptedOut().thenAccept(broadcasts::loadOptOuts);

        // Stats cache, game manager, then the chat and player listeners.
        this.stats = new StatsCache(this, storage);
        this.games = new GameManager(this, configs, broadcasts, new RewardExecutor(this), stats);
        this.chatListener = new ChatListener(this, configs, games);
        chatListener.register();
        getServer().getPluginManager().registerEvents(new PlayerListener(stats), this);

        registerCommand("chatactivities", "Chat activities: start, stop, stats and leaderboards.",
                List.of("chatact", "ca"),
                new ChatActivitiesCommand(this, configs, games, broadcasts, storage));

        // Warm the cache for anyone already online, refresh thereafter.
        startStats();
        // Players already online when the plugin enables get no join event, so their stats are
        // loaded here rather than by PlayerListener.
        Bukkit.getOnlinePlayers().forEach(player -> stats.load(player.getUniqueId()));

        // PlaceholderAPI is optional: without it the placeholders simply do not exist.
        hookPlaceholders();

        // Games start last, once the listeners, stats refresh and placeholder hook they rely on
        // are in place.
        this.games.start();
        getLogger().info("Loaded " + configs.games().size() + " game(s).");
    }

    @Override
    public void onDisable() {
        // Unregister the expansion before the services it reads from stop.
        if (placeholdersRegistered) {
            PlaceholderHook.unregister();
            placeholdersRegistered = false;
        }
        // Stop any running game.
        if (games != null) {
            games.shutdown();
        }
        // Stop the stats refresh before the storage closes.
        if (stats != null) {
            stats.stop();
        }
        if (chatListener != null) {
            chatListener.unregister();
        }
        if (storage != null) {
            storage.close();
        }
    }

    /**
     * Re-reads the configuration, re-registers the notification permissions and the chat
     * listener, restarts the stats refresh and restarts the games - any game currently running
     * is stopped first. Used by the {@code reload} subcommand.
     *
     * @return the config problems discovered during this load
     */
    public List<String> reloadAll() {
        configs.reload();
        logProblems();
        broadcasts.registerNotificationPermissions(notificationTags());
        // The placeholder hook is not redone on reload; it is registered once in onEnable.
        chatListener.register();
        startStats();
        // Any running game is stopped before games restart with the new definitions.
        games.shutdown();
        games.start();
        return configs.problems();
    }

    /** (Re)starts the stats refresh with the configured interval and leaderboard size. */
    private void startStats() {
        PluginConfig.Placeholders settings = configs.config().placeholders();
        stats.start(settings.refresh(), settings.topSize());
    }

    /** Registers the placeholder expansion when PlaceholderAPI is present. */
    private void hookPlaceholders() {
        if (getServer().getPluginManager().getPlugin(PLACEHOLDER_API) == null) {
            return;
        }
        // PlaceholderHook touches PlaceholderAPI classes. A missing or incompatible class surfaces
        // as an Error, which catching Exception would miss, so Throwable keeps onEnable from
        // aborting.
        try {
            placeholdersRegistered = PlaceholderHook.register(this, stats, games);
            if (placeholdersRegistered) {
                getLogger().info("Registered PlaceholderAPI expansion - "
                        + "%chatactivities_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI refused the ChatActivities expansion.");
            }
        } catch (Throwable ex) {
            getLogger().log(Level.WARNING, "Could not register the PlaceholderAPI expansion.", ex);
        }
    }

    private Set<String> notificationTags() {
        // A Set, so games that share a notification tag register one permission.
        return configs.games().values().stream().map(Game::notification).collect(Collectors.toSet());
    }

    private void logProblems() {
        for (String problem : configs.problems()) {
            getLogger().warning(problem);
        }
    }
}
