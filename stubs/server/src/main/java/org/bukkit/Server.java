/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

import java.io.File;
import org.bukkit.configuration.file.YamlConfiguration;

public interface Server {
    org.bukkit.plugin.PluginManager getPluginManager();
    org.bukkit.command.ConsoleCommandSender getConsoleSender();
    java.util.Collection<? extends org.bukkit.entity.Player> getOnlinePlayers();

    public static class Spigot {
        private final File folder;

        public Spigot(File folder) {
            this.folder = folder;
        }

        /** spigot.yml of the server folder. */
        public YamlConfiguration getConfig() {
            return YamlConfiguration.loadConfiguration(new File(folder, "spigot.yml"));
        }
    }
}
