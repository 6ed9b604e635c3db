// Stand-in for Bukkit's API (no registry serves it here): a loaded plug-in.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {

    String getName();

    Logger getLogger();
}
