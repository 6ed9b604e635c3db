// Stand-in for Bukkit's API (no registry serves it here): runs tasks on the server's main thread as it
// ticks. Tasks may be handed in from any thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {

    private final Logger logger;
    /** Queued tasks in the order they were handed in; guarded by this. */
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitScheduler(Logger logger) {
        this.logger = logger;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(plugin, runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Drops every queued task of a plug-in, as disabling it does. */
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.owner == plugin);
    }

    /** Advances the server one tick and runs the tasks that are due, earliest first. */
    public void tick() {
        List<BukkitTask> due;
        synchronized (this) {
            currentTick++;
            due = tasks.stream().filter(task -> task.due <= currentTick)
                    .sorted(Comparator.comparingLong(task -> task.due)).toList();
            tasks.removeAll(due);
        }
        for (BukkitTask task : due) {
            if (task.isCancelled()) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (RuntimeException ex) {
                logger.log(Level.SEVERE, "A scheduled task failed", ex);
            }
            if (task.period > 0 && !task.isCancelled()) {
                synchronized (this) {
                    task.due = currentTick + task.period;
                    tasks.add(task);
                }
            }
        }
    }
}
