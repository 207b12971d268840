/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    Logger getLogger();
    boolean isEnabled();
    void onDisable();
    void onEnable();
    void reloadConfig();
    void saveConfig();
}
