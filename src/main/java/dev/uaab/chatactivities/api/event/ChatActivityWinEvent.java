package dev.uaab.chatactivities.api.event;

import dev.uaab.chatactivities.game.Game;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player solves an activity. Cancellable.
 */
public class ChatActivityWinEvent extends Event implements Cancellable {

    /**
     * Static, shared by all instances, as Bukkit's handler lookup requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Game game;
    private final Player winner;
    private final String answer;
    /**
     * Elapsed time as supplied by the caller; for example 4250 means 4.25 seconds.
     */
    private final long millis;
    private boolean cancelled;

    /**
     * Values are stored as given; nothing here validates the answer or the duration.
     */
    public ChatActivityWinEvent(Game game, Player winner, String answer, long millis) {
        this.game = game;
        this.winner = winner;
        this.answer = answer;
        this.millis = millis;
    }

    /** @return the static definition of the activity that was won */
    public Game game() {
        return game;
    }

    /** @return the winning player */
    public Player winner() {
        return winner;
    }

    /** @return the chat message that solved the activity */
    public String answer() {
        return answer;
    }

    /** @return how long the winner took, in milliseconds */
    public long millis() {
        return millis;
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
