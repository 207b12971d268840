/* Stand-in for the Minecraft server: SChunk. */
package standin;

public class SChunk implements org.bukkit.Chunk {
    @Override
    public boolean addPluginChunkTicket(org.bukkit.plugin.Plugin p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.block.Block getBlock(int p0, int p1, int p2) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.World getWorld() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public int getX() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public int getZ() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean removePluginChunkTicket(org.bukkit.plugin.Plugin p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
