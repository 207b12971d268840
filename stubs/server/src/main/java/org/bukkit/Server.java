/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

import org.bukkit.configuration.file.YamlConfiguration;

public interface Server {

    public static class Spigot {
        public YamlConfiguration getConfig() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    }
}
