// Stand-in for Paper's API (no registry serves it here): what plugin.yml says of a plug-in.
package io.papermc.paper.plugin.configuration;

public record PluginMeta(String getName, String getVersion, String getMainClass) {
}
