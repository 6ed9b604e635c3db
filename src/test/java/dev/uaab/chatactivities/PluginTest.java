package dev.uaab.chatactivities;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in enabled in the stand-in server on a temporary folder, as a server runs it. */
abstract class PluginTest implements Listener {

    /** No automatic rounds and no hints, so a test starts what it needs. */
    static final String QUIET = "timing:\n  enabled: false\nhints:\n  enabled: false\n";
    /** One static game with a known answer. */
    static final String CAPITAL = "games:\n  france:\n    question: Capital of France?\n    answers: [Paris]\n";

    @TempDir
    File root;
    Server server;
    ChatActivities plugin;

    File data(String name) {
        return new File(root, "plugins/ChatActivities/" + name);
    }

    /** Writes a file into the data folder, as an owner edits one. */
    void write(String name, String text) throws IOException {
        Files.createDirectories(data(name).getParentFile().toPath());
        Files.writeString(data(name).toPath(), text);
    }

    /** Writes config.yml and games.yml, then starts the server and enables the plug-in. */
    void start(String config, String games) throws Exception {
        write("config.yml", config);
        write("games.yml", games);
        start();
    }

    void start() throws Exception {
        server = new Server(new File(root, "plugins"), line -> { });
        plugin = (ChatActivities) server.load(getClass().getClassLoader());
        server.getPluginManager().enablePlugin(plugin);
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** Ticks until the condition holds, giving the storage thread time; fails after five seconds. */
    void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            server.tick(1);
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    /** Storage answers in order, so once a later query is answered the opt-outs loaded at enable are in. */
    void settle(Player player, int replies) throws InterruptedException {
        run(player, "ca stats");
        until(() -> lines(player, "has not won yet.").size() == replies);
    }

    void run(CommandSender sender, String line) {
        server.dispatchCommand(sender, line);
    }

    CommandSender console() {
        return server.getConsoleSender();
    }

    /** Whether the sender received a line containing the text. */
    static boolean got(CommandSender sender, String text) {
        return sender.received().stream().anyMatch(line -> line.contains(text));
    }

    /** The chat lines the sender received that contain the text. */
    static List<String> lines(CommandSender sender, String text) {
        return sender.received().stream().filter(line -> line.startsWith("chat: ") && line.contains(text)).toList();
    }

    boolean printed(String text) {
        return server.printed().stream().anyMatch(line -> line.contains(text));
    }

    /** Registers a handler for one of the plug-in's events, as another plug-in would. */
    <T extends Event> void on(Class<T> type, Consumer<T> handler) {
        server.getPluginManager().registerEvent(type, this, EventPriority.NORMAL,
                (listener, event) -> handler.accept(type.cast(event)), plugin, false);
    }
}
