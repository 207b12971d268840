package com.jaldevik.hungergames.loot;

import com.jaldevik.hungergames.util.Msg;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionType;

/**
 * Weighted loot for the chests, configured in {@code loot.yml} for tier 1, tier 2
 * and the airdrop.
 *
 * <p>A chest rolls a number of items within its tier's range and picks each one
 * by weight; no armor slot, tracker compass or power shows twice in one chest.</p>
 */
public final class LootManager {

    private static final String FILE_NAME = "loot.yml";
    private static final String TRACKER_TYPE = "tracker_compass";
    /** Tier of the airdrop chest. */
    public static final int AIRDROP_TIER = 3;

    private final JavaPlugin plugin;
    private final NamespacedKey trackerKey;
    /**
     * Never cleared, so a bad entry is logged only once for the life of this manager, even across
     * reloads.
     */
    private final Set<String> warned = new HashSet<>();
    /**
     * Null until setPowerFactory is called. Until then, power entries build nothing and are never
     * placed.
     */
    private Function<String, ItemStack> powerFactory;
    /** Gives the profile manager of a chest, or null for this table; null until set. */
    private Function<Inventory, LootManager> profileResolver;
    /** The loot file this manager reads: loot.yml, or a profile in loot-profiles. */
    private final File file;

    private List<LootEntry> tier1 = Collections.emptyList();
    private List<LootEntry> tier2 = Collections.emptyList();
    private List<LootEntry> airdrop = Collections.emptyList();
    private List<LootEntry> feast = Collections.emptyList();
    private Set<Material> blacklist = Collections.emptySet();
    private int tier1Min = 3;
    private int tier1Max = 6;
    private int tier2Min = 4;
    private int tier2Max = 7;
    private int airdropMin = 5;
    private int airdropMax = 8;
    private int feastMin = 5;
    private int feastMax = 8;
    /** Chance per tier that a chest also gets a power item. */
    private double tier1PowerChance = 0.00;
    private double tier2PowerChance = 0.06;
    private double airdropPowerChance = 0.00;
    private double feastPowerChance = 0.25;
    /** Default chance to enchant a stack, used when an entry does not set its own. */
    private double enchantChance = 0.25;

    public LootManager(JavaPlugin plugin) {
        this(plugin, new File(plugin.getDataFolder(), FILE_NAME));
    }

    /** A manager reading the given loot file; keys it lacks still come from the jar's loot.yml. */
    public LootManager(JavaPlugin plugin, File file) {
        this.plugin = plugin;
        this.file = file;
        this.trackerKey = new NamespacedKey(plugin, "hg_tracker");
        reload();
    }

    /** Reloads {@code loot.yml}, filling in anything missing from the jar defaults. */
    public void reload() {
        if (!file.exists()) {
            try {
                // With false, an existing file is never overwritten. The exception means the jar
                // has no such resource.
                plugin.saveResource(FILE_NAME, false);
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("loot.yml is missing inside the jar.");
            }
        }
        // Keys missing from the data folder file are read from the jar's copy. The literal
        // defaults below apply only when neither has the key.
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        InputStream in = plugin.getResource(FILE_NAME);
        if (in != null) {
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                cfg.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (Exception ex) {
                plugin.getLogger().log(Level.WARNING, "Could not read the defaults of loot.yml", ex);
            }
        }

        // Negative minimums become 0, and each max is raised to at least its min. fillChest relies
        // on this for its nextInt bound.
        tier1Min = Math.max(0, cfg.getInt("items-per-chest.tier1.min", 3));
        tier1Max = Math.max(tier1Min, cfg.getInt("items-per-chest.tier1.max", 6));
        tier2Min = Math.max(0, cfg.getInt("items-per-chest.tier2.min", 4));
        tier2Max = Math.max(tier2Min, cfg.getInt("items-per-chest.tier2.max", 7));
        airdropMin = Math.max(0, cfg.getInt("items-per-chest.airdrop.min", 5));
        airdropMax = Math.max(airdropMin, cfg.getInt("items-per-chest.airdrop.max", 8));
        tier1PowerChance = clamp01(cfg.getDouble("power-chance.tier1", 0.0));
        tier2PowerChance = clamp01(cfg.getDouble("power-chance.tier2", 0.06));
        airdropPowerChance = clamp01(cfg.getDouble("power-chance.airdrop", 0.0));
        feastMin = Math.max(0, cfg.getInt("feast-items.min", 5));
        feastMax = Math.max(feastMin, cfg.getInt("feast-items.max", 8));
        feastPowerChance = clamp01(cfg.getDouble("feast-power-chance", 0.25));
        enchantChance = clamp01(cfg.getDouble("enchant-chance", 0.25));

        Set<Material> bl = new HashSet<>();
        for (String raw : cfg.getStringList("blacklist")) {
            Material mat = resolveMaterial(raw, false);
            if (mat != null) {
                bl.add(mat);
            }
        }
        blacklist = Collections.unmodifiableSet(bl);

        tier1 = parseTier(cfg, "tier1");
        tier2 = parseTier(cfg, "tier2");
        airdrop = parseTier(cfg, "airdrop");
        feast = parseTier(cfg, "feast");
        plugin.getLogger().info("Loot loaded: " + tier1.size() + " tier1 entries, " + tier2.size()
                + " tier2 entries, " + airdrop.size() + " airdrop entries, " + blacklist.size()
                + " blacklisted items.");
    }

    private List<LootEntry> parseTier(FileConfiguration cfg, String key) {
        List<LootEntry> entries = new ArrayList<>();
        for (Map<?, ?> map : cfg.getMapList(key)) {
            LootEntry entry = parseEntry(map, key);
            // Entries with a weight of zero or less are dropped here, before they can reach the
            // weighted pick.
            if (entry != null && entry.weight() > 0) {
                entries.add(entry);
            }
        }
        return Collections.unmodifiableList(entries);
    }

    /** Installs the factory for {@code power:} entries. */
    public void setPowerFactory(Function<String, ItemStack> factory) {
        this.powerFactory = factory;
    }

    /** Installs the lookup of a chest's loot profile; fillChest hands such chests to it. */
    public void setProfileResolver(Function<Inventory, LootManager> resolver) {
        this.profileResolver = resolver;
    }

    private LootEntry parseEntry(Map<?, ?> map, String tier) {
        boolean trackerCompass = TRACKER_TYPE.equalsIgnoreCase(str(map.get("type")));
        String powerName = "power".equalsIgnoreCase(str(map.get("type")))
                ? str(map.get("power")) : null;

        Material material = null;
        // Tracker entries get the id tracker and power entries get their power name. Material
        // entries take the material key. A configured id, lowercased, overrides all of these and
        // forms the lang key loot.<id>.name.
        String id = trackerCompass ? "tracker" : powerName;
        if (!trackerCompass && powerName == null) {
            String itemRef = str(map.get("item"));
            if (itemRef == null) {
                itemRef = str(map.get("material"));
            }
            if (itemRef == null) {
                warnOnce(tier + ":no-item", "Entry without 'item' in " + tier + " of loot.yml, ignored.");
                return null;
            }
            material = resolveMaterial(itemRef, true);
            if (material == null) {
                return null; // an unknown item for this version drops the entry
            }
            id = material.getKey().getKey();
        }
        String configuredId = str(map.get("id"));
        if (configuredId != null) {
            id = configuredId.toLowerCase(Locale.ROOT);
        }

        Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();
        for (String raw : strList(map.get("enchantments"))) {
            parseEnchantment(raw, enchantments);
        }

        String name = str(map.get("name"));
        String rawPotion = str(map.get("potion"));
        PotionType potion = rawPotion == null ? null : resolvePotion(rawPotion);

        return new LootEntry(
                id,
                material,
                trackerCompass,
                num(map.get("weight"), 1),
                (int) num(map.get("min"), 1),
                (int) num(map.get("max"), num(map.get("min"), 1)),
                bool(map.get("rare")),
                enchantments,
                map.containsKey("enchant-chance") ? clamp01(num(map.get("enchant-chance"), -1)) : -1,
                name,
                potion,
                powerName);
    }

    /**
     * Parses one {@code enchant:level} string into {@code into}. The part before the
     * colon is the enchantment id, like {@code efficiency:3}. An unknown one warns
     * once and is skipped, so a loot.yml written for a newer or older server still
     * loads.
     */
    private void parseEnchantment(String raw, Map<Enchantment, Integer> into) {
        String text = raw.trim();
        int level = 1;
        // Splits at the last colon, so minecraft:sharpness:3 keeps its namespace. A colon at index
        // 0 is never taken as the level separator.
        int colon = text.lastIndexOf(':');
        if (colon > 0) {
            String lvl = text.substring(colon + 1).trim();
            try {
                // Levels below 1 become 1, so sharpness:0 gives level 1.
                level = Math.max(1, Integer.parseInt(lvl));
                text = text.substring(0, colon).trim();
            } catch (NumberFormatException ignored) {
                // No numeric level, so the whole string is the id. Maybe a namespaced
                // key with a colon of its own like minecraft:sharpness.
            }
        }
        Enchantment enchantment = null;
        // A plain id with no namespace resolves under minecraft. fromString returns null for text
        // that is not a valid key, and that ends in the unknown warning.
        NamespacedKey key = NamespacedKey.fromString(text.toLowerCase(Locale.ROOT));
        if (key != null) {
            try {
                enchantment = Registry.ENCHANTMENT.get(key);
            } catch (Throwable ignored) {
                enchantment = null;
            }
        }
        if (enchantment == null) {
            warnOnce("ench:" + text, "Unknown enchantment in loot.yml: '" + text + "', ignored.");
            return;
        }
        into.put(enchantment, level);
    }

    /** Maps a potion id from loot.yml to a PotionType, null if it is unrecognised. */
    private PotionType resolvePotion(String raw) {
        String text = raw.trim().toLowerCase(Locale.ROOT);
        PotionType type = null;
        NamespacedKey key = NamespacedKey.fromString(text);
        if (key != null) {
            try {
                type = Registry.POTION.get(key);
            } catch (Throwable ignored) {
                type = null;
            }
        }
        if (type == null) {
            try {
                // Fallback by enum name, using only the key part. Both strong_healing and
                // minecraft:strong_healing become STRONG_HEALING.
                type = PotionType.valueOf((key != null ? key.getKey() : text).toUpperCase(Locale.ROOT));
            } catch (Throwable ignored) {
                type = null;
            }
        }
        if (type == null) {
            warnOnce("potion:" + text, "Unknown potion in loot.yml: '" + raw + "', the effect is ignored.");
        }
        return type;
    }

    /** Materials never dropped into loot chests. */
    public boolean isBlacklisted(Material material) {
        return material != null && blacklist.contains(material);
    }

    /** The loot blacklist. */
    public Set<Material> blacklist() {
        return blacklist;
    }

    /**
     * Resolves a material name, requiring it to be a usable item on THIS server
     * version. Returns null for non-items and unknown names, warning once if
     * asked, so a loot.yml written for a newer or older server simply skips them.
     */
    private Material resolveMaterial(String name, boolean warnIfUnknown) {
        if (name == null || name.isBlank()) {
            return null;
        }
        Material mat = Material.matchMaterial(name.trim());
        boolean usable = mat != null;
        if (usable) {
            try {
                // Rejects air and materials with no item form. If the check itself throws, the
                // material is kept.
                usable = mat.isItem() && !mat.isAir();
            } catch (Throwable t) {
                usable = true; // the check itself failed, keep the material
            }
        }
        if (!usable) {
            if (warnIfUnknown) {
                warnOnce("mat:" + name.toLowerCase(Locale.ROOT),
                        "Unknown material in loot.yml for this version: '" + name + "', ignored.");
            }
            return null;
        }
        return mat;
    }

    /**
     * Fills a chest with loot.
     *
     * @param inventory the chest inventory (cleared and refilled)
     * @param tier      1 for tier 1, 2 for tier 2, 3 or more for the airdrop
     *                  (tier 2 loot when there are no airdrop entries)
     * @param bonus     passed on to the entries' effective weight
     */
    public void fillChest(Inventory inventory, int tier, int bonus) {
        if (inventory == null) {
            return;
        }
        LootManager profile = profileResolver == null ? null : profileResolver.apply(inventory);
        if (profile != null && profile != this) {
            profile.fillChest(inventory, tier, bonus);
            return;
        }
        // With no airdrop entries, a tier 3 chest still has tier2Loot set, so it takes both the
        // tier 2 pool and the tier 2 item range.
        boolean airdropLoot = tier >= AIRDROP_TIER && !airdrop.isEmpty();
        boolean tier2Loot = tier >= 2;
        List<LootEntry> pool = airdropLoot ? airdrop : (tier2Loot ? tier2 : tier1);
        fill(inventory, pool, airdropLoot ? airdropMin : (tier2Loot ? tier2Min : tier1Min),
                airdropLoot ? airdropMax : (tier2Loot ? tier2Max : tier1Max),
                airdropLoot ? airdropPowerChance : (tier2Loot ? tier2PowerChance : tier1PowerChance), bonus);
    }

    /** Fills a feast chest from the feast table (feast-items, feast-power-chance, feast). */
    public void fillFeastChest(Inventory inventory, int bonus) {
        if (inventory == null) {
            return;
        }
        LootManager profile = profileResolver == null ? null : profileResolver.apply(inventory);
        if (profile != null && profile != this) {
            profile.fillFeastChest(inventory, bonus);
            return;
        }
        fill(inventory, feast, feastMin, feastMax, feastPowerChance, bonus);
    }

    private void fill(Inventory inventory, List<LootEntry> pool, int min, int max, double powerChance, int bonus) {
        // The chest is cleared before the empty-pool checks, so a tier with no usable entries
        // leaves an empty chest.
        inventory.clear();
        int size = inventory.getSize();
        if (pool.isEmpty() || size <= 0) {
            return;
        }

        // Weight bonus, never negative.
        int mult = Math.max(0, bonus);

        List<LootEntry> ordinary = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        List<LootEntry> powerEntries = new ArrayList<>();
        List<Double> powerWeights = new ArrayList<>();
        for (LootEntry e : pool) {
            if (e.power() != null) {
                powerEntries.add(e);
                powerWeights.add(e.weight());
            } else if (e.trackerCompass() || !isBlacklisted(e.material())) {
                double w = e.effectiveWeight(mult);
                if (w > 0) {
                    ordinary.add(e);
                    weights.add(w);
                }
            }
        }
        if (ordinary.isEmpty()) {
            return;
        }

        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Picks a count in min..max inclusive. With min 3 and max 6, nextInt(4) gives 0..3, so
        // 3..6 items. reload() keeps max at least min, so the bound is always at least 1.
        int count = min + random.nextInt(max - min + 1);
        count = Math.min(count, size);

        // Random, distinct slots across the chest.
        List<Integer> slots = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            slots.add(i);
        }
        Collections.shuffle(slots, random);

        Set<String> seenCategories = new HashSet<>();
        int placed = 0;
        int safety = 0;
        // The cap of count * 10 attempts ends the loop when repeated categories or unbuildable
        // entries keep getting picked, so a chest can end up with fewer than count items. With
        // count 5, at most 50 picks are tried.
        while (placed < count && safety < count * 10) {
            safety++;
            LootEntry picked = pickWeighted(ordinary, weights, random);
            String category = uniqueKey(picked);
            // A second armor piece for the same slot, a second tracker compass or a repeated power
            // is thrown away, but it still uses up an attempt.
            if (category != null && !seenCategories.add(category)) {
                continue;
            }
            ItemStack stack = createItem(picked, random);
            if (stack == null) {
                continue;
            }
            // placed stays below count, and count is at most size, so each item lands in a
            // different shuffled slot.
            inventory.setItem(slots.get(placed), stack);
            placed++;
        }

        // Chance to add a power item in the next free slot.
        // The power item does not count toward count. It goes into the first shuffled slot the
        // loop left unused, and only if one is still free. It uses the raw weights, with no bonus
        // and no blacklist check.
        if (!powerEntries.isEmpty() && placed < size && random.nextDouble() < powerChance) {
            ItemStack powerItem = createItem(pickWeighted(powerEntries, powerWeights, random), random);
            if (powerItem != null) {
                inventory.setItem(slots.get(placed), powerItem);
            }
        }
    }

    /** Weighted pick; the list is never empty when called from {@link #fillChest}. */
    private LootEntry pickWeighted(List<LootEntry> entries, List<Double> weights, ThreadLocalRandom random) {
        double total = 0;
        for (double w : weights) {
            total += w;
        }
        // roll lies in [0, total), and the first entry that takes it below zero wins. With weights
        // 1 and 3 and a roll of 2.5, the first entry leaves 1.5 and the second leaves -1.5, so the
        // second is picked. The return after the loop covers floating-point rounding at the top
        // end.
        double roll = random.nextDouble() * total;
        for (int i = 0; i < entries.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0) {
                return entries.get(i);
            }
        }
        return entries.get(entries.size() - 1);
    }

    /**
     * Key allowing only one of its kind per chest: one per armor slot, the tracker
     * compass and each power. Null means duplicates are allowed.
     */
    private String uniqueKey(LootEntry entry) {
        if (entry.trackerCompass()) {
            return "tracker_compass";
        }
        if (entry.power() != null) {
            return "power:" + entry.power();
        }
        // Only ordinary entries get here, and parseEntry always gives those a material.
        String name = entry.material().getKey().getKey();
        if (name.endsWith("_helmet")) {
            return "armor:head";
        }
        if (name.endsWith("_chestplate")) {
            return "armor:chest";
        }
        if (name.endsWith("_leggings")) {
            return "armor:legs";
        }
        if (name.endsWith("_boots")) {
            return "armor:feet";
        }
        return null;
    }

    /** Builds the ItemStack for an entry, null when nothing can be built. */
    private ItemStack createItem(LootEntry entry, ThreadLocalRandom random) {
        if (entry.trackerCompass()) {
            return createTrackerCompass();
        }
        if (entry.power() != null) {
            return powerFactory == null ? null : powerFactory.apply(entry.power());
        }
        int amount = entry.min() + random.nextInt(entry.max() - entry.min() + 1);
        // The amount is capped to the material's stack size, so a max of 64 on a 16-stack item
        // gives at most 16.
        ItemStack stack = new ItemStack(entry.material(), Math.min(amount, entry.material().getMaxStackSize()));

        // One enchant roll for the whole stack; all enchantments go in unsafe.
        double chance = entry.enchantChance() >= 0 ? entry.enchantChance() : enchantChance;
        // The roll is all or nothing. Either every listed enchantment is added or none are. Unsafe
        // adds allow levels beyond the vanilla limits.
        if (!entry.enchantments().isEmpty() && random.nextDouble() < chance) {
            for (Map.Entry<Enchantment, Integer> e : entry.enchantments().entrySet()) {
                stack.addUnsafeEnchantment(e.getKey(), e.getValue());
            }
        }

        Component displayName = entryName(entry);
        if (displayName != null || entry.potionType() != null) {
            ItemMeta meta = stack.getItemMeta();
            if (meta != null) {
                if (displayName != null) {
                    meta.displayName(displayName);
                }
                // The potion is set only when the material's meta is PotionMeta. For any other
                // item it is ignored.
                if (entry.potionType() != null && meta instanceof PotionMeta potionMeta) {
                    potionMeta.setBasePotionType(entry.potionType());
                }
                stack.setItemMeta(meta);
            }
        }
        return stack;
    }

    /** The tracker compass, tagged in its PDC. */
    public ItemStack createTrackerCompass() {
        ItemStack stack = new ItemStack(Material.COMPASS);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            Msg msg = Msg.get();
            if (msg != null) {
                String name = msg.raw("loot.tracker.name");
                // An empty lang value keeps the vanilla compass name.
                if (!name.isEmpty()) {
                    meta.displayName(plain(Msg.color(name)));
                }
                List<Component> lore = new ArrayList<>();
                for (String line : msg.list("loot.tracker.lore")) {
                    lore.add(plain(Msg.color(line)));
                }
                if (!lore.isEmpty()) {
                    meta.lore(lore);
                }
            }
            // isTrackerCompass checks only that the key is present, not its value.
            meta.getPersistentDataContainer().set(trackerKey, PersistentDataType.BYTE, (byte) 1);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /** Whether an item is a tracker compass, checked via its PDC tag. */
    public boolean isTrackerCompass(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(trackerKey, PersistentDataType.BYTE);
    }

    /**
     * Display name of a loot item: an optional lang override wins over the raw
     * line in loot.yml. Add {@code loot.<id>.name} to the locale files to
     * translate an entry — the name in loot.yml stays as the fallback.
     */
    private static Component entryName(LootEntry entry) {
        String raw = entry.name();
        Msg msg = Msg.get();
        if (msg != null && entry.id() != null) {
            String key = "loot." + entry.id() + ".name";
            if (msg.has(key)) {
                raw = msg.raw(key);
            }
        }
        return raw == null || raw.isEmpty() ? null : plain(Msg.color(raw));
    }

    private static Component plain(Component component) {
        // Custom item names show in italics unless italic is turned off. This turns it off only
        // where the text did not set it itself.
        return component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    private void warnOnce(String id, String message) {
        if (warned.add(id)) {
            plugin.getLogger().warning(message);
        }
    }

    private static double clamp01(double value) {
        return Math.max(0, Math.min(1, value));
    }

    private static String str(Object value) {
        if (value == null) {
            return null;
        }
        // Blank and whitespace-only values count as absent.
        String s = String.valueOf(value).trim();
        return s.isEmpty() ? null : s;
    }

    private static double num(Object value, double def) {
        if (value instanceof Number n) {
            return n.doubleValue();
        }
        if (value == null) {
            return def;
        }
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    private static boolean bool(Object value) {
        if (value instanceof Boolean b) {
            return b;
        }
        // Strings count as true only for true, in any case.
        return value != null && Boolean.parseBoolean(String.valueOf(value).trim());
    }

    /**
     * Takes either a YAML list or a single scalar, so enchantments: sharpness:2 works without list
     * syntax.
     */
    private static List<String> strList(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object o : list) {
                String s = str(o);
                if (s != null) {
                    out.add(s);
                }
            }
        } else {
            String s = str(value);
            if (s != null) {
                out.add(s);
            }
        }
        return out;
    }
}
