/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.plugin;

public final class PluginDescriptionFile {
    public String getVersion() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
