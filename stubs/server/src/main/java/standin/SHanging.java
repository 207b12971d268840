/* Stand-in for the Minecraft server: an item frame on a block face, holding one item. */
package standin;

import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

public class SHanging extends SEntity implements org.bukkit.entity.ItemFrame {
    private ItemStack item;
    private BlockFace facing = BlockFace.NORTH;

    public ItemStack getItem() {
        return item == null ? null : item.clone();
    }

    public void setItem(ItemStack item) {
        this.item = item == null ? null : item.clone();
    }

    public BlockFace getFacing() {
        return facing;
    }

    public void setFacing(BlockFace facing) {
        this.facing = facing;
    }
}
