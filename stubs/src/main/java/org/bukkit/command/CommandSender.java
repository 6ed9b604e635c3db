// Stand-in for Bukkit's API (no registry serves it here): the console or a player. It keeps, and has the
// server print, everything it receives.
package org.bukkit.command;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Server;
import org.bukkit.permissions.Permission;

public class CommandSender implements Audience {

    protected final Server server;
    private final String name;
    private volatile boolean op;
    private final Map<String, Boolean> grants = new ConcurrentHashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();

    public CommandSender(Server server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Grants or revokes a permission for this sender alone, as a permissions plug-in would. */
    public void setPermission(String permission, boolean value) {
        grants.put(permission, value);
    }

    /** Own grants first, then the registered permission's default; an unregistered one is op-only. */
    public boolean hasPermission(String permission) {
        Boolean own = grants.get(permission);
        if (own != null) {
            return own;
        }
        Permission registered = server.getPluginManager().getPermission(permission);
        return registered != null ? registered.getDefault().getValue(op) : op;
    }

    /** What this sender received, in order, as "how: plain text". */
    public List<String> received() {
        return received;
    }

    private void receive(String how, Component content) {
        String line = how + ": " + PlainTextComponentSerializer.plainText().serialize(content);
        received.add(line);
        server.print("[" + name + "] " + line);
    }

    @Override
    public void sendMessage(Component message) {
        receive("chat", message);
    }

    @Override
    public void sendActionBar(Component message) {
        receive("action bar", message);
    }

    @Override
    public void showTitle(Title title) {
        receive("title", title.title().append(Component.text(" / ")).append(title.subtitle()));
    }

    @Override
    public void playSound(Sound sound) {
        receive("sound", Component.text(sound.name().asString()));
    }

    @Override
    public void showBossBar(BossBar bar) {
        receive("boss bar shown", bar.name());
    }

    @Override
    public void hideBossBar(BossBar bar) {
        receive("boss bar hidden", bar.name());
    }
}
