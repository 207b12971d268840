/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.util.Vector;

public interface Entity extends org.bukkit.metadata.Metadatable, org.bukkit.Nameable, org.bukkit.persistence.PersistentDataHolder {
    float getFallDistance();
    int getFireTicks();
    EntityDamageEvent getLastDamageCause();
    Location getLocation();
    UUID getUniqueId();
    Vector getVelocity();
    World getWorld();
    boolean isDead();
    boolean isInsideVehicle();
    boolean isValid();
    boolean leaveVehicle();
    void remove();
    void setCustomNameVisible(boolean value);
    void setFallDistance(float value);
    void setFireTicks(int value);
    void setGlowing(boolean value);
    void setGravity(boolean value);
    void setInvulnerable(boolean value);
    void setPersistent(boolean value);
    void setRotation(float yaw, float pitch);
    void setSilent(boolean value);
    void setTicksLived(int value);
    void setVelocity(Vector velocity);
    boolean teleport(Location location);
    CompletableFuture<Boolean> teleportAsync(Location location);
}
