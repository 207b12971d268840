/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;

public class PlayerArmorStandManipulateEvent extends org.bukkit.event.player.PlayerInteractEntityEvent {
    public ArmorStand getRightClicked() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
