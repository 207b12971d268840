/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

import java.util.function.Consumer;
import org.bukkit.entity.Entity;

public interface RegionAccessor {
    int getHighestBlockYAt(int x, int z, HeightMap heightMap);
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);
}
