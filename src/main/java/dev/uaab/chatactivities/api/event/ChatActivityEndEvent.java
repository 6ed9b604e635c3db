package dev.uaab.chatactivities.api.event;

import dev.uaab.chatactivities.game.Game;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when an activity finishes for any reason - solved, timed out or stopped. Not
 * cancellable.
 */
public class ChatActivityEndEvent extends Event {

    /**
     * Static, shared by all instances, as Bukkit's handler lookup requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    /** How the activity ended. */
    public enum Reason {
        /** A player submitted the correct answer. */
        WON,
        /** The activity timed out without an answer. */
        TIMEOUT,
        /** An automation or an administrator stopped it. */
        STOPPED
    }

    private final Game game;
    private final Reason reason;
    /**
     * Nothing here checks that the winner is set only when the reason is WON.
     */
    private final Player winner;

    /**
     * No cancelled flag: listeners can observe the end but cannot veto it.
     */
    public ChatActivityEndEvent(Game game, Reason reason, Player winner) {
        this.game = game;
        this.reason = reason;
        this.winner = winner;
    }

    /** @return the static definition of the activity that ended */
    public Game game() {
        return game;
    }

    /** @return how the activity ended */
    public Reason reason() {
        return reason;
    }

    /** @return the winning player, or {@code null} when nobody won */
    public Player winner() {
        return winner;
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
