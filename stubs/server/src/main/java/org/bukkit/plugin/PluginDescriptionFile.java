/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** A plugin.yml, read with SnakeYAML. */
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final String description;
    private final String website;
    private final String prefix;
    private final String apiVersion;
    private final List<String> authors;
    private final List<String> depend;
    private final List<String> softDepend;
    private final List<String> loadBefore;
    private final List<String> libraries;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<?, ?> lazyPermissions;
    private final PermissionDefault defaultPerm;
    private List<Permission> permissions;

    public PluginDescriptionFile(InputStream stream) {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public PluginDescriptionFile(Reader reader) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        if (!(loaded instanceof Map<?, ?> map)) {
            // Every failure in this constructor throws IllegalArgumentException, while Bukkit
            // throws its checked InvalidDescriptionException.
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        // The name keeps its spaces here, while Bukkit's getName replaces each space with an
        // underscore.
        name = required(map, "name");
        if (!name.matches("^[A-Za-z0-9 _.-]+$")) {
            throw new IllegalArgumentException("name '" + name + "' contains invalid characters.");
        }
        // A main class inside the org.bukkit package is accepted here, while Bukkit rejects it.
        main = required(map, "main");
        version = required(map, "version");
        description = string(map.get("description"));
        website = string(map.get("website"));
        prefix = string(map.get("prefix"));
        apiVersion = string(map.get("api-version"));
        authors = list(map.get("authors"));
        if (map.get("author") != null) {
            authors.add(0, map.get("author").toString());
        }
        depend = list(map.get("depend"));
        softDepend = list(map.get("softdepend"));
        loadBefore = list(map.get("loadbefore"));
        libraries = list(map.get("libraries"));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<String, Object> data = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> m) {
                    m.forEach((k, v) -> data.put(k.toString(), v));
                }
                commands.put(e.getKey().toString(), data);
            }
        }
        PermissionDefault def = map.get("default-permission") == null ? null : PermissionDefault.getByName(map.get("default-permission").toString());
        defaultPerm = def == null ? Permission.DEFAULT_PERMISSION : def;
        lazyPermissions = map.get("permissions") instanceof Map<?, ?> perms ? perms : Map.of();
    }

    private static String required(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException(key + " is not defined");
        }
        return value.toString();
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }

    private static List<String> list(Object value) {
        // The lists are mutable ArrayLists, while Bukkit's getters return immutable lists.
        List<String> out = new ArrayList<>();
        if (value instanceof Iterable<?> it) {
            it.forEach(v -> out.add(v.toString()));
        } else if (value != null) {
            out.add(value.toString());
        }
        return out;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public String getWebsite() {
        return website;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public List<String> getLoadBefore() {
        return loadBefore;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getAPIVersion() {
        return apiVersion;
    }

    public List<String> getLibraries() {
        return libraries;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public PermissionDefault getPermissionDefault() {
        return defaultPerm;
    }

    public List<Permission> getPermissions() {
        if (permissions == null) {
            permissions = Permission.loadPermissions(lazyPermissions,
                    "Permission node '%s' in plugin description file for " + getFullName() + " is invalid", defaultPerm);
        }
        return permissions;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
