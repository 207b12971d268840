/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.scoreboard;

import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import org.bukkit.ChatColor;

/**
 * Entries are strings only here; Bukkit's Team also has addPlayer, removePlayer and hasPlayer
 * taking an OfflinePlayer.
 */
public interface Team {
    void addEntry(String entry);
    boolean allowFriendlyFire();
    boolean canSeeFriendlyInvisibles();
    TextColor color();
    void color(NamedTextColor color);
    Component displayName();
    void displayName(Component displayName);
    ChatColor getColor();
    String getDisplayName();
    Set<String> getEntries();
    String getName();
    Team.OptionStatus getOption(Team.Option option);
    String getPrefix();
    Scoreboard getScoreboard();
    int getSize();
    String getSuffix();
    boolean hasColor();
    boolean hasEntry(String entry);
    Component prefix();
    void prefix(Component prefix);
    boolean removeEntry(String entry);
    void setAllowFriendlyFire(boolean enabled);
    void setCanSeeFriendlyInvisibles(boolean enabled);
    void setColor(ChatColor color);
    void setDisplayName(String displayName);
    void setOption(Team.Option option, Team.OptionStatus status);
    void setPrefix(String prefix);
    void setSuffix(String suffix);
    Component suffix();
    void suffix(Component suffix);
    void unregister();

    public enum Option {
        NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE;
    }

    public enum OptionStatus {
        ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM;
    }
}
