/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;

public interface SignSide {
    Component line(int index);
    void line(int index, Component line);
    String getLine(int index);
    void setLine(int index, String line);
}
