// Stand-in start (no Paper server can be had here): runs the stand-in server with the plug-in jar named
// on the command line and PlaceholderAPI's replacement, ticking 20 times a second, and reads the console:
//   /command args                  runs a command as the console
//   join <name> [op], quit <name>  a player joins or quits
//   <name>: text                   that player's chat line (or, with a leading /, a command)
//   perm <name> <permission> true|false, papi <name> <text>, tab <name|console> <command line>
//   wait <seconds>                 pauses reading while the server ticks on
//   stop, or the end of input      disables the plug-ins and exits
// Everything the players and the console receive is printed, as are log lines and reward commands.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class Main {

    private static final Pattern CHAT = Pattern.compile("(\\S+): (.*)");

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar standin-server-1.0-jar-with-dependencies.jar <plug-in jar>");
            System.exit(2);
        }
        Server server = new Server(new File("plugins"), System.out::println);
        ClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Main.class.getClassLoader());
        server.getPluginManager().enablePlugin(server.load(loader));
        Thread console = new Thread(() -> read(server), "Console");
        console.setDaemon(true);
        console.start();
        server.run();
    }

    /** Reads the console line by line; all but chat lines run on the main thread, one after another. */
    private static void read(Server server) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
                // Trailing spaces stay: "tab Steve ca " asks for the next argument.
                String text = line.stripLeading();
                Matcher chat = CHAT.matcher(text);
                try {
                    if (text.startsWith("wait ")) {
                        Thread.sleep(Math.round(Double.parseDouble(text.substring(5).trim()) * 1000));
                    } else if (chat.matches() && !text.startsWith("/") && !chat.group(2).startsWith("/")) {
                        // Chat arrives off the main thread, as on a server.
                        player(server, chat.group(1)).chat(chat.group(2));
                    } else if (!text.isBlank()) {
                        CompletableFuture.runAsync(() -> run(server, text),
                                task -> server.getScheduler().runTask(null, task)).join();
                    }
                } catch (RuntimeException ex) {
                    Throwable cause = ex instanceof CompletionException ? ex.getCause() : ex;
                    server.print("Could not run '" + text + "': " + cause.getMessage());
                }
            }
        } catch (IOException | InterruptedException ex) {
            server.print("Console closed: " + ex);
        }
        server.halt();
    }

    private static void run(Server server, String line) {
        String[] words = line.split("\\s+");
        Matcher chat = CHAT.matcher(line);
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
        } else if (chat.matches()) {
            player(server, chat.group(1)).chat(chat.group(2));
        } else {
            switch (words[0]) {
                case "join" -> server.join(words[1], words.length > 2 && words[2].equals("op"));
                case "quit" -> server.quit(player(server, words[1]));
                case "perm" -> player(server, words[1]).setPermission(words[2], Boolean.parseBoolean(words[3]));
                case "papi" -> server.print(PlaceholderAPI.setPlaceholders(player(server, words[1]),
                        line.split("\\s+", 3)[2]));
                case "tab" -> server.print("Suggestions: " + String.join(", ", server.suggest(
                        words[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(server, words[1]),
                        line.split("\\s+", 3)[2].replaceFirst("^/", ""))));
                default -> server.print("Unknown input - try /command, join, quit, <name>: text, perm, papi, tab, "
                        + "wait or stop");
            }
        }
    }

    private static Player player(Server server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " is online");
        }
        return player;
    }
}
