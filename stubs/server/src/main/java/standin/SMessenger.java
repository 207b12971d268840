/* Stand-in for the Minecraft server: SMessenger. */
package standin;

public class SMessenger implements org.bukkit.plugin.messaging.Messenger {
    @Override
    public org.bukkit.plugin.messaging.PluginMessageListenerRegistration registerIncomingPluginChannel(org.bukkit.plugin.Plugin p0, String p1, org.bukkit.plugin.messaging.PluginMessageListener p2) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void registerOutgoingPluginChannel(org.bukkit.plugin.Plugin p0, String p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void unregisterIncomingPluginChannel(org.bukkit.plugin.Plugin p0, String p1, org.bukkit.plugin.messaging.PluginMessageListener p2) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void unregisterOutgoingPluginChannel(org.bukkit.plugin.Plugin p0, String p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
