// Stand-in for PlaceholderAPI (no registry serves it here): an expansion, kept by its identifier.
package me.clip.placeholderapi.expansion;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    private static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public List<String> getPlaceholders() {
        return List.of();
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** False when an expansion with this identifier is already registered. */
    public boolean register() {
        return REGISTERED.putIfAbsent(getIdentifier().toLowerCase(Locale.ROOT), this) == null;
    }

    public boolean unregister() {
        return REGISTERED.remove(getIdentifier().toLowerCase(Locale.ROOT), this);
    }

    /** The expansion registered under an identifier, or null. */
    public static PlaceholderExpansion registered(String identifier) {
        return REGISTERED.get(identifier);
    }
}
