/* Stand-in for the Minecraft server: SFirework. */
package standin;

public class SFirework extends SProjectile implements org.bukkit.entity.Firework {
    @Override
    public void detonate() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.inventory.meta.FireworkMeta getFireworkMeta() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setFireworkMeta(org.bukkit.inventory.meta.FireworkMeta p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
