package dev.uaab.chatactivities.reward;

import dev.uaab.chatactivities.game.Game;
import dev.uaab.chatactivities.util.Durations;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs the command list configured for a game.
 *
 * <p>Each entry is a single command. The default target is the console; prefix
 * an entry with {@code player:} to run it as the winner instead. A leading
 * {@code /} is permitted and ignored. Placeholders are substituted in every
 * entry and, when PlaceholderAPI is installed, expanded before dispatch.
 *
 * <p>PlaceholderAPI is used reflectively so it remains an entirely optional
 * dependency: the plugin compiles and runs without it on the classpath.
 */
public final class RewardExecutor {

    private static final String CONSOLE_PREFIX = "console:";
    private static final String PLAYER_PREFIX = "player:";

    private final JavaPlugin plugin;
    /**
     * Stays null when PlaceholderAPI is absent or no overload matched, and substitute checks for
     * null before expanding anything.
     */
    private Method setPlaceholders;

    public RewardExecutor(JavaPlugin plugin) {
        this.plugin = plugin;
        hookPlaceholderApi();
    }

    private void hookPlaceholderApi() {
        // This presence check means a server without PlaceholderAPI skips the lookup quietly
        // instead of logging a warning.
        if (plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return;
        }
        try {
            Class<?> api = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            // Accept either the OfflinePlayer or the Player overload.
            setPlaceholders = findSetPlaceholders(api);
            if (setPlaceholders == null) {
                plugin.getLogger().warning(
                        "PlaceholderAPI is installed but no usable setPlaceholders method was found; "
                                + "reward commands will use built-in placeholders only.");
            } else {
                plugin.getLogger().info("PlaceholderAPI found - placeholders in reward commands will be resolved.");
            }
        } catch (ReflectiveOperationException ex) {
            plugin.getLogger().warning("PlaceholderAPI is installed but its API could not be resolved; "
                    + "reward commands will use built-in placeholders only.");
        }
    }

    private static Method findSetPlaceholders(Class<?> api) {
        // OfflinePlayer is tried first. A Player argument fits either overload because Player
        // extends OfflinePlayer.
        for (Class<?> parameter : List.of(OfflinePlayer.class, Player.class)) {
            try {
                return api.getMethod("setPlaceholders", parameter, String.class);
            } catch (NoSuchMethodException ignored) {
                // try the next signature
            }
        }
        return null;
    }

    /**
     * Executes every command configured for {@code game} on behalf of
     * {@code winner}.
     *
     * @param commands command entries from game config, may be empty
     * @param winner   the player who won
     * @param game     the completed game
     * @param answer   the correct answer
     * @param millis   how quickly it was found
     */
    public void run(List<String> commands, Player winner, Game game, String answer, long millis) {
        if (commands.isEmpty()) {
            return;
        }

        // Map.of rejects null values, so a null answer or game id throws here before any command
        // runs.
        Map<String, String> values = Map.of(
                "player", winner.getName(),
                "uuid", winner.getUniqueId().toString(),
                "game", game.id(),
                "answer", answer,
                "time", Durations.formatSeconds(millis));

        for (String raw : commands) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            // Each entry is caught on its own, so one failing command does not stop the ones after
            // it.
            try {
                dispatch(raw.trim(), winner, values);
            } catch (Exception ex) {
                plugin.getLogger().log(Level.WARNING, "Reward command failed for game '" + game.id() + "': " + raw, ex);
            }
        }
    }

    private void dispatch(String raw, Player winner, Map<String, String> values) {
        boolean asPlayer = false;
        String command = raw;

        // Prefixes match case-insensitively, and Locale.ROOT keeps the lowering independent of the
        // server's locale.
        String lower = raw.toLowerCase(Locale.ROOT);
        if (lower.startsWith(PLAYER_PREFIX)) {
            asPlayer = true;
            command = raw.substring(PLAYER_PREFIX.length());
        } else if (lower.startsWith(CONSOLE_PREFIX)) {
            command = raw.substring(CONSOLE_PREFIX.length());
        }

        // Placeholders are expanded after the prefix is stripped, so a substituted value can never
        // turn an entry into a player command. Example: "player: /spawn {player}" runs "spawn
        // Steve" as the winner.
        command = substitute(command.trim(), winner, values);
        // An entry that is only a prefix, such as "console:", dispatches nothing.
        if (command.isEmpty()) {
            return;
        }
        if (command.charAt(0) == '/') {
            command = command.substring(1);
        }

        if (asPlayer) {
            winner.performCommand(command);
        } else {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        }
    }

    private String substitute(String command, Player winner, Map<String, String> values) {
        String result = command;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        if (setPlaceholders != null) {
            try {
                // The method is static, so the receiver is null. On failure the text with only the
                // built-in tokens replaced is kept.
                result = (String) setPlaceholders.invoke(null, winner, result);
            } catch (ReflectiveOperationException ex) {
                plugin.getLogger().log(Level.WARNING, "PlaceholderAPI substitution failed", ex);
            }
        }
        return result;
    }
}
