/* Stand-in for the Minecraft server: a lingering potion cloud (its effects and source are stored). */
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;
import org.bukkit.projectiles.ProjectileSource;

public class SAreaEffectCloud extends SEntity implements org.bukkit.entity.AreaEffectCloud {
    private PotionType basePotionType;
    private final List<PotionEffect> customEffects = new ArrayList<>();
    private ProjectileSource source;

    @Override
    public PotionType getBasePotionType() {
        return basePotionType;
    }

    public void setBasePotionType(PotionType type) {
        basePotionType = type;
    }

    @Override
    public List<PotionEffect> getCustomEffects() {
        return new ArrayList<>(customEffects);
    }

    /**
     * Ignores overwrite and always replaces; Bukkit keeps a same-type effect and returns false
     * when overwrite is false.
     */
    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        customEffects.removeIf(e -> e.getType() == effect.getType());
        return customEffects.add(effect);
    }

    @Override
    public ProjectileSource getSource() {
        return source;
    }

    public void setSource(ProjectileSource source) {
        this.source = source;
    }
}
