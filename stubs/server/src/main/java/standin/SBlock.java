/* Stand-in for the Minecraft server: SBlock. */
package standin;

public class SBlock implements org.bukkit.block.Block {
    @Override
    public org.bukkit.block.data.BlockData getBlockData() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.util.BoundingBox getBoundingBox() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.Location getLocation() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public java.util.List<org.bukkit.metadata.MetadataValue> getMetadata(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.block.Block getRelative(org.bukkit.block.BlockFace p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.block.BlockState getState() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.block.BlockState getState(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.Material getType() {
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
    public int getY() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public int getZ() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean hasMetadata(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean isLiquid() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean isPassable() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setBlockData(org.bukkit.block.data.BlockData p0, boolean p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setMetadata(String p0, org.bukkit.metadata.MetadataValue p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setType(org.bukkit.Material p0, boolean p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
