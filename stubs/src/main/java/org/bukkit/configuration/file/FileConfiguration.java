// Stand-in for Bukkit's API (no registry serves it here): a whole configuration file.
package org.bukkit.configuration.file;

import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    protected FileConfiguration(Map<String, Object> values) {
        super(values, null);
    }

    /** Values that reads without a default of their own fall back to. */
    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }
}
