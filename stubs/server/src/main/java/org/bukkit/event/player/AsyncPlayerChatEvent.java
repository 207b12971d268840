/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.player;

import java.util.Set;
import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends org.bukkit.event.player.PlayerEvent implements org.bukkit.event.Cancellable {
    public String getFormat() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public String getMessage() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Set<Player> getRecipients() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public boolean isCancelled() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void setCancelled(boolean p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void setFormat(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void setMessage(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
