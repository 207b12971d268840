/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.plugin.messaging;

import java.util.Set;
import org.bukkit.plugin.Plugin;

public interface PluginMessageRecipient {
    Set<String> getListeningPluginChannels();
    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
