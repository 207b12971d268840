/* Stand-in for the Minecraft server: the state of a block, taken when asked for; chest and sign states share the block's live tile data. */
package standin;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;

public class SBlockState implements org.bukkit.block.BlockState {
    final SBlock block;
    final SBlockData data;
    final STile tile;

    public SBlockState(SBlock block) {
        this(block, null);
    }

    SBlockState(SBlock block, STile tile) {
        this.block = block;
        this.data = (SBlockData) block.getBlockData();
        this.tile = tile;
    }

    @Override
    public Block getBlock() {
        return block;
    }

    public Material getType() {
        return data.getMaterial();
    }

    public SBlockData getBlockData() {
        return data.clone();
    }

    public Location getLocation() {
        return block.getLocation();
    }

    public World getWorld() {
        return block.getWorld();
    }

    public int getX() {
        return block.getX();
    }

    public int getY() {
        return block.getY();
    }

    public int getZ() {
        return block.getZ();
    }

    /** Tile data is live, so only a changed block type matters: refused unless forced, else put back. */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (block.getType() != data.getMaterial()) {
            if (!force) {
                return false;
            }
            block.setBlockData(data, applyPhysics);
            if (tile != null) {
                ((SWorld) block.getWorld()).putTile(tile);
            }
        }
        return true;
    }

    public boolean update(boolean force) {
        return update(force, true);
    }

    public boolean update() {
        return update(false, true);
    }

    /** The data container of a chest or sign (tile states). */
    public PersistentDataContainer getPersistentDataContainer() {
        return tile.data;
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        return block.getMetadata(key);
    }

    @Override
    public boolean hasMetadata(String key) {
        return block.hasMetadata(key);
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        block.setMetadata(key, value);
    }
}
