/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import standin.StandInServer;

/** Every static call goes to the one running stand-in server. */
public final class Bukkit {
    private Bukkit() {
    }

    private static StandInServer server() {
        return StandInServer.get();
    }

    /** The data version of the stand-in's Minecraft version (1.21.4). */
    public static UnsafeValues getUnsafe() {
        return () -> 4189;
    }

    public static Server getServer() {
        return server();
    }

    public static org.bukkit.boss.BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return new standin.SBossBar(title, color, style, flags);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new standin.SInventory(owner, InventoryType.CHEST, size, title);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new standin.SInventory(owner, InventoryType.CHEST, size, title);
    }

    public static Inventory createInventory(InventoryHolder owner, InventoryType type) {
        return new standin.SInventory(owner, type, type.getDefaultSize(), type.getDefaultTitle());
    }

    public static org.bukkit.profile.PlayerProfile createPlayerProfile(UUID uniqueId, String name) {
        return new standin.SPlayerProfile(uniqueId, name);
    }

    /**
     * Runs a command line for the sender. The stand-in prints each line a plugin dispatches, and an
     * unknown command (such as a vanilla one, which the stand-in lacks) is told to the sender.
     */
    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        standin.Out.print("[stand-in] " + sender.getName() + " runs: " + commandLine);
        if (server().commands().dispatch(sender, commandLine)) {
            return true;
        }
        sender.sendMessage(standin.Commands.unknown());
        return false;
    }

    public static PluginCommand getPluginCommand(String name) {
        return server().commands().pluginCommand(name);
    }

    public static String getName() {
        return server().isPaper() ? "Paper" : "CraftBukkit";
    }

    public static String getVersion() {
        return server().isPaper() ? "1.21.4-stand-in (MC: 1.21.4)" : "stand-in-Spigot (MC: 1.21.4)";
    }

    public static String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    public static Logger getLogger() {
        return server().logger();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server().console();
    }

    public static String getIp() {
        return server().property("server-ip", "");
    }

    public static int getPort() {
        return Integer.parseInt(server().property("server-port", "25565").trim());
    }

    public static int getMaxPlayers() {
        return Integer.parseInt(server().property("max-players", "20").trim());
    }

    public static boolean getOnlineMode() {
        return Boolean.parseBoolean(server().property("online-mode", "true").trim());
    }

    public static String getMotd() {
        return server().property("motd", "A Minecraft Server");
    }

    public static Messenger getMessenger() {
        return server().messenger();
    }

    public static PluginManager getPluginManager() {
        return server().pluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server().scheduler();
    }

    public static ScoreboardManager getScoreboardManager() {
        return standin.SScoreboardManager.get();
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : new standin.SOfflinePlayer(id, server().knownName(id));
    }

    /**
     * When the player is offline, this stub makes no profile lookup by name: the id comes locally
     * from StandInServer.uuidOf(name). A real online-mode server may instead fetch the id from the
     * account service, so the id of an unknown name can differ from a real server's.
     */
    public static OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        return online != null ? online : new standin.SOfflinePlayer(StandInServer.uuidOf(name), name);
    }

    public static OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        UUID id = StandInServer.uuidOf(name);
        String known = server().knownName(id);
        return known == null ? null : new standin.SOfflinePlayer(id, known);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server().players();
    }

    public static Player getPlayer(UUID id) {
        return server().player(id);
    }

    public static Player getPlayerExact(String name) {
        return server().player(name);
    }

    /** The online player whose name is the given one or, failing that, the one whose name starts with it. */
    public static Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ENGLISH);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player p : getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ENGLISH).startsWith(lower) && p.getName().length() - lower.length() < delta) {
                found = p;
                delta = p.getName().length() - lower.length();
            }
        }
        return found;
    }

    /**
     * clazz is ignored here and any registry string is passed through to STag, whereas a real
     * server checks the registry and class together and rejects a pair that does not match.
     */
    @SuppressWarnings("unchecked")
    public static <T extends org.bukkit.Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz) {
        return (Tag<T>) standin.STag.get(registry, tag);
    }

    public static World getWorld(String name) {
        return server().world(name);
    }

    public static World getWorld(UUID uid) {
        return server().world(uid);
    }

    public static File getWorldContainer() {
        return server().folder();
    }

    public static List<World> getWorlds() {
        return new ArrayList<>(server().worlds());
    }

    public static World createWorld(WorldCreator creator) {
        return standin.SWorld.create(creator);
    }

    public static boolean unloadWorld(World world, boolean save) {
        return world instanceof standin.SWorld w && w.unload(save);
    }

    public static boolean unloadWorld(String name, boolean save) {
        return unloadWorld(getWorld(name), save);
    }

    public static boolean isPrimaryThread() {
        return server().isPrimaryThread();
    }

    /**
     * Sends to every online player and to the console with no permission check, whereas Bukkit
     * delivers only to holders of the users' broadcast permission; the count here covers players
     * only, so the console is never included.
     */
    public static int broadcastMessage(String message) {
        int count = 0;
        for (Player p : getOnlinePlayers()) {
            p.sendMessage(message);
            count++;
        }
        getConsoleSender().sendMessage(message);
        return count;
    }

    public static Server.Spigot spigot() {
        return server().spigot();
    }
}
