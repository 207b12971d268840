/* Stand-in for the Minecraft server: SLivingEntity. */
package standin;

public abstract class SLivingEntity extends SEntity implements org.bukkit.entity.LivingEntity {
    @Override
    public boolean addPotionEffect(org.bukkit.potion.PotionEffect p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void damage(double p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void damage(double p0, org.bukkit.entity.Entity p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public double getAbsorptionAmount() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public java.util.Collection<org.bukkit.potion.PotionEffect> getActivePotionEffects() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.attribute.AttributeInstance getAttribute(org.bukkit.attribute.Attribute p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.Location getEyeLocation() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public double getHealth() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.entity.Player getKiller() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.potion.PotionEffect getPotionEffect(org.bukkit.potion.PotionEffectType p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.block.Block getTargetBlockExact(int p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean hasAI() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean hasPotionEffect(org.bukkit.potion.PotionEffectType p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void removePotionEffect(org.bukkit.potion.PotionEffectType p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setAI(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setCanPickupItems(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setHealth(double p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setNoDamageTicks(int p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setRemoveWhenFarAway(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
