/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.block.data.type;

public interface Chest extends org.bukkit.block.data.Directional, org.bukkit.block.data.Waterlogged {
    Chest.Type getType();
    void setType(Chest.Type type);

    public enum Type {
        SINGLE;
    }
}
