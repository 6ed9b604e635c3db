// Stand-in for Bukkit's API (no registry serves it here): marks a class that handles events.
package org.bukkit.event;

public interface Listener {
}
