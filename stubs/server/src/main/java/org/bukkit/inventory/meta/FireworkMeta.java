/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {
    void addEffect(FireworkEffect effect);
    List<FireworkEffect> getEffects();
    void clearEffects();
    int getPower();
    void setPower(int power);
    @Override
    FireworkMeta clone();
}
