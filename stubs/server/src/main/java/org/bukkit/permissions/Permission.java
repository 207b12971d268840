/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.permissions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;

public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;
    private final String name;
    private final Map<String, Boolean> children = new LinkedHashMap<>();
    private PermissionDefault defaultValue = DEFAULT_PERMISSION;
    private String description;

    public Permission(String name) {
        this(name, null, null, null);
    }

    public Permission(String name, String description) {
        this(name, description, null, null);
    }

    public Permission(String name, PermissionDefault defaultValue) {
        this(name, null, defaultValue, null);
    }

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this(name, description, defaultValue, null);
    }

    public Permission(String name, Map<String, Boolean> children) {
        this(name, null, null, children);
    }

    public Permission(String name, String description, Map<String, Boolean> children) {
        this(name, description, null, children);
    }

    public Permission(String name, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this(name, null, defaultValue, children);
    }

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.description = description == null ? "" : description;
        if (defaultValue != null) {
            this.defaultValue = defaultValue;
        }
        if (children != null) {
            this.children.putAll(children);
        }
    }

    public String getName() {
        return name;
    }

    public Map<String, Boolean> getChildren() {
        return children;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    public void setDefault(PermissionDefault value) {
        // A null default is stored as given here, while Bukkit's setDefault throws for null.
        defaultValue = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        description = value == null ? "" : value;
    }

    /** Permissions are worked out when asked, so there is nothing to recalculate. */
    public void recalculatePermissibles() {
    }

    public Permission addParent(String name, boolean value) {
        PluginManager pm = Bukkit.getPluginManager();
        String lname = name.toLowerCase(Locale.ENGLISH);
        Permission perm = pm.getPermission(lname);
        if (perm == null) {
            perm = new Permission(lname);
            pm.addPermission(perm);
        }
        addParent(perm, value);
        return perm;
    }

    public void addParent(Permission perm, boolean value) {
        perm.getChildren().put(getName(), value);
        perm.recalculatePermissibles();
    }

    /** The permissions of a plugin.yml "permissions" section. */
    public static List<Permission> loadPermissions(Map<?, ?> data, String error, PermissionDefault def) {
        List<Permission> result = new ArrayList<>();
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            try {
                result.add(loadPermission(entry.getKey().toString(), (Map<?, ?>) entry.getValue(), def, result));
            } catch (Throwable ex) {
                Bukkit.getLogger().log(java.util.logging.Level.SEVERE, String.format(error, entry.getKey()), ex);
            }
        }
        return result;
    }

    public static Permission loadPermission(String name, Map<String, Object> data) {
        return loadPermission(name, data, DEFAULT_PERMISSION, null);
    }

    public static Permission loadPermission(String name, Map<?, ?> data, PermissionDefault def, List<Permission> output) {
        String desc = null;
        Map<String, Boolean> children = null;
        // Null data yields a permission with just the name and the default here, while Bukkit's
        // loadPermission rejects null data with an exception.
        if (data != null) {
            if (data.get("default") != null) {
                PermissionDefault value = PermissionDefault.getByName(data.get("default").toString());
                if (value == null) {
                    throw new IllegalArgumentException("'default' key contained unknown value");
                }
                def = value;
            }
            Object childrenNode = data.get("children");
            if (childrenNode instanceof Iterable<?> list) {
                children = new LinkedHashMap<>();
                for (Object child : list) {
                    if (child != null) {
                        children.put(child.toString(), Boolean.TRUE);
                    }
                }
            } else if (childrenNode instanceof Map<?, ?> map) {
                children = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    if (entry.getValue() instanceof Boolean b) {
                        children.put(entry.getKey().toString(), b);
                    } else if (entry.getValue() instanceof Map<?, ?> sub) {
                        Permission perm = loadPermission(entry.getKey().toString(), sub, def, output);
                        children.put(perm.getName(), Boolean.TRUE);
                        if (output != null) {
                            output.add(perm);
                        }
                    } else {
                        throw new IllegalArgumentException("Child '" + entry.getKey() + "' contains invalid value");
                    }
                }
            } else if (childrenNode != null) {
                throw new IllegalArgumentException("'children' key is of wrong type");
            }
            if (data.get("description") != null) {
                desc = data.get("description").toString();
            }
        }
        return new Permission(name, desc, def, children);
    }
}
