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
    boolean addPluginChunkTicket(int p0, int p1, Plugin p2);
    Item dropItemNaturally(Location p0, ItemStack p1);
    Block getBlockAt(int p0, int p1, int p2);
    Chunk getChunkAt(int p0, int p1);
    CompletableFuture<Chunk> getChunkAtAsync(int p0, int p1);
    CompletableFuture<Chunk> getChunkAtAsync(int p0, int p1, boolean p2);
    List<Entity> getEntities();
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> p0);
    long getFullTime();
    Block getHighestBlockAt(int p0, int p1, HeightMap p2);
    List<Player> getPlayers();
    Location getSpawnLocation();
    long getTime();
    WorldBorder getWorldBorder();
    File getWorldFolder();
    boolean isAutoSave();
    boolean isChunkGenerated(int p0, int p1);
    boolean isChunkLoaded(int p0, int p1);
    void playSound(Location p0, String p1, float p2, float p3);
    boolean removePluginChunkTicket(int p0, int p1, Plugin p2);
    void save();
    void setAutoSave(boolean p0);
    <T> boolean setGameRule(GameRule<T> p0, T p1);
    boolean setSpawnLocation(int p0, int p1, int p2);
    void setStorm(boolean p0);
    void setThundering(boolean p0);
    void setTime(long p0);
    void setWeatherDuration(int p0);
    FallingBlock spawnFallingBlock(Location p0, BlockData p1);
    void spawnParticle(Particle p0, double p1, double p2, double p3, int p4, double p5, double p6, double p7, double p8);
    void spawnParticle(Particle p0, Location p1, int p2, double p3, double p4, double p5, double p6);
    <T> void spawnParticle(Particle p0, double p1, double p2, double p3, int p4, double p5, double p6, double p7, double p8, T p9, boolean p10);
    <T> void spawnParticle(Particle p0, Location p1, int p2, double p3, double p4, double p5, double p6, T p7);
    LightningStrike strikeLightningEffect(Location p0);
}
