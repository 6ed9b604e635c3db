// Stand-in for Bukkit's API (no registry serves it here): the handlers registered for one event type.
package org.bukkit.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

public class HandlerList {

    /** Every list, so a listener or plug-in can be removed everywhere. */
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    public record Registration(Listener listener, EventPriority priority, EventExecutor executor,
                               Plugin plugin, boolean ignoreCancelled) {
    }

    /** Kept sorted by priority; safe to dispatch from any thread while it changes. */
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public synchronized void register(Registration registration) {
        handlers.add(registration);
        handlers.sort(Comparator.comparing(Registration::priority));
    }

    void dispatch(Event event) {
        for (Registration handler : handlers) {
            if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.executor().execute(handler.listener(), event);
            } catch (RuntimeException ex) {
                handler.plugin().getLogger().log(Level.SEVERE,
                        "Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), ex);
            }
        }
    }

    public static void unregisterAll(Listener listener) {
        ALL.forEach(list -> list.handlers.removeIf(handler -> handler.listener() == listener));
    }

    public static void unregisterAll(Plugin plugin) {
        ALL.forEach(list -> list.handlers.removeIf(handler -> handler.plugin() == plugin));
    }
}
