/* Stand-in for the Minecraft server: an entity, a thing at a place in a world (no physics: it stays where it is put). */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public abstract class SEntity implements Entity {
    private final UUID id;
    SWorld world;
    Location location;
    Vector velocity = new Vector(0, 0, 0);
    boolean dead;
    Component customName;
    boolean customNameVisible;
    boolean glowing;
    boolean gravity = true;
    boolean invulnerable;
    boolean persistent = true;
    boolean silent;
    float fallDistance;
    int fireTicks;
    int ticksLived;
    EntityDamageEvent lastDamageCause;
    SEntity vehicle;
    final List<Entity> passengers = new CopyOnWriteArrayList<>();
    private final SMetadata metadata = new SMetadata();
    private final SDataContainer data = new SDataContainer();

    protected SEntity() {
        this(UUID.randomUUID());
    }

    protected SEntity(UUID id) {
        this.id = id;
    }

    /** Puts the entity at a place without any event (spawning); it joins that world's entities. */
    public void place(Location to) {
        SWorld target = (SWorld) to.getWorld();
        if (world != null && world != target) {
            world.removeEntity(this);
        }
        world = target;
        location = to.clone();
        if (!dead) {
            target.add(this);
        }
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        // Without a custom name this gives the class name minus its first letter, so SEnderPearl
        // gives EnderPearl; a real server gives the entity type's display name instead.
        return customName != null ? Out.plain(customName) : getClass().getSimpleName().substring(1);
    }

    /** Teleports: the entity moves there (players override this with their events). */
    @Override
    public boolean teleport(Location to) {
        // A real server also refuses to teleport an entity that carries passengers; this stub does
        // not check passengers.
        if (dead || to == null || to.getWorld() == null) {
            return false;
        }
        leaveVehicle();
        place(to);
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location to) {
        return CompletableFuture.completedFuture(teleport(to));
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        // Yaw and pitch are stored exactly as given, while a real server normalizes them first.
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    @Override
    public void remove() {
        dead = true;
        leaveVehicle();
        eject();
        if (world != null) {
            world.removeEntity(this);
        }
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public boolean isValid() {
        return !dead && world != null && world.isLoaded();
    }

    // --- vehicles and passengers ---

    public boolean addPassenger(Entity passenger) {
        // No mount event is fired here, so nothing can refuse the ride, unlike a real server.
        if (passenger == this || passengers.contains(passenger)) {
            return false;
        }
        ((SEntity) passenger).leaveVehicle();
        ((SEntity) passenger).vehicle = this;
        passengers.add(passenger);
        return true;
    }

    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    /**
     * Fires no dismount events, unlike a real server.
     */
    public boolean eject() {
        boolean had = !passengers.isEmpty();
        for (Entity p : passengers) {
            ((SEntity) p).vehicle = null;
        }
        passengers.clear();
        return had;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    @Override
    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    @Override
    public boolean leaveVehicle() {
        if (vehicle == null) {
            return false;
        }
        vehicle.passengers.remove(this);
        vehicle = null;
        return true;
    }

    /** Other entities of the world within a box around this one. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> list = new ArrayList<>();
        Collection<Entity> all = world.getNearbyEntities(location, x, y, z);
        for (Entity e : all) {
            if (e != this) {
                list.add(e);
            }
        }
        return list;
    }

    // --- names and flags ---

    @Override
    public Component customName() {
        return customName;
    }

    @Override
    public void customName(Component name) {
        customName = name;
    }

    @Override
    public String getCustomName() {
        return customName == null ? null : LegacyComponentSerializer.legacySection().serialize(customName);
    }

    @Override
    public void setCustomName(String name) {
        customName = name == null ? null : LegacyComponentSerializer.legacySection().deserialize(name);
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    @Override
    public void setCustomNameVisible(boolean value) {
        customNameVisible = value;
    }

    public boolean isGlowing() {
        return glowing;
    }

    @Override
    public void setGlowing(boolean value) {
        glowing = value;
    }

    public boolean hasGravity() {
        return gravity;
    }

    @Override
    public void setGravity(boolean value) {
        gravity = value;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setInvulnerable(boolean value) {
        invulnerable = value;
    }

    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public void setPersistent(boolean value) {
        persistent = value;
    }

    public boolean isSilent() {
        return silent;
    }

    @Override
    public void setSilent(boolean value) {
        silent = value;
    }

    @Override
    public float getFallDistance() {
        return fallDistance;
    }

    @Override
    public void setFallDistance(float value) {
        fallDistance = value;
    }

    @Override
    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public void setFireTicks(int value) {
        fireTicks = value;
    }

    public int getTicksLived() {
        return ticksLived;
    }

    @Override
    public void setTicksLived(int value) {
        // Any value is kept, whereas a real server rejects ages below 1.
        ticksLived = value;
    }

    @Override
    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public void setLastDamageCause(EntityDamageEvent event) {
        lastDamageCause = event;
    }

    // --- metadata and data container ---

    @Override
    public List<MetadataValue> getMetadata(String key) {
        return metadata.get(key);
    }

    @Override
    public boolean hasMetadata(String key) {
        return metadata.has(key);
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        metadata.set(key, value);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + id + " " + (world == null ? "-" : world.getName()) + " "
                + (location == null ? "" : SWorld.xyz(location.getX(), location.getY(), location.getZ())) + "}";
    }
}
