/* Stand-in for the Minecraft server: SChest. */
package standin;

public class SChest extends SBlockState implements org.bukkit.block.Chest {
    @Override
    public net.kyori.adventure.text.Component customName() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void customName(net.kyori.adventure.text.Component p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.inventory.Inventory getBlockInventory() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public String getCustomName() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.inventory.Inventory getInventory() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setCustomName(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
