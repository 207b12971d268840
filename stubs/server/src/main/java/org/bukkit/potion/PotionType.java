/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.potion;

import java.util.List;
import java.util.Locale;
import org.bukkit.NamespacedKey;

/** The vanilla potions with the effects each gives ("effect:ticks:amplifier", comma separated). */
public enum PotionType implements org.bukkit.Keyed {
    WATER(""), MUNDANE(""), THICK(""), AWKWARD(""),
    NIGHT_VISION("night_vision:3600:0"), LONG_NIGHT_VISION("night_vision:9600:0"),
    INVISIBILITY("invisibility:3600:0"), LONG_INVISIBILITY("invisibility:9600:0"),
    LEAPING("jump_boost:3600:0"), LONG_LEAPING("jump_boost:9600:0"), STRONG_LEAPING("jump_boost:1800:1"),
    FIRE_RESISTANCE("fire_resistance:3600:0"), LONG_FIRE_RESISTANCE("fire_resistance:9600:0"),
    SWIFTNESS("speed:3600:0"), LONG_SWIFTNESS("speed:9600:0"), STRONG_SWIFTNESS("speed:1800:1"),
    SLOWNESS("slowness:1800:0"), LONG_SLOWNESS("slowness:4800:0"), STRONG_SLOWNESS("slowness:400:3"),
    TURTLE_MASTER("slowness:400:3,resistance:400:2"), LONG_TURTLE_MASTER("slowness:800:3,resistance:800:2"),
    STRONG_TURTLE_MASTER("slowness:400:5,resistance:400:3"),
    WATER_BREATHING("water_breathing:3600:0"), LONG_WATER_BREATHING("water_breathing:9600:0"),
    HEALING("instant_health:1:0"), STRONG_HEALING("instant_health:1:1"),
    HARMING("instant_damage:1:0"), STRONG_HARMING("instant_damage:1:1"),
    POISON("poison:900:0"), LONG_POISON("poison:1800:0"), STRONG_POISON("poison:432:1"),
    REGENERATION("regeneration:900:0"), LONG_REGENERATION("regeneration:1800:0"), STRONG_REGENERATION("regeneration:450:1"),
    STRENGTH("strength:3600:0"), LONG_STRENGTH("strength:9600:0"), STRONG_STRENGTH("strength:1800:1"),
    WEAKNESS("weakness:1800:0"), LONG_WEAKNESS("weakness:4800:0"),
    LUCK("luck:6000:0"), SLOW_FALLING("slow_falling:1800:0"), LONG_SLOW_FALLING("slow_falling:4800:0"),
    WIND_CHARGED("wind_charged:3600:0"), WEAVING("weaving:3600:0"), OOZING("oozing:3600:0"), INFESTED("infested:3600:0");

    private final String spec;
    private List<PotionEffect> effects;

    PotionType(String spec) {
        this.spec = spec;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /**
     * Builds the effects once, from the fixed spec, and keeps them. Bukkit instead reads each
     * potion's effects from the server's own potion data, so the durations and amplifiers here
     * only match the game as far as the specs above do.
     */
    public List<PotionEffect> getPotionEffects() {
        if (effects == null) {
            effects = PotionEffectType.effects(spec);
        }
        return effects;
    }
}
