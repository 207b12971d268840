/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.EulerAngle;

public interface ArmorStand extends org.bukkit.entity.LivingEntity {
    void addEquipmentLock(EquipmentSlot slot, ArmorStand.LockType lockType);
    EntityEquipment getEquipment();
    void setArms(boolean value);
    void setBasePlate(boolean value);
    void setHeadPose(EulerAngle value);
    void setVisible(boolean value);

    public enum LockType {
        ADDING_OR_CHANGING, REMOVING_OR_CHANGING, ADDING;
    }
}
