/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;

public class HangingBreakByEntityEvent extends org.bukkit.event.hanging.HangingBreakEvent {
    public Entity getRemover() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
