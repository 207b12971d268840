/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.block;

import org.bukkit.block.Block;

public abstract class BlockEvent extends org.bukkit.event.Event {
    public Block getBlock() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
