/* Stand-in for the Minecraft server: SBlockState. */
package standin;

public class SBlockState implements org.bukkit.block.TileState {
    @Override
    public org.bukkit.block.Block getBlock() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public java.util.List<org.bukkit.metadata.MetadataValue> getMetadata(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.persistence.PersistentDataContainer getPersistentDataContainer() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean hasMetadata(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setMetadata(String p0, org.bukkit.metadata.MetadataValue p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean update(boolean p0, boolean p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
