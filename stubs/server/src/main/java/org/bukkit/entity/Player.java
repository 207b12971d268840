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
    boolean canSee(Player player);
    InetSocketAddress getAddress();
    boolean getAllowFlight();
    String getDisplayName();
    float getExp();
    int getLevel();
    String getName();
    com.destroystokyo.paper.profile.PlayerProfile getPlayerProfile();
    Scoreboard getScoreboard();
    void hidePlayer(Plugin plugin, Player player);
    boolean isFlying();
    boolean isOnGround();
    boolean isSneaking();
    void kickPlayer(String message);
    void resetTitle();
    void saveData();
    void playSound(Location location, String sound, float volume, float pitch);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void setAllowFlight(boolean value);
    void setCompassTarget(Location location);
    void setExp(float value);
    void setFlying(boolean value);
    void setLevel(int value);
    void setScoreboard(Scoreboard scoreboard);
    void showPlayer(Plugin plugin, Player player);
    void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra);
    Player.Spigot spigot();

    public static class Spigot {
        public void sendMessage(BaseComponent... components) { throw new UnsupportedOperationException("Not supported yet."); }
        public void sendMessage(ChatMessageType position, BaseComponent... components) { throw new UnsupportedOperationException("Not supported yet."); }
    }
}
