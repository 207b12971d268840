/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package io.papermc.paper.event.player;

public final class AsyncChatEvent extends io.papermc.paper.event.player.AbstractChatEvent {
}
