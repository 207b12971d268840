/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

/** The game rules the plugin sets, by their old name (keepInventory) and their registry key (keep_inventory). */
public abstract class GameRule<T> implements Keyed {
    public static final GameRule<Boolean> DO_MOB_SPAWNING = rule("doMobSpawning", "spawn_mobs");
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = rule("doDaylightCycle", "advance_time");
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = rule("doWeatherCycle", "advance_weather");
    public static final GameRule<Boolean> ANNOUNCE_ADVANCEMENTS = rule("announceAdvancements", "show_advancement_messages");
    public static final GameRule<Boolean> KEEP_INVENTORY = rule("keepInventory", "keep_inventory");
    public static final GameRule<Boolean> DO_IMMEDIATE_RESPAWN = rule("doImmediateRespawn", "immediate_respawn");

    private final String name;
    private final NamespacedKey key;
    private final Class<T> type;

    protected GameRule(String name, NamespacedKey key, Class<T> type) {
        this.name = name;
        this.key = key;
        this.type = type;
    }

    private static GameRule<Boolean> rule(String name, String key) {
        return new GameRule<>(name, NamespacedKey.minecraft(key), Boolean.class) {
        };
    }

    public static GameRule<?>[] values() {
        return new GameRule<?>[] {DO_MOB_SPAWNING, DO_DAYLIGHT_CYCLE, DO_WEATHER_CYCLE, ANNOUNCE_ADVANCEMENTS, KEEP_INVENTORY,
                DO_IMMEDIATE_RESPAWN};
    }

    /** The rule of this old name or key, or null. */
    public static GameRule<?> getByName(String name) {
        for (GameRule<?> rule : values()) {
            if (rule.name.equals(name) || rule.key.getKey().equals(name)) {
                return rule;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public Class<T> getType() {
        return type;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "GameRule{key=" + key + "}";
    }
}
