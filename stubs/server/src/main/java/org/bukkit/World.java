/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public interface World extends org.bukkit.RegionAccessor, org.bukkit.generator.WorldInfo, org.bukkit.metadata.Metadatable, org.bukkit.persistence.PersistentDataHolder {
    boolean addPluginChunkTicket(int x, int z, Plugin plugin);
    Item dropItemNaturally(Location location, ItemStack item);
    Block getBlockAt(int x, int y, int z);
    Chunk getChunkAt(int x, int z);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen);
    List<Entity> getEntities();
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);
    long getFullTime();
    Block getHighestBlockAt(int x, int z, HeightMap heightMap);
    List<Player> getPlayers();
    Location getSpawnLocation();
    long getTime();
    WorldBorder getWorldBorder();
    File getWorldFolder();
    boolean isAutoSave();
    boolean isChunkGenerated(int x, int z);
    boolean isChunkLoaded(int x, int z);
    void playSound(Location location, String sound, float volume, float pitch);
    boolean removePluginChunkTicket(int x, int z, Plugin plugin);
    void save();
    void setAutoSave(boolean value);
    <T> boolean setGameRule(GameRule<T> rule, T newValue);
    boolean setSpawnLocation(int x, int y, int z);
    void setStorm(boolean hasStorm);
    void setThundering(boolean thundering);
    void setTime(long time);
    void setWeatherDuration(int duration);
    FallingBlock spawnFallingBlock(Location location, BlockData data);
    void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, T data, boolean force);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
    LightningStrike strikeLightningEffect(Location location);
}
