/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.server;

public class ServerListPingEvent extends org.bukkit.event.Event {
    public void setMaxPlayers(int p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void setMotd(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
