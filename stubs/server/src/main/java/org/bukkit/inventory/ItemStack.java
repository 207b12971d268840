/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements java.lang.Cloneable {
    public ItemStack(Material p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public ItemStack(Material p0, int p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void addUnsafeEnchantment(Enchantment p0, int p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public ItemStack clone() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public int getAmount() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public ItemMeta getItemMeta() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Material getType() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public boolean hasItemMeta() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void setAmount(int p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public boolean setItemMeta(ItemMeta p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
