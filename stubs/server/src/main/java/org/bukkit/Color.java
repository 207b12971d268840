/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

public final class Color {
    public static Color fromRGB(int p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static Color fromRGB(int p0, int p1, int p2) { throw new UnsupportedOperationException("stand-in: not implemented"); }
  public static final Color AQUA = null;
  public static final Color BLUE = null;
  public static final Color FUCHSIA = null;
  public static final Color GREEN = null;
  public static final Color LIME = null;
  public static final Color ORANGE = null;
  public static final Color PURPLE = null;
  public static final Color RED = null;
  public static final Color WHITE = null;
  public static final Color YELLOW = null;
}
