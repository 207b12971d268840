/* Stand-in for the Minecraft server: the vanilla block tags, built from the Material names. */
package standin;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;

/** A block tag; {@link #get} is Bukkit.getTag's lookup. */
public final class STag implements Tag<Material> {
    private static final List<String> SMALL_FLOWERS = List.of("DANDELION", "POPPY", "BLUE_ORCHID", "ALLIUM", "AZURE_BLUET",
            "RED_TULIP", "ORANGE_TULIP", "WHITE_TULIP", "PINK_TULIP", "OXEYE_DAISY", "CORNFLOWER", "LILY_OF_THE_VALLEY",
            "WITHER_ROSE", "TORCHFLOWER", "OPEN_EYEBLOSSOM", "CLOSED_EYEBLOSSOM");
    private static final List<String> TALL_FLOWERS = List.of("SUNFLOWER", "LILAC", "ROSE_BUSH", "PEONY", "PITCHER_PLANT");
    private static final List<String> REPLACEABLE = List.of("AIR", "CAVE_AIR", "VOID_AIR", "WATER", "LAVA", "SHORT_GRASS",
            "FERN", "DEAD_BUSH", "BUSH", "SEAGRASS", "TALL_SEAGRASS", "FIRE", "SOUL_FIRE", "SNOW", "VINE", "GLOW_LICHEN",
            "RESIN_CLUMP", "LIGHT", "TALL_GRASS", "LARGE_FERN", "STRUCTURE_VOID", "BUBBLE_COLUMN", "WARPED_ROOTS",
            "NETHER_SPROUTS", "CRIMSON_ROOTS", "LEAF_LITTER", "SHORT_DRY_GRASS", "TALL_DRY_GRASS", "HANGING_ROOTS");
    private static final List<String> BY_TREES = List.of("SHORT_GRASS", "FERN", "DEAD_BUSH", "VINE", "GLOW_LICHEN",
            "SUNFLOWER", "LILAC", "ROSE_BUSH", "PEONY", "TALL_GRASS", "LARGE_FERN", "HANGING_ROOTS", "PITCHER_PLANT", "WATER",
            "SEAGRASS", "TALL_SEAGRASS", "BUSH", "FIREFLY_BUSH", "WARPED_ROOTS", "NETHER_SPROUTS", "CRIMSON_ROOTS",
            "LEAF_LITTER", "SHORT_DRY_GRASS", "TALL_DRY_GRASS");

    private final NamespacedKey key;
    private final Set<Material> values;

    private STag(String key, Predicate<String> names) {
        this.key = NamespacedKey.minecraft(key);
        Set<Material> set = EnumSet.noneOf(Material.class);
        for (Material m : Material.values()) {
            if (m.isBlock() && names.test(m.name())) {
                set.add(m);
            }
        }
        this.values = Collections.unmodifiableSet(set);
    }

    /** The block tag of this key (all_signs, leaves, replaceable, flowers, ...), or null. */
    public static STag block(String key) {
        return switch (key) {
            case "all_signs" -> new STag(key, n -> n.endsWith("_SIGN"));
            case "buttons" -> new STag(key, n -> n.endsWith("_BUTTON"));
            case "doors" -> new STag(key, n -> n.endsWith("_DOOR"));
            case "trapdoors" -> new STag(key, n -> n.endsWith("_TRAPDOOR"));
            case "fence_gates" -> new STag(key, n -> n.endsWith("_FENCE_GATE"));
            case "leaves" -> new STag(key, n -> n.endsWith("_LEAVES"));
            case "saplings" -> new STag(key, n -> n.endsWith("_SAPLING") && !n.startsWith("POTTED_") && !n.startsWith("BAMBOO")
                    || n.equals("MANGROVE_PROPAGULE") || n.equals("AZALEA") || n.equals("FLOWERING_AZALEA"));
            case "small_flowers" -> new STag(key, SMALL_FLOWERS::contains);
            case "tall_flowers" -> new STag(key, TALL_FLOWERS::contains);
            case "flowers" -> new STag(key, n -> SMALL_FLOWERS.contains(n) || TALL_FLOWERS.contains(n)
                    || n.equals("FLOWERING_AZALEA") || n.equals("FLOWERING_AZALEA_LEAVES") || n.equals("CHERRY_LEAVES")
                    || n.equals("PINK_PETALS") || n.equals("SPORE_BLOSSOM"));
            case "replaceable" -> new STag(key, REPLACEABLE::contains);
            case "replaceable_by_trees" -> new STag(key, n -> n.endsWith("_LEAVES") || BY_TREES.contains(n));
            // Any other vanilla tag, such as logs or planks, gives null here, whereas in Bukkit
            // every vanilla tag exists.
            default -> null;
        };
    }

    /** Bukkit.getTag(registry, key, type): block and item tags in the minecraft namespace. */
    public static STag get(String registry, NamespacedKey key) {
        // An item key gets the block set, wall variants included, and even block-only keys answer;
        // Bukkit returns real item tags.
        boolean known = Tag.REGISTRY_BLOCKS.equals(registry) || Tag.REGISTRY_ITEMS.equals(registry);
        return known && NamespacedKey.MINECRAFT.equals(key.getNamespace()) ? block(key.getKey()) : null;
    }

    @Override
    public boolean isTagged(Material item) {
        return values.contains(item);
    }

    @Override
    public Set<Material> getValues() {
        return values;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
