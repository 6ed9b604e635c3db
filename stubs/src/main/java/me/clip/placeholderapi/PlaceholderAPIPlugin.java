// Stand-in for PlaceholderAPI (no registry serves it here): the plug-in by that name that the stand-in
// server loads, so that other plug-ins find it.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
}
