/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.enchantments;

public abstract class Enchantment implements org.bukkit.Keyed {
    public String translationKey() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
