/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.permissions;

public interface Permissible extends org.bukkit.permissions.ServerOperator {
    boolean hasPermission(String name);
    boolean isPermissionSet(String name);
}
