/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.boss;

import java.util.List;
import org.bukkit.entity.Player;

public interface BossBar {
    void addFlag(BarFlag p0);
    void addPlayer(Player p0);
    List<Player> getPlayers();
    void removeAll();
    void removeFlag(BarFlag p0);
    void removePlayer(Player p0);
    void setColor(BarColor p0);
    void setProgress(double p0);
    void setStyle(BarStyle p0);
    void setTitle(String p0);
}
