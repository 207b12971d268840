/* Stand-in for the Minecraft server: a falling block (it falls only where the plugin moves it). */
package standin;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class SFallingBlock extends SEntity implements org.bukkit.entity.FallingBlock {
    /**
     * A real falling block always carries a block; this one starts as air until setBlockData is
     * called.
     */
    private BlockData data = SBlockData.of(Material.AIR);
    private boolean cancelDrop;
    private boolean dropItem = true;
    private boolean hurtEntities;

    public BlockData getBlockData() {
        return data.clone();
    }

    public void setBlockData(BlockData data) {
        this.data = data.clone();
    }

    public boolean getCancelDrop() {
        return cancelDrop;
    }

    @Override
    public void setCancelDrop(boolean value) {
        cancelDrop = value;
    }

    public boolean getDropItem() {
        return dropItem;
    }

    @Override
    public void setDropItem(boolean value) {
        dropItem = value;
    }

    public boolean canHurtEntities() {
        return hurtEntities;
    }

    @Override
    public void setHurtEntities(boolean value) {
        hurtEntities = value;
    }
}
