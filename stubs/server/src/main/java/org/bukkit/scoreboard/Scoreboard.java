/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.scoreboard;

import java.util.Set;
import net.kyori.adventure.text.Component;

public interface Scoreboard {
    Team getEntryTeam(String p0);
    Team getTeam(String p0);
    Set<Team> getTeams();
    Objective registerNewObjective(String p0, Criteria p1, String p2);
    Objective registerNewObjective(String p0, Criteria p1, Component p2);
    Team registerNewTeam(String p0);
    void resetScores(String p0);
}
