/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer extends io.papermc.paper.persistence.PersistentDataContainerView {
    void remove(NamespacedKey p0);
    <P, C> void set(NamespacedKey p0, PersistentDataType<P, C> p1, C p2);
}
