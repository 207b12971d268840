/* Stand-in for the Minecraft server: SPathfinder. */
package standin;

public class SPathfinder implements com.destroystokyo.paper.entity.Pathfinder {
    @Override
    public boolean moveTo(org.bukkit.Location p0, double p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
