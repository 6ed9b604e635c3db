// Stand-in for the Paper server (no registry serves it here): one in-process server that loads plug-ins,
// ticks their tasks, fires events, runs commands and keeps the online players. Tests drive it by hand;
// standin.Main drives it from a console. Everything a sender receives, every log line and every command
// line that reaches no plug-in's command is printed through it.
package org.bukkit;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private record Registered(Plugin owner, BasicCommand command) {
    }

    private final File pluginsFolder;
    private final Consumer<String> echo;
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private final Logger logger = logger("Server");
    private final BukkitScheduler scheduler = new BukkitScheduler(logger);
    private final PluginManager pluginManager = new PluginManager(this);
    private final CommandSender console = new CommandSender(this, "CONSOLE", true);
    /** Everyone who joined since the server started, by lower-case name. */
    private final Map<String, Player> known = new ConcurrentHashMap<>();
    private final Set<Player> online = new CopyOnWriteArraySet<>();
    private final Map<String, Registered> commands = new ConcurrentHashMap<>();
    private volatile boolean halted;

    /** Starts a server on a plugins folder, with the PlaceholderAPI replacement loaded and enabled. */
    public Server(File pluginsFolder, Consumer<String> echo) {
        this.pluginsFolder = pluginsFolder;
        this.echo = echo;
        Bukkit.setServer(this);
        PlaceholderAPIPlugin placeholders = new PlaceholderAPIPlugin();
        placeholders.init(this, new PluginMeta("PlaceholderAPI", "stand-in", PlaceholderAPIPlugin.class.getName()));
        pluginManager.add(placeholders);
        pluginManager.enablePlugin(placeholders);
    }

    /**
     * Loads the plug-in whose plugin.yml the class loader holds: registers the permissions it declares
     * and creates its main class. Enabling it is a separate step.
     */
    public JavaPlugin load(ClassLoader loader) throws ReflectiveOperationException, IOException {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new FileNotFoundException("plugin.yml");
            }
            yml = new Yaml().load(in);
        }
        PluginMeta meta = new PluginMeta(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")),
                String.valueOf(yml.get("main")));
        if (yml.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((name, settings) -> {
                Object value = settings instanceof Map<?, ?> map ? map.get("default") : null;
                PermissionDefault fallback = value == null ? PermissionDefault.OP
                        : PermissionDefault.valueOf(value.toString().toUpperCase(Locale.ROOT).replace(' ', '_'));
                pluginManager.addPermission(new Permission(name.toString(), null, fallback));
            });
        }
        JavaPlugin plugin = Class.forName(meta.getMainClass(), true, loader).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, meta);
        pluginManager.add(plugin);
        return plugin;
    }

    /** Records a line of output and hands it to the echo (the console prints it). */
    public void print(String line) {
        printed.add(line);
        echo.accept(line);
    }

    /** Every line printed so far. */
    public List<String> printed() {
        return printed;
    }

    /** A logger whose lines are printed with its name as their prefix. */
    public Logger logger(String name) {
        Logger result = Logger.getAnonymousLogger();
        result.setUseParentHandlers(false);
        result.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                        + (record.getThrown() != null ? ": " + record.getThrown() : ""));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return result;
    }

    public Logger getLogger() {
        return logger;
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    // Players

    /** A player joins (again), with the op flag given, and PlayerJoinEvent fires. */
    public Player join(String name, boolean op) {
        Player player = known.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(this, name));
        player.setOp(op);
        online.add(player);
        print(name + " joined the game");
        new PlayerJoinEvent(player).callEvent();
        return player;
    }

    public void quit(Player player) {
        new PlayerQuitEvent(player).callEvent();
        online.remove(player);
        print(player.getName() + " left the game");
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    public Player getPlayerExact(String name) {
        return online.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    /** Fires AsyncChatEvent on the calling thread; a line nobody cancelled goes out to everyone. */
    public void chat(Player player, String message) {
        if (new AsyncChatEvent(player, Component.text(message)).callEvent()) {
            Component line = Component.text("<" + player.getName() + "> " + message);
            online.forEach(receiver -> receiver.sendMessage(line));
            console.sendMessage(line);
        }
    }

    // Commands

    public void registerCommand(Plugin owner, String label, Collection<String> aliases, BasicCommand command) {
        Registered registered = new Registered(owner, command);
        commands.put(label.toLowerCase(Locale.ROOT), registered);
        aliases.forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), registered));
    }

    public void unregisterCommands(Plugin owner) {
        commands.values().removeIf(registered -> registered.owner() == owner);
    }

    /** Runs a command line; one that names no registered command is reported as run. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        Registered registered = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (registered == null) {
            print(sender.getName() + " ran /" + line.trim());
        } else {
            registered.command().execute(() -> sender, Arrays.copyOfRange(words, 1, words.length));
        }
        return true;
    }

    /** The suggestions of the command for a partly typed line (a trailing space starts a new argument). */
    public List<String> suggest(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Registered registered = commands.get(words[0].toLowerCase(Locale.ROOT));
        return registered == null ? List.of()
                : List.copyOf(registered.command().suggest(() -> sender, Arrays.copyOfRange(words, 1, words.length)));
    }

    // Running

    /** Advances the server by a number of ticks, running the tasks due in each. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    /** Ticks 20 times a second on the calling thread until halt(), then stops. */
    public void run() {
        long next = System.nanoTime();
        while (!halted) {
            scheduler.tick();
            next += 50_000_000L;
            LockSupport.parkNanos(next - System.nanoTime());
        }
        stop();
    }

    public void halt() {
        halted = true;
    }

    /** Disables the plug-ins, the last loaded first. */
    public void stop() {
        List<JavaPlugin> plugins = pluginManager.getPlugins();
        for (int i = plugins.size() - 1; i >= 0; i--) {
            pluginManager.disablePlugin(plugins.get(i));
        }
    }
}
