/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public interface Sign extends org.bukkit.block.TileState {
    SignSide getSide(Side side);
    void setWaxed(boolean waxed);
}
