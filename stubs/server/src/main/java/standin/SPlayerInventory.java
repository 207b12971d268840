/* Stand-in for the Minecraft server: SPlayerInventory. */
package standin;

public class SPlayerInventory extends SInventory implements org.bukkit.inventory.PlayerInventory {
    @Override
    public org.bukkit.inventory.ItemStack[] getArmorContents() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.inventory.ItemStack getItemInMainHand() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.inventory.ItemStack getItemInOffHand() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setArmorContents(org.bukkit.inventory.ItemStack[] p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setHeldItemSlot(int p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setItemInOffHand(org.bukkit.inventory.ItemStack p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
