/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

import java.util.function.Consumer;
import org.bukkit.entity.Entity;

public interface RegionAccessor {
    int getHighestBlockYAt(int p0, int p1, HeightMap p2);
    <T extends Entity> T spawn(Location p0, Class<T> p1, Consumer<? super T> p2);
}
