/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.scoreboard;

import java.util.Set;
import net.kyori.adventure.text.Component;

public interface Scoreboard {
    Team getEntryTeam(String entry);
    Team getTeam(String name);
    Set<Team> getTeams();
    Objective getObjective(String name);
    Objective getObjective(DisplaySlot slot);
    Set<Objective> getObjectives();
    Set<String> getEntries();
    void clearSlot(DisplaySlot slot);
    Objective registerNewObjective(String name, Criteria criteria, String displayName);
    Objective registerNewObjective(String name, Criteria criteria, Component displayName);
    Team registerNewTeam(String name);
    void resetScores(String entry);
}
