// Stand-in for Bukkit's API (no registry serves it here): a plug-in's main class, with its data folder,
// logger, bundled resources and config.yml.
package org.bukkit.plugin.java;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the server that loads the plug-in, before it is enabled. */
    public final void init(Server server, PluginMeta meta) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = new File(server.getPluginsFolder(), meta.getName());
        this.logger = server.logger(meta.getName());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final String getName() {
        return meta.getName();
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    public final PluginMeta getPluginMeta() {
        return meta;
    }

    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    /** A file bundled with the plug-in, or null. */
    public final InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    /** Copies a bundled file into the data folder; an existing one is kept unless replace is set. */
    public void saveResource(String name, boolean replace) {
        File target = new File(dataFolder, name);
        if (target.exists() && !replace) {
            return;
        }
        try (InputStream in = getResource(name)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
            }
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + target, ex);
        }
    }

    public void saveDefaultConfig() {
        saveResource("config.yml", false);
    }

    /** Reads config.yml from the data folder, with the bundled one as its defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream bundled = getResource("config.yml")) {
            if (bundled != null) {
                config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(bundled, StandardCharsets.UTF_8)));
            }
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Could not read the bundled config.yml", ex);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void registerCommand(String label, String description, Collection<String> aliases, BasicCommand command) {
        server.registerCommand(this, label, aliases, command);
    }
}
