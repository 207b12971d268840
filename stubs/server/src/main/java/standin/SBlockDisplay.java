/* Stand-in for the Minecraft server: a block display. */
package standin;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class SBlockDisplay extends SDisplay implements org.bukkit.entity.BlockDisplay {
    private BlockData block = SBlockData.of(Material.AIR);

    public BlockData getBlock() {
        return block.clone();
    }

    @Override
    public void setBlock(BlockData block) {
        this.block = block.clone();
    }
}
