/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.inventory;

public enum DragType {
    SINGLE, EVEN;
}
