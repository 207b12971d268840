/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the calls of the plugin's libraries. */
package org.bukkit;

/** Server internals that libraries ask for; the stand-in answers the data version only. */
public interface UnsafeValues {
    int getDataVersion();
}
