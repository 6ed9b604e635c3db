/*
 * Registers a handler for Paper's asynchronous chat event at the priority read from config. It
 * converts each message to plain text and passes it, with the sender, to the game manager's answer
 * check. When that check reports a win and config asks to hide winning messages, it cancels the
 * event. The priority is read only when register runs, so a changed priority takes effect only
 * after register is called again.
 */
package dev.uaab.chatactivities.listener;

import dev.uaab.chatactivities.config.ConfigManager;
import dev.uaab.chatactivities.game.GameManager;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Chat interception. Listens to asynchronous chat at a configurable priority and
 * hands each message to {@link GameManager#handleAnswer}.
 */
public final class ChatListener implements Listener {

    private final JavaPlugin plugin;
    private final ConfigManager configs;
    private final GameManager games;

    public ChatListener(JavaPlugin plugin, ConfigManager configs, GameManager games) {
        this.plugin = plugin;
        this.configs = configs;
        this.games = games;
    }

    /**
     * Re-registers at the currently configured priority, dropping any earlier
     * registration first.
     */
    public void register() {
        // Removing every handler this listener holds first means repeated calls leave exactly one
        // registration, at the latest priority.
        unregister();
        EventPriority priority = configs.config().chat().priority();
        // The final true makes the server skip chat that another handler already cancelled, so
        // such messages never reach the answer check.
        Bukkit.getPluginManager().registerEvent(AsyncChatEvent.class, this, priority,
                (listener, event) -> {
                    // The executor receives the base event type, so the pattern match narrows it
                    // before handling.
                    if (event instanceof AsyncChatEvent chat) {
                        onChat(chat);
                    }
                }, plugin, true);
    }

    public void unregister() {
        HandlerList.unregisterAll(this);
    }

    private void onChat(AsyncChatEvent event) {
        // Serializing to plain text drops formatting and styling, so only the typed characters are
        // compared against answers.
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        boolean win = games.handleAnswer(event.getPlayer(), message);
        // Only a winning answer is hidden, and only when the config flag is set; other messages
        // pass through unchanged.
        if (win && configs.config().chat().cancelWinningMessage()) {
            event.setCancelled(true);
        }
    }
}
