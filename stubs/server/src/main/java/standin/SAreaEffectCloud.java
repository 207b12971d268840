/* Stand-in for the Minecraft server: SAreaEffectCloud. */
package standin;

public class SAreaEffectCloud extends SEntity implements org.bukkit.entity.AreaEffectCloud {
    @Override
    public org.bukkit.potion.PotionType getBasePotionType() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public java.util.List<org.bukkit.potion.PotionEffect> getCustomEffects() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.projectiles.ProjectileSource getSource() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
