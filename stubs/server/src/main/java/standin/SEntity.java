/* Stand-in for the Minecraft server: SEntity. */
package standin;

public abstract class SEntity implements org.bukkit.entity.Entity {
    @Override
    public net.kyori.adventure.text.Component customName() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void customName(net.kyori.adventure.text.Component p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public String getCustomName() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public float getFallDistance() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public int getFireTicks() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.event.entity.EntityDamageEvent getLastDamageCause() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.Location getLocation() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public java.util.List<org.bukkit.metadata.MetadataValue> getMetadata(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.persistence.PersistentDataContainer getPersistentDataContainer() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public java.util.UUID getUniqueId() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.util.Vector getVelocity() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.World getWorld() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean hasMetadata(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean isDead() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean isInsideVehicle() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean isValid() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean leaveVehicle() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setCustomName(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setCustomNameVisible(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setFallDistance(float p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setFireTicks(int p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setGlowing(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setGravity(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setInvulnerable(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setMetadata(String p0, org.bukkit.metadata.MetadataValue p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setPersistent(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setRotation(float p0, float p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setSilent(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setTicksLived(int p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setVelocity(org.bukkit.util.Vector p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean teleport(org.bukkit.Location p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public java.util.concurrent.CompletableFuture<Boolean> teleportAsync(org.bukkit.Location p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
