// Stand-in for Bukkit's API (no registry serves it here): a section of a YAML file, read by dotted paths.
// A read without a default of its own falls back to the defaults; a read with one, isSet and getKeys
// look at the file alone.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    private final Map<String, Object> values;
    protected ConfigurationSection defaults;

    protected ConfigurationSection(Map<String, Object> values, ConfigurationSection defaults) {
        this.values = values;
        this.defaults = defaults;
    }

    /** The value that this file holds at a dotted path, or null. */
    private Object own(String path) {
        Object node = values;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(key);
        }
        return node;
    }

    public Object get(String path) {
        Object value = own(path);
        return value != null || defaults == null ? value : defaults.get(path);
    }

    public Object get(String path, Object fallback) {
        Object value = own(path);
        return value != null ? value : fallback;
    }

    public boolean isSet(String path) {
        return own(path) != null;
    }

    /** A string, number or boolean as text; anything else gives the fallback. */
    private static String text(Object value, String fallback) {
        return value instanceof String || value instanceof Number || value instanceof Boolean
                ? value.toString() : fallback;
    }

    public String getString(String path) {
        return text(get(path), null);
    }

    public String getString(String path, String fallback) {
        return text(get(path, fallback), fallback);
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean value && value;
    }

    public boolean getBoolean(String path, boolean fallback) {
        return get(path, fallback) instanceof Boolean value ? value : fallback;
    }

    public int getInt(String path, int fallback) {
        return get(path, fallback) instanceof Number value ? value.intValue() : fallback;
    }

    public double getDouble(String path, double fallback) {
        return get(path, fallback) instanceof Number value ? value.doubleValue() : fallback;
    }

    private List<?> list(String path) {
        return get(path) instanceof List<?> list ? list : List.of();
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        for (Object item : list(path)) {
            if (text(item, null) != null) {
                result.add(item.toString());
            }
        }
        return result;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        for (Object item : list(path)) {
            if (item instanceof Number number) {
                result.add(number.intValue());
            } else if (item instanceof String string) {
                try {
                    result.add(Integer.valueOf(string.trim()));
                } catch (NumberFormatException ignored) {
                    // not a number: skipped, as Bukkit does
                }
            }
        }
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        for (Object item : list(path)) {
            if (item instanceof Map<?, ?> map) {
                result.add(map);
            }
        }
        return result;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof Map;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = own(path);
        ConfigurationSection fallback = defaults == null ? null : defaults.getConfigurationSection(path);
        if (value instanceof Map<?, ?> map) {
            return new ConfigurationSection((Map<String, Object>) map, fallback);
        }
        // Only in the defaults: an empty section of this file that reads through to them.
        return value == null && fallback != null ? new ConfigurationSection(Map.of(), fallback) : null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof Map) {
                getConfigurationSection(entry.getKey()).getKeys(true)
                        .forEach(child -> keys.add(entry.getKey() + "." + child));
            }
        }
        return keys;
    }
}
