/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.EulerAngle;

public interface ArmorStand extends org.bukkit.entity.LivingEntity {
    void addEquipmentLock(EquipmentSlot p0, ArmorStand.LockType p1);
    EntityEquipment getEquipment();
    void setArms(boolean p0);
    void setBasePlate(boolean p0);
    void setHeadPose(EulerAngle p0);
    void setVisible(boolean p0);

    public enum LockType {
        ADDING_OR_CHANGING, REMOVING_OR_CHANGING;
    }
}
