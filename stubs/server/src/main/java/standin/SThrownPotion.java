/* Stand-in for the Minecraft server: a thrown splash potion; its effects are those of its potion item. */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;

public class SThrownPotion extends SProjectile implements org.bukkit.entity.ThrownPotion {
    private ItemStack item;

    public ItemStack getItem() {
        return item == null ? null : item.clone();
    }

    public void setItem(ItemStack item) {
        this.item = item == null ? null : item.clone();
    }

    @Override
    public Collection<PotionEffect> getEffects() {
        List<PotionEffect> list = new ArrayList<>();
        if (item != null && item.getItemMeta() instanceof PotionMeta meta && meta.getBasePotionType() != null) {
            list.addAll(meta.getBasePotionType().getPotionEffects());
        }
        return list;
    }
}
