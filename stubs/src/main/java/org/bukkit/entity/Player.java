// Stand-in for Bukkit's API (no registry serves it here): a player, with a UUID derived from the name.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender implements OfflinePlayer {

    private final UUID uuid;

    public Player(Server server, String name) {
        super(server, name, false);
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    /** Says a line in chat; a line that starts with / runs a command instead. */
    public void chat(String message) {
        if (message.startsWith("/")) {
            performCommand(message.substring(1));
        } else {
            server.chat(this, message);
        }
    }
}
