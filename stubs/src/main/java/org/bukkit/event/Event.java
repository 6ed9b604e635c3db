// Stand-in for Bukkit's API (no registry serves it here): an event dispatched to its HandlerList.
package org.bukkit.event;

public abstract class Event {

    public abstract HandlerList getHandlers();

    /** Runs every handler, LOWEST to MONITOR; false when a Cancellable event ends cancelled. */
    public boolean callEvent() {
        getHandlers().dispatch(this);
        return !(this instanceof Cancellable cancellable) || !cancellable.isCancelled();
    }
}
