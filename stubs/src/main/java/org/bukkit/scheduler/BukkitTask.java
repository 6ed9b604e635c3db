// Stand-in for Bukkit's API (no registry serves it here): a scheduled task that can be cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public final class BukkitTask {

    final Plugin owner;
    final Runnable runnable;
    /** Ticks between runs; 0 for a task that runs once. */
    final long period;
    long due;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable runnable, long due, long period) {
        this.owner = owner;
        this.runnable = runnable;
        this.due = due;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
