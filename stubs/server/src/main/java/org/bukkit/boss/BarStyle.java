/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.boss;

public enum BarStyle {
    SEGMENTED_10, SEGMENTED_12, SEGMENTED_20, SEGMENTED_6, SOLID;
}
