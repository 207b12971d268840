/* Stand-in for the Minecraft server: a 16x16 column of a world, with the plugin tickets that hold it. */
package standin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.plugin.Plugin;

public class SChunk implements org.bukkit.Chunk {
    private final SWorld world;
    private final int x;
    private final int z;
    private final Set<Plugin> tickets = ConcurrentHashMap.newKeySet();

    public SChunk(SWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public boolean addPluginChunkTicket(Plugin plugin) {
        return tickets.add(plugin);
    }

    @Override
    public boolean removePluginChunkTicket(Plugin plugin) {
        return tickets.remove(plugin);
    }

    public Set<Plugin> getPluginChunkTickets() {
        return Set.copyOf(tickets);
    }

    /** A block by its position inside the chunk (0-15). */
    @Override
    public Block getBlock(int x, int y, int z) {
        return world.getBlockAt((this.x << 4) + (x & 15), y, (this.z << 4) + (z & 15));
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    public boolean isLoaded() {
        return world.isLoaded();
    }
}
