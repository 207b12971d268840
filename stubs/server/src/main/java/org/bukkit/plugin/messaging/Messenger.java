/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public interface Messenger {
    PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin p0, String p1, PluginMessageListener p2);
    void registerOutgoingPluginChannel(Plugin p0, String p1);
    void unregisterIncomingPluginChannel(Plugin p0, String p1, PluginMessageListener p2);
    void unregisterOutgoingPluginChannel(Plugin p0, String p1);
}
