/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.NamespacedKey;

/** The vanilla mob effects, each with its key (minecraft:speed) and category. */
public abstract class PotionEffectType implements org.bukkit.Keyed {
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new LinkedHashMap<>();
    private static final PotionEffectTypeCategory B = PotionEffectTypeCategory.BENEFICIAL;
    private static final PotionEffectTypeCategory H = PotionEffectTypeCategory.HARMFUL;
    private static final PotionEffectTypeCategory N = PotionEffectTypeCategory.NEUTRAL;

    public static final PotionEffectType SPEED = of("speed", B);
    public static final PotionEffectType SLOWNESS = of("slowness", H);
    public static final PotionEffectType HASTE = of("haste", B);
    public static final PotionEffectType MINING_FATIGUE = of("mining_fatigue", H);
    public static final PotionEffectType STRENGTH = of("strength", B);
    public static final PotionEffectType INSTANT_HEALTH = of("instant_health", B);
    public static final PotionEffectType INSTANT_DAMAGE = of("instant_damage", H);
    public static final PotionEffectType JUMP_BOOST = of("jump_boost", B);
    public static final PotionEffectType NAUSEA = of("nausea", H);
    public static final PotionEffectType REGENERATION = of("regeneration", B);
    public static final PotionEffectType RESISTANCE = of("resistance", B);
    public static final PotionEffectType FIRE_RESISTANCE = of("fire_resistance", B);
    public static final PotionEffectType WATER_BREATHING = of("water_breathing", B);
    public static final PotionEffectType INVISIBILITY = of("invisibility", B);
    public static final PotionEffectType BLINDNESS = of("blindness", H);
    public static final PotionEffectType NIGHT_VISION = of("night_vision", B);
    public static final PotionEffectType HUNGER = of("hunger", H);
    public static final PotionEffectType WEAKNESS = of("weakness", H);
    public static final PotionEffectType POISON = of("poison", H);
    public static final PotionEffectType WITHER = of("wither", H);
    public static final PotionEffectType HEALTH_BOOST = of("health_boost", B);
    public static final PotionEffectType ABSORPTION = of("absorption", B);
    public static final PotionEffectType SATURATION = of("saturation", B);
    public static final PotionEffectType GLOWING = of("glowing", N);
    public static final PotionEffectType LEVITATION = of("levitation", H);
    public static final PotionEffectType LUCK = of("luck", B);
    public static final PotionEffectType UNLUCK = of("unluck", H);
    public static final PotionEffectType SLOW_FALLING = of("slow_falling", B);
    public static final PotionEffectType CONDUIT_POWER = of("conduit_power", B);
    public static final PotionEffectType DOLPHINS_GRACE = of("dolphins_grace", B);
    public static final PotionEffectType BAD_OMEN = of("bad_omen", N);
    public static final PotionEffectType HERO_OF_THE_VILLAGE = of("hero_of_the_village", B);
    public static final PotionEffectType DARKNESS = of("darkness", H);
    public static final PotionEffectType TRIAL_OMEN = of("trial_omen", N);
    public static final PotionEffectType RAID_OMEN = of("raid_omen", N);
    public static final PotionEffectType WIND_CHARGED = of("wind_charged", H);
    public static final PotionEffectType WEAVING = of("weaving", H);
    public static final PotionEffectType OOZING = of("oozing", H);
    public static final PotionEffectType INFESTED = of("infested", H);

    private final NamespacedKey key;
    private final PotionEffectTypeCategory category;

    protected PotionEffectType(NamespacedKey key, PotionEffectTypeCategory category) {
        this.key = key;
        this.category = category;
    }

    private static PotionEffectType of(String key, PotionEffectTypeCategory category) {
        PotionEffectType type = new PotionEffectType(NamespacedKey.minecraft(key), category) {
        };
        BY_KEY.put(type.key, type);
        return type;
    }

    /**
     * Looks only in the map that the constants above fill when the class loads, not in a server
     * registry as Bukkit's lookup does; any key not listed here gives null.
     */
    public static PotionEffectType getByKey(NamespacedKey key) {
        return BY_KEY.get(key);
    }

    public static PotionEffectType[] values() {
        return BY_KEY.values().toArray(new PotionEffectType[0]);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public PotionEffectTypeCategory getCategory() {
        return category;
    }

    public String getName() {
        return key.getKey().toUpperCase(Locale.ROOT);
    }

    /** For lists of effects read from a potion type spec ("speed:3600:0,..."). */
    static List<PotionEffect> effects(String spec) {
        List<PotionEffect> list = new ArrayList<>();
        for (String part : spec.isEmpty() ? new String[0] : spec.split(",")) {
            String[] f = part.split(":");
            list.add(new PotionEffect(getByKey(NamespacedKey.minecraft(f[0])), Integer.parseInt(f[1]), Integer.parseInt(f[2])));
        }
        return List.copyOf(list);
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + key + "]";
    }
}
