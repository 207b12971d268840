/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

import java.util.Set;
import standin.STag;

/** A named set of values (the vanilla block tags the plugin asks about); see standin.STag. */
public interface Tag<T extends Keyed> extends Keyed {
    String REGISTRY_BLOCKS = "blocks";
    String REGISTRY_ITEMS = "items";
    Tag<Material> ALL_SIGNS = STag.block("all_signs");
    Tag<Material> BUTTONS = STag.block("buttons");
    Tag<Material> DOORS = STag.block("doors");
    Tag<Material> FENCE_GATES = STag.block("fence_gates");
    Tag<Material> LEAVES = STag.block("leaves");
    Tag<Material> REPLACEABLE = STag.block("replaceable");
    Tag<Material> TRAPDOORS = STag.block("trapdoors");

    boolean isTagged(T item);

    Set<T> getValues();
}
