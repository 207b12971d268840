/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package io.papermc.paper.persistence;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;

public interface PersistentDataContainerView {
    <P, C> C get(NamespacedKey p0, PersistentDataType<P, C> p1);
    <P, C> boolean has(NamespacedKey p0, PersistentDataType<P, C> p1);
}
