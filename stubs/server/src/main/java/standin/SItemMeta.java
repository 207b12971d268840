/* Stand-in for the Minecraft server: SItemMeta. */
package standin;

public class SItemMeta implements org.bukkit.inventory.meta.ItemMeta {
    @Override
    public boolean addEnchant(org.bukkit.enchantments.Enchantment p0, int p1, boolean p2) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void addItemFlags(org.bukkit.inventory.ItemFlag... p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public net.kyori.adventure.text.Component displayName() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void displayName(net.kyori.adventure.text.Component p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public String getDisplayName() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public java.util.Map<org.bukkit.enchantments.Enchantment, Integer> getEnchants() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public java.util.List<String> getLore() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.persistence.PersistentDataContainer getPersistentDataContainer() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean hasDisplayName() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean hasLore() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public java.util.List<net.kyori.adventure.text.Component> lore() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void lore(java.util.List<? extends net.kyori.adventure.text.Component> p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setDisplayName(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setHideTooltip(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setLore(java.util.List<String> p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
