/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.boss;

public enum BarFlag {
    CREATE_FOG, DARKEN_SKY, PLAY_BOSS_MUSIC;
}
