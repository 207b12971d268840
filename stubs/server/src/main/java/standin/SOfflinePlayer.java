/* Stand-in for the Minecraft server: a player known by UUID (and name, if they joined once) who is not online. */
package standin;

import java.util.UUID;

import org.bukkit.Location;

public class SOfflinePlayer implements org.bukkit.OfflinePlayer {
    private final UUID id;
    private final String name;

    public SOfflinePlayer(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Always null in this stub, while the server gives the player's last saved location when it
     * has one.
     */
    @Override
    public Location getLocation() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return StandInServer.get().player(id) != null;
    }

    @Override
    public boolean isOp() {
        return StandInServer.get().ops().contains(id);
    }

    @Override
    public void setOp(boolean value) {
        StandInServer.get().setOp(id, value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SOfflinePlayer other && other.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
