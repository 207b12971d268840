/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.potion;

import org.bukkit.NamespacedKey;

public abstract class PotionEffectType implements org.bukkit.Keyed {
    public static PotionEffectType getByKey(NamespacedKey p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public PotionEffectTypeCategory getCategory() { throw new UnsupportedOperationException("stand-in: not implemented"); }
  public static final PotionEffectType SPEED = null;
}
