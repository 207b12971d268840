/* Stand-in for the Minecraft server: a block of a world, a view of one position (equal by world and position). */
package standin;

import java.util.List;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.util.BoundingBox;

public class SBlock implements org.bukkit.block.Block {
    private final SWorld world;
    private final int x;
    private final int y;
    private final int z;

    public SBlock(SWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public BlockData getBlockData() {
        return world.dataAt(x, y, z).clone();
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        // applyPhysics is ignored, so no neighbour updates happen here, whereas Bukkit applies
        // physics when it is true.
        world.setData(x, y, z, (SBlockData) data);
    }

    @Override
    public Material getType() {
        return world.typeAt(x, y, z);
    }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        // applyPhysics is ignored here too.
        world.setData(x, y, z, SBlockData.of(type));
    }

    public void setType(Material type) {
        setType(type, true);
    }

    /** A full cube for solid blocks, an empty box at the bottom face otherwise. */
    @Override
    public BoundingBox getBoundingBox() {
        return getType().isSolid() ? new BoundingBox(x, y, z, x + 1, y + 1, z + 1) : new BoundingBox(x, y, z, x, y, z);
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public SBlock getRelative(BlockFace face) {
        return switch (face.name()) {
            case "NORTH" -> new SBlock(world, x, y, z - 1);
            case "SOUTH" -> new SBlock(world, x, y, z + 1);
            case "EAST" -> new SBlock(world, x + 1, y, z);
            case "WEST" -> new SBlock(world, x - 1, y, z);
            case "UP" -> new SBlock(world, x, y + 1, z);
            case "DOWN" -> new SBlock(world, x, y - 1, z);
            // Diagonal and other faces give this block here; Bukkit offsets by the face's modX,
            // modY and modZ, so NORTH_EAST moves one step on two axes.
            default -> this;
        };
    }

    /** A chest or sign state sharing the block's live tile data, else a plain state. */
    @Override
    public BlockState getState() {
        Material type = getType();
        STile tile = world.tile(x, y, z);
        if (tile != null && STile.isChest(type)) {
            return new SChest(this, tile);
        }
        if (tile != null) {
            return new SSign(this, tile);
        }
        return new SBlockState(this);
    }

    @Override
    public BlockState getState(boolean useSnapshot) {
        return getState();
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
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    public boolean isEmpty() {
        return getType().isAir();
    }

    @Override
    public boolean isLiquid() {
        Material type = getType();
        return type == Material.WATER || type == Material.LAVA;
    }

    @Override
    public boolean isPassable() {
        return !getType().isSolid();
    }

    /** Breaks the block: its item and a chest's contents drop at its centre, then it is air. */
    public boolean breakNaturally() {
        Material type = getType();
        if (type.isAir()) {
            return false;
        }
        Location at = getLocation().add(0.5, 0.5, 0.5);
        STile tile = world.tile(x, y, z);
        if (tile != null && tile.inventory != null) {
            for (ItemStack item : tile.inventory.getContents()) {
                if (item != null && !item.getType().isAir()) {
                    world.dropItemNaturally(at, item);
                }
            }
        }
        if (type.isItem()) {
            world.dropItemNaturally(at, new ItemStack(type));
        }
        setType(Material.AIR, true);
        return true;
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        return world.blockMetadata(x, y, z).get(key);
    }

    @Override
    public boolean hasMetadata(String key) {
        return world.blockMetadata(x, y, z).has(key);
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        world.blockMetadata(x, y, z).set(key, value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "SBlock{" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + "}";
    }
}
