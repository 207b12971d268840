/* Stand-in for the Minecraft server: SDataContainer. */
package standin;

public class SDataContainer implements org.bukkit.persistence.PersistentDataContainer {
    @Override
    public <P, C> C get(org.bukkit.NamespacedKey p0, org.bukkit.persistence.PersistentDataType<P, C> p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public <P, C> boolean has(org.bukkit.NamespacedKey p0, org.bukkit.persistence.PersistentDataType<P, C> p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void remove(org.bukkit.NamespacedKey p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public <P, C> void set(org.bukkit.NamespacedKey p0, org.bukkit.persistence.PersistentDataType<P, C> p1, C p2) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
