/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.player;

public class PlayerTeleportEvent extends org.bukkit.event.player.PlayerMoveEvent {
    public PlayerTeleportEvent.TeleportCause getCause() { throw new UnsupportedOperationException("stand-in: not implemented"); }

    public enum TeleportCause {
        COMMAND, ENDER_PEARL, PLUGIN;
    }
}
