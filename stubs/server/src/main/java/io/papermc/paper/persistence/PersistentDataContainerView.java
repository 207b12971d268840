/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package io.papermc.paper.persistence;

import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;

/** Read access to a persistent data container. */
public interface PersistentDataContainerView {
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
    boolean has(NamespacedKey key);
    Set<NamespacedKey> getKeys();
    boolean isEmpty();
}
