/* Stand-in for the Minecraft server: a mob (a target, a pathfinder that moves it at once; no AI). */
package standin;

import com.destroystokyo.paper.entity.Pathfinder;

import org.bukkit.entity.LivingEntity;

public class SMob extends SLivingEntity implements org.bukkit.entity.Mob {
    private LivingEntity target;
    private final SPathfinder pathfinder = new SPathfinder(this);

    @Override
    public Pathfinder getPathfinder() {
        return pathfinder;
    }

    @Override
    public LivingEntity getTarget() {
        return target;
    }

    @Override
    public void setTarget(LivingEntity target) {
        this.target = target;
    }
}
