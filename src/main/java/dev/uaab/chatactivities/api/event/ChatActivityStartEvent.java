package dev.uaab.chatactivities.api.event;

import dev.uaab.chatactivities.game.Game;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before an activity's round starts. Cancellable: a cancelled start starts nothing.
 */
public class ChatActivityStartEvent extends Event implements Cancellable {

    /**
     * Static, shared by all instances, as Bukkit's handler lookup requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Game game;
    private boolean cancelled;

    public ChatActivityStartEvent(Game game) {
        this.game = game;
    }

    /** @return the static definition of the activity about to start */
    public Game game() {
        return game;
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
