/* Stand-in for the Minecraft server: a projectile and who shot it (no flight). */
package standin;

import org.bukkit.projectiles.ProjectileSource;

public class SProjectile extends SEntity implements org.bukkit.entity.Projectile {
    private ProjectileSource shooter;

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }

    public void setShooter(ProjectileSource shooter) {
        this.shooter = shooter;
    }
}
