/* Stand-in for the Minecraft server: SArrow. */
package standin;

public class SArrow extends SProjectile implements org.bukkit.entity.AbstractArrow {
    @Override
    public boolean isInBlock() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
