/* Stand-in for the Minecraft server: SProjectile. */
package standin;

public class SProjectile extends SEntity implements org.bukkit.entity.Projectile {
    @Override
    public org.bukkit.projectiles.ProjectileSource getShooter() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
