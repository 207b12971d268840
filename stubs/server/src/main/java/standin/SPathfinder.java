/* Stand-in for the Minecraft server: a mob's pathfinder; with no AI a move is done at once. */
package standin;

import org.bukkit.Location;

public class SPathfinder implements com.destroystokyo.paper.entity.Pathfinder {
    private final SMob mob;

    public SPathfinder(SMob mob) {
        this.mob = mob;
    }

    @Override
    public boolean moveTo(Location location, double speed) {
        return mob.teleport(location);
    }
}
