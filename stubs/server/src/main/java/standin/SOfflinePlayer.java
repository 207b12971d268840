/* Stand-in for the Minecraft server: SOfflinePlayer. */
package standin;

public class SOfflinePlayer implements org.bukkit.OfflinePlayer {
    @Override
    public org.bukkit.Location getLocation() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public String getName() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public java.util.UUID getUniqueId() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean isOnline() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
