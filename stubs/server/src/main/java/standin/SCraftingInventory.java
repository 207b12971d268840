/* Stand-in for the Minecraft server: SCraftingInventory. */
package standin;

public class SCraftingInventory extends SInventory implements org.bukkit.inventory.CraftingInventory {
    @Override
    public org.bukkit.inventory.ItemStack[] getMatrix() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setMatrix(org.bukkit.inventory.ItemStack[] p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setResult(org.bukkit.inventory.ItemStack p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
