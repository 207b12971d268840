/* Stand-in for the Minecraft server: SInventory. */
package standin;

public class SInventory implements org.bukkit.inventory.Inventory {
    @Override
    public java.util.HashMap<Integer, org.bukkit.inventory.ItemStack> addItem(org.bukkit.inventory.ItemStack... p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.inventory.ItemStack[] getContents() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.inventory.InventoryHolder getHolder() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.inventory.InventoryHolder getHolder(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.inventory.ItemStack getItem(int p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.Location getLocation() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public int getSize() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.inventory.ItemStack[] getStorageContents() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.event.inventory.InventoryType getType() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public java.util.List<org.bukkit.entity.HumanEntity> getViewers() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean isEmpty() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setItem(int p0, org.bukkit.inventory.ItemStack p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setStorageContents(org.bukkit.inventory.ItemStack[] p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
