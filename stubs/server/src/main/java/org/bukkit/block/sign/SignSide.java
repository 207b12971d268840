/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;

public interface SignSide {
    void line(int p0, Component p1);
    void setLine(int p0, String p1);
}
