/* Stand-in for the Minecraft server: a firework rocket; it goes off only when detonated (one printed line). */
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;

public class SFirework extends SProjectile implements org.bukkit.entity.Firework {
    private FireworkMeta meta;

    @Override
    public FireworkMeta getFireworkMeta() {
        if (meta == null) {
            meta = (FireworkMeta) new ItemStack(Material.FIREWORK_ROCKET).getItemMeta();
        }
        return meta;
    }

    @Override
    public void setFireworkMeta(FireworkMeta meta) {
        this.meta = meta;
    }

    @Override
    public void detonate() {
        if (isValid()) {
            Out.to(world.getName(), null, "firework at " + SWorld.xyz(location.getX(), location.getY(), location.getZ()));
            remove();
        }
    }
}
