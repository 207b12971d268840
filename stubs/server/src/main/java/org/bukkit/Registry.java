/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionType;

public interface Registry<T extends org.bukkit.Keyed> extends java.lang.Iterable<T> {
    T get(NamespacedKey p0);
    Registry<Attribute> ATTRIBUTE = null;
    Registry<Enchantment> ENCHANTMENT = null;
    Registry<Particle> PARTICLE_TYPE = null;
    Registry<PotionType> POTION = null;
}
