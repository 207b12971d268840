/* Stand-in for the Minecraft server: block data (material, facing, waterlogged), written and read as "minecraft:chest[facing=north,...]". */
package standin;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

/**
 * Plain block data. {@link #of(Material)} gives chest data for chests, waterloggable data for the
 * blocks that hold water (barriers, signs, slabs, stairs, fences, panes, ...), plain data otherwise.
 */
public class SBlockData implements org.bukkit.block.data.BlockData, Cloneable {
    private final Material material;
    BlockFace facing;
    boolean waterlogged;

    public SBlockData(Material material) {
        this.material = material;
    }

    /** Material.createBlockData(). */
    public static SBlockData of(Material material) {
        // Only chests and water-holding blocks get their own data class here; Bukkit gives each
        // block its matching BlockData type, such as Stairs or Slab.
        if (material == Material.CHEST || material == Material.TRAPPED_CHEST) {
            return new SChestData(material);
        }
        String n = material.name();
        if (material == Material.BARRIER || material == Material.LIGHT || n.endsWith("_SIGN") || n.endsWith("_SLAB")
                || n.endsWith("_STAIRS") || n.endsWith("_FENCE") || n.endsWith("_WALL") || n.endsWith("_PANE")
                || n.endsWith("_TRAPDOOR") || n.endsWith("CAMPFIRE") || n.endsWith("LANTERN")
                || material == Material.POINTED_DRIPSTONE || material == Material.ENDER_CHEST) {
            return new Wet(material);
        }
        return new SBlockData(material);
    }

    /** Data of blocks that can hold water. */
    public static class Wet extends SBlockData implements org.bukkit.block.data.Waterlogged {
        public Wet(Material material) {
            super(material);
        }
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    public boolean isWaterlogged() {
        return waterlogged;
    }

    public void setWaterlogged(boolean waterlogged) {
        this.waterlogged = waterlogged;
    }

    public BlockFace getFacing() {
        return facing;
    }

    public void setFacing(BlockFace facing) {
        this.facing = facing;
    }

    @Override
    public SBlockData clone() {
        try {
            return (SBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Writes only facing, subclass properties and waterlogged; Bukkit writes every state property
     * of the block, such as a stair's half and shape.
     */
    @Override
    public String getAsString() {
        StringBuilder b = new StringBuilder();
        if (facing != null) {
            b.append(",facing=").append(facing.name().toLowerCase(Locale.ROOT));
        }
        properties(b);
        if (this instanceof org.bukkit.block.data.Waterlogged) {
            b.append(",waterlogged=").append(waterlogged);
        }
        String key = "minecraft:" + material.name().toLowerCase(Locale.ROOT);
        return b.length() == 0 ? key : key + "[" + b.substring(1) + "]";
    }

    /** More properties of a subclass, each as ",name=value". */
    void properties(StringBuilder b) {
    }

    void property(String name, String value) {
        if (name.equals("facing")) {
            facing = BlockFace.valueOf(value.toUpperCase(Locale.ROOT));
        } else if (name.equals("waterlogged")) {
            waterlogged = Boolean.parseBoolean(value);
        }
    }

    /** Reads {@link #getAsString()} back; null for an unknown material. */
    public static SBlockData parse(String text) {
        int open = text.indexOf('[');
        String key = open < 0 ? text : text.substring(0, open);
        Material material = Material.matchMaterial(key.substring(key.indexOf(':') + 1));
        if (material == null) {
            return null;
        }
        SBlockData d = of(material);
        if (open >= 0) {
            for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
                String[] kv = pair.split("=", 2);
                d.property(kv[0], kv[1]);
            }
        }
        return d;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SBlockData d && d.getAsString().equals(getAsString());
    }

    @Override
    public int hashCode() {
        return getAsString().hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
