/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of a configuration as Bukkit keeps it: an ordered map of keys to values or child
 * sections, each key with the comment lines above it and on its line (a null line is a blank
 * line). Paths are dotted. Reads of an unset path fall back to the root's defaults.
 */
public class MemorySection implements ConfigurationSection {
    private static final class Node {
        Object value;
        List<String> comments = List.of();
        List<String> inline = List.of();

        Node(Object value) {
            this.value = value;
        }
    }

    private final Map<String, Node> map = new LinkedHashMap<>();
    private final Configuration root;
    private final MemorySection parent;
    private final String name;
    private final String fullPath;

    /** The root section; only a Configuration may use this. */
    protected MemorySection() {
        if (!(this instanceof Configuration configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        root = configuration;
        parent = null;
        name = "";
        fullPath = "";
    }

    /**
     * There are no null checks here, so a null parent fails with a NullPointerException. Bukkit
     * rejects a null parent or root with an IllegalArgumentException.
     */
    protected MemorySection(ConfigurationSection parent, String name) {
        this.parent = (MemorySection) parent;
        this.name = name;
        this.root = parent.getRoot();
        this.fullPath = this.parent.fullPath.isEmpty() ? name : this.parent.fullPath + "." + name;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Keys of the defaults are never added in this stub. Bukkit adds them first when the
        // root's copyDefaults option is on, which it is not by default.
        Set<String> keys = new LinkedHashSet<>();
        collect("", deep, keys, null);
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        // Like getKeys, this leaves out the defaults' values, which Bukkit adds when copyDefaults
        // is on.
        Map<String, Object> values = new LinkedHashMap<>();
        collect("", deep, null, values);
        return values;
    }

    private void collect(String prefix, boolean deep, Set<String> keys, Map<String, Object> values) {
        for (Map.Entry<String, Node> e : map.entrySet()) {
            String path = prefix + e.getKey();
            if (keys != null) {
                keys.add(path);
            } else {
                values.put(path, e.getValue().value);
            }
            if (deep && e.getValue().value instanceof MemorySection child) {
                child.collect(path + ".", true, keys, values);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        // This stub always ignores the defaults here. Bukkit answers as contains(path) instead
        // when copyDefaults is on.
        return get(path, null) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    /** The section holding the last part of the path, or null when a part on the way is no section. */
    private MemorySection holder(String path) {
        MemorySection section = this;
        int start = 0;
        // The path separator here and in every other path split of this class is always '.'.
        // Bukkit takes it from the root's options().pathSeparator(), which is '.' unless changed.
        for (int dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            Node node = section.map.get(path.substring(start, dot));
            if (node == null || !(node.value instanceof MemorySection child)) {
                return null;
            }
            section = child;
        }
        return section;
    }

    private Node node(String path) {
        MemorySection section = holder(path);
        return section == null ? null : section.map.get(path.substring(path.lastIndexOf('.') + 1));
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        Node node = node(path);
        return node == null ? def : node.value;
    }

    /** The value of this path in the root's defaults, or null. */
    protected Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    /** The section that holds the last part of the path, made (or replaced) where missing. */
    private MemorySection makeHolder(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        for (int dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            String part = path.substring(start, dot);
            ConfigurationSection child = section.getConfigurationSection(part);
            if (child == null) {
                if (!create) {
                    return null;
                }
                child = section.createSection(part);
            }
            section = (MemorySection) child;
        }
        return section;
    }

    /** Sets the value; null removes the path. A value already there keeps its comments. */
    @Override
    public void set(String path, Object value) {
        // There is no check for an empty path, so the value is stored under an empty key of this
        // section. Bukkit throws an IllegalArgumentException for an empty path.
        MemorySection section = makeHolder(path, value != null);
        if (section == null) {
            return;
        }
        String key = path.substring(path.lastIndexOf('.') + 1);
        if (value == null) {
            section.map.remove(key);
            return;
        }
        Node node = section.map.get(key);
        if (node == null) {
            section.map.put(key, new Node(value));
        } else {
            node.value = value;
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        // As in set, an empty path is not rejected and makes a section under an empty key. Bukkit
        // throws an IllegalArgumentException here.
        MemorySection section = makeHolder(path, true);
        String key = path.substring(path.lastIndexOf('.') + 1);
        MemorySection result = new MemorySection(section, key);
        section.map.put(key, new Node(result));
        return result;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : map.entrySet()) {
            if (e.getValue() instanceof Map<?, ?> child) {
                section.createSection(e.getKey().toString(), child);
            } else {
                section.set(e.getKey().toString(), e.getValue());
            }
        }
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> l ? l : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** Strings and boxed primitives of the list, as text. */
    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        for (Object o : list(path)) {
            // Besides strings, Bukkit takes only the eight primitive wrappers. Here any Number,
            // such as a BigInteger, is turned into text as well.
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                result.add(String.valueOf(o));
            }
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        return numbers(path, Number::intValue, Integer::valueOf);
    }

    @Override
    public List<Long> getLongList(String path) {
        return numbers(path, Number::longValue, Long::valueOf);
    }

    /** Numbers, characters and numeric strings of the list; anything else is left out. */
    private <T> List<T> numbers(String path, java.util.function.Function<Number, T> of, java.util.function.Function<String, T> parse) {
        List<T> result = new ArrayList<>();
        for (Object o : list(path)) {
            if (o instanceof Number n) {
                result.add(of.apply(n));
            } else if (o instanceof Character c) {
                result.add(of.apply((int) c));
            } else if (o instanceof String s) {
                try {
                    result.add(parse.apply(s));
                } catch (NumberFormatException ignored) {
                    // not a number: left out
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        for (Object o : list(path)) {
            if (o instanceof Map<?, ?> m) {
                result.add(m);
            }
        }
        return result;
    }

    private List<?> list(String path) {
        List<?> list = getList(path);
        return list == null ? List.of() : list;
    }

    /** The section at the path; a section only the defaults have is created here, empty. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) {
            return val instanceof ConfigurationSection section ? section : null;
        }
        return get(path, getDefault(path)) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public List<String> getComments(String path) {
        Node node = node(path);
        return node == null ? List.of() : node.comments;
    }

    @Override
    public List<String> getInlineComments(String path) {
        Node node = node(path);
        return node == null ? List.of() : node.inline;
    }

    @Override
    public void setComments(String path, List<String> comments) {
        Node node = node(path);
        if (node != null) {
            node.comments = comments == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(comments));
        }
    }

    @Override
    public void setInlineComments(String path, List<String> comments) {
        Node node = node(path);
        if (node != null) {
            node.inline = comments == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(comments));
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='" + root.getClass().getSimpleName() + "']";
    }
}
