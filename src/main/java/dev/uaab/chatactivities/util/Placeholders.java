package dev.uaab.chatactivities.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/** The {name} placeholders that config texts use, and their MiniMessage tag form. */
public final class Placeholders {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([a-z0-9_-]+)}");

    private Placeholders() {
    }

    /** The names of the {name} placeholders in a template, in order of first use. */
    public static Set<String> namesIn(String template) {
        Set<String> names = new LinkedHashSet<>();
        PLACEHOLDER.matcher(template).results().forEach(match -> names.add(match.group(1)));
        return names;
    }

    /** Turns {name} into the tag &lt;name&gt; for the names given; other braces stay as typed. */
    public static String toTags(String template, Collection<String> names) {
        return PLACEHOLDER.matcher(template).replaceAll(match ->
                names.contains(match.group(1)) ? "<" + match.group(1) + ">" : "{" + match.group(1) + "}");
    }
}
