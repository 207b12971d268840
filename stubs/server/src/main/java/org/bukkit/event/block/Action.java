/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.block;

public enum Action {
    PHYSICAL, RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK;
}
