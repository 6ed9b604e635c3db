package dev.uaab.chatactivities.api.event;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired immediately before a message is delivered to players. Cancel the event to suppress
 * delivery entirely.
 *
 * <p>Mutate the {@linkplain #message(Component) message} or the
 * {@linkplain #recipients() recipient audiences} to customise what actually goes out. The
 * recipient set is a live view of the delivery targets: removing players makes them miss this
 * one broadcast only; it never touches the durable opt-out preference.
 */
public class ChatActivityBroadcastEvent extends Event implements Cancellable {

    /**
     * One static list shared by every instance, returned from both getHandlers and getHandlerList
     * as Bukkit's event dispatch requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    /** Which part of the activity's lifecycle produced this message. */
    public enum Type {
        /** The prompt itself. */
        QUESTION,
        /** A timed or sequential hint. */
        HINT,
        /** The outcome - solved, expired or stopped. */
        RESULT
    }

    private final String gameId;
    private final String notification;
    private final Type type;
    /**
     * The same Set instance the service built, not a copy; adding or removing here changes who
     * receives the message.
     */
    private final Set<Audience> recipients;
    /**
     * Not final: listeners may swap the component before delivery.
     */
    private Component message;
    private boolean cancelled;

    /**
     * Recipients are stored by reference and nothing is validated; the caller decides mutability.
     */
    public ChatActivityBroadcastEvent(String gameId, String notification, Type type,
            Component message, Set<Audience> recipients) {
        this.gameId = gameId;
        this.notification = notification;
        this.type = type;
        this.message = message;
        this.recipients = recipients;
    }

    /** @return the id of the activity this message belongs to */
    public String gameId() {
        return gameId;
    }

    /** @return the configured notification tag players subscribe through */
    public String notification() {
        return notification;
    }

    /** @return what part of the activity this message is about */
    public Type type() {
        return type;
    }

    /** @return the message that will be delivered */
    public Component message() {
        return message;
    }

    /**
     * Replaces the component that will be delivered; the previous one is discarded.
     */
    public void message(Component message) {
        this.message = message;
    }

    /** @return the live set of delivery targets - add or remove recipients here */
    public Set<Audience> recipients() {
        return recipients;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /** {@inheritDoc} */
    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    /** {@inheritDoc} */
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** @return the handler list Bukkit uses to dispatch this event */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
