/* Stand-in for the Minecraft server: a chest block state; its inventory is the block's own, live. */
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.inventory.Inventory;

public class SChest extends SBlockState implements org.bukkit.block.Chest {
    public SChest(SBlock block, STile tile) {
        super(block, tile);
    }

    @Override
    public Inventory getBlockInventory() {
        return tile.inventory();
    }

    @Override
    public Inventory getInventory() {
        return tile.inventory();
    }

    /**
     * Gives the live inventory; Bukkit's snapshot inventory is a copy whose changes apply only on
     * update().
     */
    public Inventory getSnapshotInventory() {
        return tile.inventory();
    }

    @Override
    public Component customName() {
        return tile.customName;
    }

    @Override
    public void customName(Component name) {
        tile.customName = name;
    }

    @Override
    public String getCustomName() {
        return tile.customName == null ? null : LegacyComponentSerializer.legacySection().serialize(tile.customName);
    }

    @Override
    public void setCustomName(String name) {
        tile.customName = name == null ? null : LegacyComponentSerializer.legacySection().deserialize(name);
    }
}
