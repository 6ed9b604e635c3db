// Stand-in for Bukkit's API (no registry serves it here): the loaded plug-ins, their event handlers and
// the registered permissions.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Tracks loaded plug-ins by name, enables and disables them, and hooks listener methods into each
 * event's HandlerList. In Bukkit, PluginManager is an interface, not a final class.
 */
public final class PluginManager {

    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Set<Plugin> enabled = ConcurrentHashMap.newKeySet();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Files a loaded plug-in under its name. */
    public void add(JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * Gives a list here, where Bukkit returns an array.
     */
    public List<JavaPlugin> getPlugins() {
        return List.copyOf(plugins.values());
    }

    /** Enables a plug-in; one that throws while enabling is disabled again. */
    public void enablePlugin(JavaPlugin plugin) {
        if (!enabled.add(plugin)) {
            return;
        }
        try {
            plugin.onEnable();
        } catch (RuntimeException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error while enabling " + plugin.getName(), ex);
            disablePlugin(plugin);
        }
    }

    /** Runs onDisable, then drops the plug-in's tasks, handlers and commands. */
    public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) {
            return;
        }
        try {
            ((JavaPlugin) plugin).onDisable();
        } catch (RuntimeException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getName(), ex);
        }
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        server.unregisterCommands(plugin);
    }

    /**
     * Registers handlers even when the plug-in is not enabled, where Bukkit throws
     * IllegalPluginAccessException.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1) {
                continue;
            }
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            registerEvent(type, listener, handler.priority(), (target, event) -> {
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException ex) {
                    throw ex.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }, plugin, handler.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        HandlerList handlers;
        try {
            handlers = (HandlerList) event.getMethod("getHandlerList").invoke(null);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException(event.getName() + " has no static getHandlerList()", ex);
        }
        handlers.register(new HandlerList.Registration(listener, priority, executor, plugin, ignoreCancelled));
    }

    public Permission getPermission(String name) {
        return permissions.get(name);
    }

    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName(), permission) != null) {
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined");
        }
    }

    public void removePermission(Permission permission) {
        permissions.remove(permission.getName());
    }
}
