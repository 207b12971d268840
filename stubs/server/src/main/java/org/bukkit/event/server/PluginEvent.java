/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

public abstract class PluginEvent extends org.bukkit.event.Event {
    public Plugin getPlugin() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
