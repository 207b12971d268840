/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.potion;

import java.util.List;
import org.bukkit.NamespacedKey;

public enum PotionType implements org.bukkit.Keyed {
    ;
    public NamespacedKey getKey() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public List<PotionEffect> getPotionEffects() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
