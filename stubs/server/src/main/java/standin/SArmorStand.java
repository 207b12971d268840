/* Stand-in for the Minecraft server: SArmorStand. */
package standin;

public class SArmorStand extends SLivingEntity implements org.bukkit.entity.ArmorStand {
    @Override
    public void addEquipmentLock(org.bukkit.inventory.EquipmentSlot p0, org.bukkit.entity.ArmorStand.LockType p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.inventory.EntityEquipment getEquipment() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setArms(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setBasePlate(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setHeadPose(org.bukkit.util.EulerAngle p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setVisible(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
