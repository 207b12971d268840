/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package io.papermc.paper.scoreboard.numbers;

public interface NumberFormat {
    /** A format that shows no number. */
    static NumberFormat blank() { return new NumberFormat() { @Override public String toString() { return "blank"; } }; }
}
