/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import standin.SRegistry;

/** Keyed values by key; get gives null for an unknown key. */
public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Attribute> ATTRIBUTE = new SRegistry<>(standin.SAttribute.values());
    Registry<Enchantment> ENCHANTMENT = new SRegistry<>(Enchantment.values());
    Registry<PotionEffectType> EFFECT = new SRegistry<>(PotionEffectType.values());
    Registry<PotionEffectType> MOB_EFFECT = EFFECT;
    Registry<Particle> PARTICLE_TYPE = new SRegistry<>(Particle.values());
    Registry<PotionType> POTION = new SRegistry<>(PotionType.values());
    Registry<GameRule<?>> GAME_RULE = new SRegistry<>(GameRule.values());

    T get(NamespacedKey key);
}
