/* Stand-in for the Minecraft server: permission checks as Bukkit's PermissibleBase makes them. */
package standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.permissions.Permission;

/**
 * A permissible's permissions are worked out when asked: every registered permission whose default
 * applies to an op (or a non-op) is set true, with its children (a false child inverts below it).
 * A permission not set this way has its registered default, or op-only if none is registered.
 */
public final class SPermissible {
    private SPermissible() {
    }

    /** The permissions set for an op or a non-op, lower-case name to value. */
    public static Map<String, Boolean> effective(boolean op) {
        Map<String, Boolean> out = new HashMap<>();
        for (Permission perm : StandInServer.get().pluginManager().getDefaultPermissions(op)) {
            out.put(perm.getName().toLowerCase(Locale.ENGLISH), true);
            children(out, perm.getChildren(), false, 0);
        }
        return out;
    }

    private static void children(Map<String, Boolean> out, Map<String, Boolean> children, boolean invert, int depth) {
        if (depth > 64) {
            return;
        }
        for (Map.Entry<String, Boolean> e : children.entrySet()) {
            boolean value = e.getValue() ^ invert;
            String lname = e.getKey().toLowerCase(Locale.ENGLISH);
            out.put(lname, value);
            Permission perm = StandInServer.get().pluginManager().getPermission(lname);
            if (perm != null) {
                children(out, perm.getChildren(), !value, depth + 1);
            }
        }
    }

    public static boolean isSet(boolean op, String name) {
        return effective(op).containsKey(name.toLowerCase(Locale.ENGLISH));
    }

    public static boolean has(boolean op, String name) {
        String lname = name.toLowerCase(Locale.ENGLISH);
        Boolean set = effective(op).get(lname);
        if (set != null) {
            return set;
        }
        Permission perm = StandInServer.get().pluginManager().getPermission(lname);
        return (perm != null ? perm.getDefault() : Permission.DEFAULT_PERMISSION).getValue(op);
    }
}
