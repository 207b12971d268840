/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.server;

import java.net.InetAddress;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.event.HandlerList;

public class ServerListPingEvent extends org.bukkit.event.server.ServerEvent {
    private final String hostname;
    private final InetAddress address;
    private final int numPlayers;
    private Component motd;
    private int maxPlayers;

    /** Fired off the main thread (on the ping connection), as on a real server. */
    public ServerListPingEvent(String hostname, InetAddress address, String motd, int numPlayers, int maxPlayers) {
        // Bukkit also rejects a negative player count here with an IllegalArgumentException; this
        // stub stores numPlayers unchecked.
        super(true);
        this.hostname = hostname;
        this.address = address;
        this.motd = LegacyComponentSerializer.legacySection().deserialize(motd);
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
    }

    public String getHostname() {
        return hostname;
    }

    public InetAddress getAddress() {
        return address;
    }

    public Component motd() {
        return motd;
    }

    public void motd(Component motd) {
        this.motd = motd;
    }

    public String getMotd() {
        return LegacyComponentSerializer.legacySection().serialize(motd);
    }

    public void setMotd(String motd) {
        this.motd = LegacyComponentSerializer.legacySection().deserialize(motd);
    }

    public int getNumPlayers() {
        return numPlayers;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
