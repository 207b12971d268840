/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.permissions;

public class Permission {
    public Permission(String p0, String p1, PermissionDefault p2) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Permission addParent(String p0, boolean p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
