/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

import net.kyori.adventure.text.Component;

public interface Nameable {
    Component customName();
    void customName(Component customName);
    String getCustomName();
    void setCustomName(String name);
}
