/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {
    void addPermission(Permission p0);
    Permission getPermission(String p0);
    boolean isPluginEnabled(String p0);
    void registerEvent(Class<? extends Event> p0, Listener p1, EventPriority p2, EventExecutor p3, Plugin p4, boolean p5);
    void registerEvents(Listener p0, Plugin p1);
    void removePermission(String p0);
}
