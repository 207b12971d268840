/* Stand-in for the Minecraft server: an arrow; it sticks in a block when placed in a solid one. */
package standin;

public class SArrow extends SProjectile implements org.bukkit.entity.AbstractArrow {
    @Override
    public boolean isInBlock() {
        return isValid() && world.typeAt(location.getBlockX(), location.getBlockY(), location.getBlockZ()).isSolid();
    }
}
