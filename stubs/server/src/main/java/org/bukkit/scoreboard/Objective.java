/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

public interface Objective {
    String getName();
    Scoreboard getScoreboard();
    Component displayName();
    void displayName(Component displayName);
    String getDisplayName();
    void setDisplayName(String displayName);
    Score getScore(String entry);
    NumberFormat numberFormat();
    void numberFormat(NumberFormat format);
    DisplaySlot getDisplaySlot();
    void setDisplaySlot(DisplaySlot slot);
    void unregister();
}
