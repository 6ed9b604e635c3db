// Stand-in for PlaceholderAPI (no registry serves it here): fills %identifier_params% from the
// registered expansions.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private PlaceholderAPI() {
    }

    /** Replaces each placeholder with its expansion's answer; one nobody answers stays as typed. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        return PLACEHOLDER.matcher(text).replaceAll(match -> {
            PlaceholderExpansion expansion = PlaceholderExpansion.registered(match.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, match.group(2));
            return Matcher.quoteReplacement(value != null ? value : match.group());
        });
    }
}
