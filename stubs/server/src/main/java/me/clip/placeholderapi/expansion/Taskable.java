/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package me.clip.placeholderapi.expansion;

public interface Taskable {
    void start();

    void stop();
}
