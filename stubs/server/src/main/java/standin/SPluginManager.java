/* Stand-in for the Minecraft server: SPluginManager. */
package standin;

public class SPluginManager implements org.bukkit.plugin.PluginManager {
    @Override
    public void addPermission(org.bukkit.permissions.Permission p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.permissions.Permission getPermission(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean isPluginEnabled(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void registerEvent(Class<? extends org.bukkit.event.Event> p0, org.bukkit.event.Listener p1, org.bukkit.event.EventPriority p2, org.bukkit.plugin.EventExecutor p3, org.bukkit.plugin.Plugin p4, boolean p5) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void registerEvents(org.bukkit.event.Listener p0, org.bukkit.plugin.Plugin p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void removePermission(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    /** Fires an event to every registered handler by priority, honouring ignoreCancelled. */
    public void callEvent(org.bukkit.event.Event event) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }
}
