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
    void setCustomNameVisible(boolean p0);
    void setFallDistance(float p0);
    void setFireTicks(int p0);
    void setGlowing(boolean p0);
    void setGravity(boolean p0);
    void setInvulnerable(boolean p0);
    void setPersistent(boolean p0);
    void setRotation(float p0, float p1);
    void setSilent(boolean p0);
    void setTicksLived(int p0);
    void setVelocity(Vector p0);
    boolean teleport(Location p0);
    CompletableFuture<Boolean> teleportAsync(Location p0);
}
