/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

public interface Tag<T extends org.bukkit.Keyed> extends org.bukkit.Keyed {
    boolean isTagged(T p0);
    Tag<Material> ALL_SIGNS = null;
    Tag<Material> BUTTONS = null;
    Tag<Material> DOORS = null;
    Tag<Material> FENCE_GATES = null;
    Tag<Material> LEAVES = null;
    String REGISTRY_BLOCKS = "blocks";
    Tag<Material> REPLACEABLE = null;
    Tag<Material> TRAPDOORS = null;
}
