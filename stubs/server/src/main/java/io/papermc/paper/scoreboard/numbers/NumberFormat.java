/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package io.papermc.paper.scoreboard.numbers;

public interface NumberFormat {
    static NumberFormat blank() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
