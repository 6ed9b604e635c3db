// Stand-in for Bukkit's API (no registry serves it here): a player who has joined at some time.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();
}
