/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

public interface Objective {
    void displayName(Component p0);
    Score getScore(String p0);
    void numberFormat(NumberFormat p0);
    void setDisplayName(String p0);
    void setDisplaySlot(DisplaySlot p0);
}
