/* Stand-in for the Minecraft server: SMob. */
package standin;

public class SMob extends SLivingEntity implements org.bukkit.entity.Mob {
    @Override
    public org.bukkit.inventory.EntityEquipment getEquipment() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public com.destroystokyo.paper.entity.Pathfinder getPathfinder() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.entity.LivingEntity getTarget() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setTarget(org.bukkit.entity.LivingEntity p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
