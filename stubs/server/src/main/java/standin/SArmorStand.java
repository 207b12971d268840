/* Stand-in for the Minecraft server: an armour stand (gear, locks, pose, look). */
package standin;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.ArmorStand;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.EulerAngle;

public class SArmorStand extends SLivingEntity implements ArmorStand {
    private final Map<EquipmentSlot, Set<ArmorStand.LockType>> locks = new EnumMap<>(EquipmentSlot.class);
    private boolean arms;
    private boolean basePlate = true;
    private boolean visible = true;
    private EulerAngle headPose;

    @Override
    public void addEquipmentLock(EquipmentSlot slot, ArmorStand.LockType lockType) {
        locks.computeIfAbsent(slot, s -> EnumSet.noneOf(ArmorStand.LockType.class)).add(lockType);
    }

    public boolean hasEquipmentLock(EquipmentSlot slot, ArmorStand.LockType lockType) {
        return locks.getOrDefault(slot, Set.of()).contains(lockType);
    }

    public boolean hasArms() {
        return arms;
    }

    @Override
    public void setArms(boolean value) {
        arms = value;
    }

    public boolean hasBasePlate() {
        return basePlate;
    }

    @Override
    public void setBasePlate(boolean value) {
        basePlate = value;
    }

    /**
     * Gives null until a pose is set; Bukkit returns the stand's real head pose, zero angles by
     * default.
     */
    public EulerAngle getHeadPose() {
        return headPose;
    }

    @Override
    public void setHeadPose(EulerAngle value) {
        headPose = value;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean value) {
        visible = value;
    }

    @Override
    public double getEyeHeight() {
        return 1.7775;
    }
}
