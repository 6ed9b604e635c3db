package dev.uaab.chatactivities.broadcast;

import dev.uaab.chatactivities.api.event.ChatActivityBroadcastEvent;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Delivers prompt messages to the right audience.
 *
 * <p>Every broadcast names exactly one game, and that game's {@code notification} becomes the
 * permission {@code chatactivities.receive.<name>}. Subscription therefore needs no plugin UI:
 * a group gets the tag through any permissions plugin, and revoking that permission unsubscribes
 * its members. By default every player holds it.
 *
 * <p>Opt-outs ({@code /ca toggle}) are a user preference on top of permission: the permission
 * decides who <em>may</em> be notified, the opt-out who wishes to be.
 */
public final class BroadcastService {

    /** Every subscription permission starts with this, so operators can wildcard-grant all of them:
     *  {@code chatactivities.receive.*}. */
    public static final String RECEIVE_PREFIX = "chatactivities.receive.";

    /**
     * Used only to reach the console sender.
     */
    private final JavaPlugin plugin;

    /** Players who have toggled broadcasts off. Written from storage callbacks and read on every
     *  broadcast - a concurrent set keeps both safe without a lock. */
    private final Set<UUID> optedOut = ConcurrentHashMap.newKeySet();

    /** Permissions registered by this service, remembered so a reload can remove them again. */
    private final Set<String> registered = new HashSet<>();

    public BroadcastService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Registers {@code chatactivities.receive.<tag>} for every configured notification, granted
     * by default. Permissions registered by an earlier call are removed first, so deleting a game
     * from the config removes its permission again on reload.
     */
    public void registerNotificationPermissions(Collection<String> tags) {
        for (String name : Set.copyOf(registered)) {
            Permission existing = Bukkit.getPluginManager().getPermission(name);
            if (existing != null) {
                Bukkit.getPluginManager().removePermission(existing);
            }
        }
        registered.clear();
        for (String tag : tags) {
            String name = RECEIVE_PREFIX + tag;
            // A permission that already exists (e.g. declared by another plugin) is kept.
            if (Bukkit.getPluginManager().getPermission(name) != null) {
                continue;
            }
            Bukkit.getPluginManager().addPermission(new Permission(name,
                    "Receive '" + tag + "' chat activity broadcasts.", PermissionDefault.TRUE));
            registered.add(name);
        }
    }

    /** Replaces the opt-out set with the persisted preferences (called once on startup). */
    public void loadOptOuts(Collection<UUID> optedOutPlayers) {
        optedOut.clear();
        optedOut.addAll(optedOutPlayers);
    }

    /** @return whether the given player has broadcasts switched off */
    public boolean isOptedOut(UUID player) {
        return optedOut.contains(player);
    }

    /** Records a toggle; the caller persists the same state to storage. */
    public void setOptedOut(UUID player, boolean value) {
        if (value) {
            optedOut.add(player);
        } else {
            optedOut.remove(player);
        }
    }

    /**
     * Sends {@code message} to every online player who holds the game's subscription permission
     * and has not opted out, after firing a {@link ChatActivityBroadcastEvent}.
     *
     * <p>The event's {@link ChatActivityBroadcastEvent#recipients() audience set} is mutable so
     * other plugins can drop or add recipients, and its message may be replaced. Cancelling the
     * event delivers to nobody.
     *
     * @return the audiences the message actually reached, empty when the event was cancelled
     */
    public Set<Audience> broadcast(String gameId, String notification,
            ChatActivityBroadcastEvent.Type type, Component message) {
        Set<Audience> recipients = new LinkedHashSet<>();
        // For example notification "trivia" gives "chatactivities.receive.trivia".
        String permission = RECEIVE_PREFIX + notification;
        for (Player player : Bukkit.getOnlinePlayers()) {
            // A player must both hold the permission and not be opted out.
            if (optedOut.contains(player.getUniqueId())) {
                continue;
            }
            if (player.hasPermission(permission)) {
                recipients.add(player);
            }
        }

        ChatActivityBroadcastEvent event =
                new ChatActivityBroadcastEvent(gameId, notification, type, message, recipients);
        // callEvent returns false only when a listener cancelled the event.
        if (!event.callEvent()) {
            return Set.of();
        }

        // Snapshot: another plugin may still hold this Set reference and mutate it afterwards,
        // and the result must describe what was actually delivered, not a live view.
        Set<Audience> delivered = Set.copyOf(event.recipients());
        for (Audience audience : delivered) {
            audience.sendMessage(event.message());
        }
        return delivered;
    }

    /** Sends a message to the server console. */
    public void logToConsole(Component message) {
        plugin.getServer().getConsoleSender().sendMessage(message);
    }
}
