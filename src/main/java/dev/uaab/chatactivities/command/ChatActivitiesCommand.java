/*
 * Parses the {@code /ca} subcommands and their tab completion, gating each one behind a permission
 * check that reports a denial through the configured messages. Admin subcommands hand off to the
 * game manager or to the plugin's reloadAll. Toggle flips the in-memory opt-out in the broadcast
 * service and writes the same state to storage. Stats and top query storage asynchronously and hop
 * back to the main scheduler before replying. All output, usage and errors included, goes through
 * send, which reads the current messages on every call.
 */
package dev.uaab.chatactivities.command;

import dev.uaab.chatactivities.ChatActivities;
import dev.uaab.chatactivities.api.event.ChatActivityEndEvent;
import dev.uaab.chatactivities.broadcast.BroadcastService;
import dev.uaab.chatactivities.config.ConfigManager;
import dev.uaab.chatactivities.game.Game;
import dev.uaab.chatactivities.game.GameManager;
import dev.uaab.chatactivities.storage.PlayerStats;
import dev.uaab.chatactivities.storage.StorageProvider;
import dev.uaab.chatactivities.util.Durations;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The single command tree for the plugin: {@code /ca start [id]}, {@code /ca stop},
 * {@code /ca reload}, {@code /ca list}, {@code /ca toggle}, {@code /ca stats [player]} and
 * {@code /ca top}.
 *
 * <p>Everything user-facing goes through the configured messages, administrators included.
 */
public final class ChatActivitiesCommand implements BasicCommand {

    /** Starting, stopping, reloading and listing games. */
    private static final String ADMIN = "chatactivities.admin";

    /** Switching one's own broadcasts on or off. */
    private static final String TOGGLE = "chatactivities.toggle";

    /** Viewing your own statistics and the leaderboard. */
    private static final String STATS = "chatactivities.stats";

    /** Viewing someone else's statistics. */
    private static final String STATS_OTHER = "chatactivities.stats.other";

    /** How many leaderboard rows {@code /ca top} shows. */
    private static final int TOP_LIMIT = 10;

    /**
     * Kept as the concrete plugin type: reload needs reloadAll, and onMainThread needs it as the
     * scheduler task owner.
     */
    private final ChatActivities plugin;
    private final ConfigManager configs;
    private final GameManager games;
    private final BroadcastService broadcasts;
    /**
     * Used both to persist toggles and to serve the asynchronous stats and leaderboard lookups.
     */
    private final StorageProvider storage;

    public ChatActivitiesCommand(
            ChatActivities plugin,
            ConfigManager configs,
            GameManager games,
            BroadcastService broadcasts,
            StorageProvider storage) {
        this.plugin = plugin;
        this.configs = configs;
        this.games = games;
        this.broadcasts = broadcasts;
        this.storage = storage;
    }

    /** {@inheritDoc} */
    @Override
    public void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        // A bare {@code /ca} gets the usage message rather than an error.
        if (args.length == 0) {
            send(sender, "command-usage", Map.of());
            return;
        }
        // Lower-casing with the root locale makes "START" and "start" pick the same branch on any
        // server locale; any unrecognised word falls back to usage.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "start" -> start(sender, args);
            case "stop" -> stop(sender);
            case "reload" -> reload(sender);
            case "list" -> list(sender);
            case "toggle" -> toggle(sender);
            case "stats" -> stats(sender, args);
            case "top" -> top(sender);
            default -> send(sender, "command-usage", Map.of());
        }
    }

    /** {@inheritDoc} */
    @Override
    public Collection<String> suggest(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        // Zero or one argument means the first word is being typed; with no argument the partial
        // is empty, so every permitted option matches. For example, "st" from a sender with admin
        // and stats yields start, stop and stats.
        if (args.length <= 1) {
            String partial = args.length == 1 ? args[0].toLowerCase(Locale.ROOT) : "";
            List<String> options = new ArrayList<>();
            if (sender.hasPermission(ADMIN)) {
                options.addAll(List.of("start", "stop", "reload", "list"));
            }
            if (sender.hasPermission(TOGGLE)) {
                options.add("toggle");
            }
            if (sender.hasPermission(STATS)) {
                options.addAll(List.of("stats", "top"));
            }
            return options.stream().filter(option -> option.startsWith(partial)).toList();
        }
        // Suggestions match game ids case-insensitively but return them as configured, so the
        // completed text is the exact key that start later passes to get.
        if (args.length == 2 && args[0].equalsIgnoreCase("start") && sender.hasPermission(ADMIN)) {
            String partial = args[1].toLowerCase(Locale.ROOT);
            return configs.games().keySet().stream()
                    .filter(id -> id.toLowerCase(Locale.ROOT).startsWith(partial))
                    .toList();
        }
        // Player names are only suggested to those who may view other players' statistics.
        if (args.length == 2 && args[0].equalsIgnoreCase("stats")
                && sender.hasPermission(STATS_OTHER)) {
            String partial = args[1].toLowerCase(Locale.ROOT);
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partial))
                    .toList();
        }
        return List.of();
    }

    private void start(CommandSender sender, String[] args) {
        if (denied(sender, ADMIN)) {
            return;
        }
        boolean started;
        if (args.length >= 2) {
            // The raw argument is passed to get without lower-casing, unlike the suggestion
            // filter.
            Game game = configs.games().get(args[1]);
            if (game == null) {
                send(sender, "command-unknown-game", Map.of("game", args[1]));
                return;
            }
            // Both paths produce a boolean from the game manager, and a single reply is chosen
            // from it afterwards.
            started = games.startGame(game);
        } else {
            started = games.startRandom();
        }
        send(sender, started ? "command-started" : "command-start-failed", Map.of());
    }

    private void stop(CommandSender sender) {
        if (denied(sender, ADMIN)) {
            return;
        }
        // A false result means nothing was running, and is reported as such rather than as a
        // failure.
        boolean stopped = games.stopActive(ChatActivityEndEvent.Reason.STOPPED, true);
        send(sender, stopped ? "command-stopped" : "command-nothing-active", Map.of());
    }

    private void reload(CommandSender sender) {
        if (denied(sender, ADMIN)) {
            return;
        }
        // reloadAll stops any running game and restarts the games. The count below is read
        // afterwards, so it reflects the new config, and each problem is sent as its own message.
        List<String> problems = plugin.reloadAll();
        send(sender, "command-reloaded", Map.of("games", String.valueOf(configs.games().size())));
        for (String problem : problems) {
            send(sender, "command-problem-entry", Map.of("problem", problem));
        }
    }

    private void list(CommandSender sender) {
        if (denied(sender, ADMIN)) {
            return;
        }
        // Problems from the most recent load are listed too, without triggering a reload.
        send(sender, "command-list-header", Map.of("count", String.valueOf(configs.games().size())));
        for (Game game : configs.games().values()) {
            send(sender, "command-list-entry", Map.of(
                    "game", game.id(),
                    "type", game.generated() ? game.generator().id() : "static",
                    "notification", game.notification(),
                    "weight", String.valueOf(game.weight())));
        }
        for (String problem : configs.problems()) {
            send(sender, "command-problem-entry", Map.of("problem", problem));
        }
    }

    private void toggle(CommandSender sender) {
        if (denied(sender, TOGGLE)) {
            return;
        }
        if (!(sender instanceof Player player)) {
            send(sender, "command-players-only", Map.of());
            return;
        }
        // The new state is the inverse of the current one. The in-memory set changes before the
        // storage write, so the next broadcast already honours it. Storage takes the opposite
        // sense, whether broadcasts are enabled: opting out stores false.
        boolean nowOptedOut = !broadcasts.isOptedOut(player.getUniqueId());
        broadcasts.setOptedOut(player.getUniqueId(), nowOptedOut);
        storage.setBroadcasts(player.getUniqueId(), player.getName(), !nowOptedOut);
        send(sender, nowOptedOut ? "command-toggle-off" : "command-toggle-on", Map.of());
    }

    /**
     * Shows one player's statistics - your own with a bare {@code /ca stats}, someone else's when
     * you name them. The lookup is asynchronous, so the answer is delivered back on the main
     * thread.
     */
    private void stats(CommandSender sender, String[] args) {
        if (denied(sender, STATS)) {
            return;
        }
        // Each branch below assigns both variables exactly once, which keeps them effectively
        // final for capture in the lambda.
        UUID uuid;
        String name;
        if (args.length >= 2) {
            if (denied(sender, STATS_OTHER)) {
                return;
            }
            // Prefer the live player, then the server's cache - offline players are valid targets.
            Player online = Bukkit.getPlayerExact(args[1]);
            if (online != null) {
                uuid = online.getUniqueId();
                name = online.getName();
            } else {
                OfflinePlayer offline = Bukkit.getOfflinePlayerIfCached(args[1]);
                // A null result means the server holds no cached profile under that name, reported
                // as an unknown player.
                if (offline == null) {
                    send(sender, "command-unknown-player", Map.of("player", args[1]));
                    return;
                }
                uuid = offline.getUniqueId();
                // A cached offline profile may carry no name, in which case the typed argument is
                // shown instead.
                name = offline.getName() != null ? offline.getName() : args[1];
            }
        } else {
            if (!(sender instanceof Player player)) {
                // The console has no record of its own, so it must name somebody to look at.
                send(sender, "command-players-only", Map.of());
                return;
            }
            uuid = player.getUniqueId();
            name = player.getName();
        }

        // The lookup runs asynchronously; the reply is built on the main thread once the future
        // completes.
        onMainThread(storage.stats(uuid), found -> {
            // A stored record with zero wins counts the same as no record. The message uses the
            // name resolved above, whereas the success message uses the name stored with the
            // stats.
            if (found.isEmpty() || found.get().wins() == 0) {
                send(sender, "command-stats-none", Map.of("player", name));
                return;
            }
            PlayerStats stats = found.get();
            send(sender, "command-stats", Map.of(
                    "player", stats.name(),
                    "wins", String.valueOf(stats.wins()),
                    "fastest", stats.fastestMillis() == null
                            ? "-" : Durations.formatSeconds(stats.fastestMillis())));
        });
    }

    /** Shows the leaderboard. */
    private void top(CommandSender sender) {
        if (denied(sender, STATS)) {
            return;
        }
        // At most TOP_LIMIT rows are requested, and they are shown in the order storage returns
        // them.
        onMainThread(storage.top(TOP_LIMIT), leaders -> {
            if (leaders.isEmpty()) {
                send(sender, "command-top-empty", Map.of());
                return;
            }
            send(sender, "command-top-header", Map.of());
            // The counter starts at 1 and increments after each row, so ten leaders are numbered 1
            // to 10.
            int place = 1;
            for (PlayerStats stats : leaders) {
                send(sender, "command-top-entry", Map.of(
                        "place", String.valueOf(place++),
                        "player", stats.name(),
                        "wins", String.valueOf(stats.wins()),
                        "fastest", stats.fastestMillis() == null
                                ? "-" : Durations.formatSeconds(stats.fastestMillis())));
            }
        });
    }

    /**
     * Hands a storage result back to the main thread, since Bukkit API calls are not thread-safe
     * and a storage future may complete on any thread.
     */
    private <T> void onMainThread(CompletableFuture<T> future, Consumer<T> consumer) {
        // A future that completes exceptionally skips thenAccept, so the consumer never runs and
        // no reply is sent.
        future.thenAccept(value -> Bukkit.getScheduler().runTask(plugin, () -> consumer.accept(value)));
    }

    /**
     * @return {@code true} (and delivers the denial) when the sender lacks the permission
     */
    private boolean denied(CommandSender sender, String permission) {
        // The return value is inverted relative to hasPermission: false means the caller may
        // proceed.
        if (sender.hasPermission(permission)) {
            return false;
        }
        send(sender, "command-no-permission", Map.of());
        return true;
    }

    private void send(CommandSender sender, String key, Map<String, Object> placeholders) {
        // messages() is fetched on every call, so wording replaced by a reload takes effect
        // immediately.
        configs.messages().send(sender, key, placeholders);
    }
}
