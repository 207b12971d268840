/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;
import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public abstract class AbstractChatEvent extends org.bukkit.event.player.PlayerEvent implements org.bukkit.event.Cancellable {
    public boolean isCancelled() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Component message() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void message(Component p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public ChatRenderer renderer() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void renderer(ChatRenderer p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void setCancelled(boolean p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Set<Audience> viewers() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
