/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

public enum ChatColor {
    RESET;
    public static String stripColor(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static String translateAlternateColorCodes(char p0, String p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public boolean isColor() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
