/* Stand-in for the Minecraft server: SEquipment. */
package standin;

public class SEquipment implements org.bukkit.inventory.EntityEquipment {
    @Override
    public org.bukkit.inventory.ItemStack getBoots() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.inventory.ItemStack getChestplate() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.inventory.ItemStack getHelmet() {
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
    public org.bukkit.inventory.ItemStack getLeggings() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setBoots(org.bukkit.inventory.ItemStack p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setBootsDropChance(float p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setChestplate(org.bukkit.inventory.ItemStack p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setChestplateDropChance(float p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setHelmet(org.bukkit.inventory.ItemStack p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setHelmetDropChance(float p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setItemInMainHand(org.bukkit.inventory.ItemStack p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setItemInMainHandDropChance(float p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setItemInOffHand(org.bukkit.inventory.ItemStack p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setLeggings(org.bukkit.inventory.ItemStack p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setLeggingsDropChance(float p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
