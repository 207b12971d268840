/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.entity;

import java.net.InetSocketAddress;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends org.bukkit.entity.HumanEntity, org.bukkit.OfflinePlayer, org.bukkit.command.CommandSender, org.bukkit.plugin.messaging.PluginMessageRecipient {
    boolean canSee(Player p0);
    InetSocketAddress getAddress();
    boolean getAllowFlight();
    String getDisplayName();
    float getExp();
    int getLevel();
    String getName();
    com.destroystokyo.paper.profile.PlayerProfile getPlayerProfile();
    Scoreboard getScoreboard();
    void hidePlayer(Plugin p0, Player p1);
    boolean isFlying();
    boolean isOnGround();
    boolean isSneaking();
    void kickPlayer(String p0);
    void resetTitle();
    void saveData();
    void sendTitle(String p0, String p1, int p2, int p3, int p4);
    void setAllowFlight(boolean p0);
    void setCompassTarget(Location p0);
    void setExp(float p0);
    void setFlying(boolean p0);
    void setLevel(int p0);
    void setScoreboard(Scoreboard p0);
    void showPlayer(Plugin p0, Player p1);
    void spawnParticle(Particle p0, double p1, double p2, double p3, int p4, double p5, double p6, double p7, double p8);
    Player.Spigot spigot();

    public static class Spigot {
        public void sendMessage(BaseComponent... p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
        public void sendMessage(ChatMessageType p0, BaseComponent... p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    }
}
