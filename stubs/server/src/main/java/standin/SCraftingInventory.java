/* Stand-in for the Minecraft server: a crafting grid (the player's own 2x2 or a crafting table). */
package standin;

import java.util.Arrays;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slot 0 is the result, slots 1.. the matrix (5 slots for CRAFTING, 10 for WORKBENCH). No recipes. */
public class SCraftingInventory extends SInventory implements CraftingInventory {
    public SCraftingInventory(InventoryHolder holder, InventoryType type) {
        super(holder, type, type == InventoryType.WORKBENCH ? 10 : 5, "Crafting");
    }

    @Override
    public ItemStack[] getMatrix() {
        return Arrays.copyOfRange(slots, 1, slots.length);
    }

    @Override
    public void setMatrix(ItemStack[] contents) {
        for (int i = 1; i < slots.length; i++) {
            setItem(i, contents != null && i - 1 < contents.length ? contents[i - 1] : null);
        }
    }

    @Override
    public ItemStack getResult() {
        return slots[0];
    }

    @Override
    public void setResult(ItemStack newResult) {
        setItem(0, newResult);
    }
}
