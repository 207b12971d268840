/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

public interface ItemMeta extends org.bukkit.persistence.PersistentDataHolder, java.lang.Cloneable {
    boolean addEnchant(Enchantment p0, int p1, boolean p2);
    void addItemFlags(ItemFlag... p0);
    Component displayName();
    void displayName(Component p0);
    String getDisplayName();
    Map<Enchantment, Integer> getEnchants();
    List<String> getLore();
    boolean hasDisplayName();
    boolean hasLore();
    List<Component> lore();
    void lore(List<? extends Component> p0);
    void setDisplayName(String p0);
    void setEnchantmentGlintOverride(Boolean p0);
    void setHideTooltip(boolean p0);
    void setLore(List<String> p0);
}
