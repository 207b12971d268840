/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.scoreboard;

import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import org.bukkit.ChatColor;

public interface Team {
    void addEntry(String p0);
    boolean allowFriendlyFire();
    boolean canSeeFriendlyInvisibles();
    TextColor color();
    void color(NamedTextColor p0);
    Component displayName();
    void displayName(Component p0);
    ChatColor getColor();
    String getDisplayName();
    Set<String> getEntries();
    String getName();
    Team.OptionStatus getOption(Team.Option p0);
    String getPrefix();
    Scoreboard getScoreboard();
    int getSize();
    String getSuffix();
    boolean hasColor();
    boolean hasEntry(String p0);
    Component prefix();
    void prefix(Component p0);
    boolean removeEntry(String p0);
    void setAllowFriendlyFire(boolean p0);
    void setCanSeeFriendlyInvisibles(boolean p0);
    void setColor(ChatColor p0);
    void setDisplayName(String p0);
    void setOption(Team.Option p0, Team.OptionStatus p1);
    void setPrefix(String p0);
    void setSuffix(String p0);
    Component suffix();
    void suffix(Component p0);
    void unregister();

    public enum Option {
        COLLISION_RULE;
    }

    public enum OptionStatus {
        ALWAYS;
    }
}
