/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.potion;

public class PotionEffect {
    public PotionEffect(PotionEffectType p0, int p1, int p2, boolean p3, boolean p4, boolean p5) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public int getDuration() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public PotionEffectType getType() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public boolean isAmbient() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
