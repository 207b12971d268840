/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.block;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public class SignChangeEvent extends org.bukkit.event.block.BlockEvent implements org.bukkit.event.Cancellable {
    public String getLine(int p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Player getPlayer() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Component line(int p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void line(int p0, Component p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void setCancelled(boolean p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void setLine(int p0, String p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
