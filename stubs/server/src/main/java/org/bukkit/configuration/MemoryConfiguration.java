/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.configuration;

public class MemoryConfiguration extends org.bukkit.configuration.MemorySection implements org.bukkit.configuration.Configuration {
    public void setDefaults(Configuration p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
