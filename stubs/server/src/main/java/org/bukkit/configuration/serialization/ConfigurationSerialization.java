/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.configuration.serialization;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Turns serializable values into "=="-tagged maps and back. */
public final class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";
    private static final Map<String, Class<? extends ConfigurationSerializable>> ALIASES = new ConcurrentHashMap<>();

    static {
        registerClass(org.bukkit.potion.PotionEffect.class, "PotionEffect");
    }

    private ConfigurationSerialization() {
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> type, String alias) {
        ALIASES.put(alias, type);
    }

    public static String getAlias(Class<? extends ConfigurationSerializable> type) {
        for (Map.Entry<String, Class<? extends ConfigurationSerializable>> e : ALIASES.entrySet()) {
            if (e.getValue() == type) {
                return e.getKey();
            }
        }
        return type.getName();
    }

    /** The map a configuration saves for the value: its alias under "==", then its fields. */
    public static Map<String, Object> serializeObject(ConfigurationSerializable value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(SERIALIZED_TYPE_KEY, getAlias(value.getClass()));
        map.putAll(value.serialize());
        return map;
    }

    /** The value a "=="-tagged map stands for; IllegalArgumentException when it cannot be read. */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        if (alias == null) {
            throw new IllegalArgumentException("Args doesn't contain type key ('" + SERIALIZED_TYPE_KEY + "')");
        }
        try {
            Class<?> type = ALIASES.get(alias.toString());
            if (type == null) {
                type = Class.forName(alias.toString());
            }
            Method method = type.getMethod("deserialize", Map.class);
            if (!Modifier.isStatic(method.getModifiers()) || !ConfigurationSerializable.class.isAssignableFrom(method.getReturnType())) {
                throw new IllegalArgumentException(type + " has no static deserialize(Map)");
            }
            return (ConfigurationSerializable) method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not deserialize " + alias, e);
        }
    }
}
