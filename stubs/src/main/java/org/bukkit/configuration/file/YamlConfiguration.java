// Stand-in for Bukkit's API (no registry serves it here): a configuration file read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    private YamlConfiguration(Map<String, Object> values) {
        super(values);
    }

    /** A missing file reads as empty; an unreadable one is logged and reads as empty. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.exists()) {
            return new YamlConfiguration(Map.of());
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException ex) {
            Bukkit.getLogger().severe("Cannot load " + file + ": " + ex.getMessage());
            return new YamlConfiguration(Map.of());
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        try {
            return new YamlConfiguration(sections(new Yaml().load(reader)));
        } catch (YAMLException ex) {
            Bukkit.getLogger().severe("Cannot load configuration: " + ex.getMessage());
            return new YamlConfiguration(Map.of());
        }
    }

    /** Nested maps get text keys, so dotted paths can walk them. */
    private static Map<String, Object> sections(Object node) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (node instanceof Map<?, ?> map) {
            map.forEach((key, value) -> result.put(String.valueOf(key), value instanceof Map ? sections(value) : value));
        }
        return result;
    }
}
