/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public class Bukkit {
    public static org.bukkit.boss.BossBar createBossBar(String p0, BarColor p1, BarStyle p2, BarFlag... p3) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static Inventory createInventory(InventoryHolder p0, int p1, String p2) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static Inventory createInventory(InventoryHolder p0, int p1, Component p2) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static org.bukkit.profile.PlayerProfile createPlayerProfile(UUID p0, String p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static boolean dispatchCommand(CommandSender p0, String p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static String getBukkitVersion() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static ConsoleCommandSender getConsoleSender() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static String getIp() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static int getMaxPlayers() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static Messenger getMessenger() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static String getName() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static OfflinePlayer getOfflinePlayer(UUID p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static OfflinePlayer getOfflinePlayerIfCached(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static boolean getOnlineMode() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static Collection<? extends Player> getOnlinePlayers() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static Player getPlayer(UUID p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static Player getPlayerExact(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static PluginManager getPluginManager() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static int getPort() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static BukkitScheduler getScheduler() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static ScoreboardManager getScoreboardManager() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static <T extends org.bukkit.Keyed> Tag<T> getTag(String p0, NamespacedKey p1, Class<T> p2) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static String getVersion() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static World getWorld(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static World getWorld(UUID p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static File getWorldContainer() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static List<World> getWorlds() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static boolean isPrimaryThread() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static Server.Spigot spigot() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static boolean unloadWorld(World p0, boolean p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
