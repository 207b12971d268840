/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.entity;

import org.bukkit.Color;

public interface Display extends org.bukkit.entity.Entity {
    void setBillboard(Display.Billboard p0);
    void setBrightness(Display.Brightness p0);
    void setGlowColorOverride(Color p0);
    void setTeleportDuration(int p0);
    void setViewRange(float p0);

    public enum Billboard {
        CENTER;
    }

    public static class Brightness {
        public Brightness(int p0, int p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    }
}
