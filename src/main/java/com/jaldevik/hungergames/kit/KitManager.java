/*
 * Loads kit definitions from kits.yml into an ordered in-memory map, parsing prices, per-level
 * item lines and ability settings, and registers a permission node per kit. It then serves
 * lookups, owned levels, the selected kit, purchases and the per-round handout of items. Purchases
 * and selections go through a single KitDataStore, SQL or YAML, chosen from the stats storage
 * setting; while that setting is still undecided the choice is retried through the scheduler.
 * reload() has to run first: until a store exists and reports a player as loaded, select and buy
 * refuse that player. Purchase answers come back asynchronously and are finished on the main
 * thread, and a per-player in-flight set stops a level from being bought twice.
 */
package com.jaldevik.hungergames.kit;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.shared.ImportResult;
import com.jaldevik.hungergames.shared.KitDataStore;
import com.jaldevik.hungergames.shared.SharedData;
import com.jaldevik.hungergames.shared.SqlKitDataStore;
import com.jaldevik.hungergames.shared.StoreResult;
import com.jaldevik.hungergames.shared.YamlKitDataStore;
import com.jaldevik.hungergames.stats.PlayerStats;
import com.jaldevik.hungergames.util.Msg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;
import org.bukkit.potion.PotionType;

/**
 * Shop of kits:
 *  - kits with 3 upgrade levels (get more gear),
 *  - buyable with PvP points,
 *  - only ONE can be chosen; it is given at the start of each round,
 *  - a kit can also give an ability item.
 *
 * Everything (kits, items, prices, permissions and abilities) lives in
 * kits.yml; the SERVER ADMIN can add kits of their own there.
 * Purchases and the selected kit are persisted via KitDataStore (MySQL shared
 * by every server, or a YAML file standalone).
 */
public final class KitManager {

    /**
     * Upper bound for every level: priceFor, items and level() clamp to it, and parseKit only
     * reads levels 1 up to this value.
     */
    public static final int MAX_LEVEL = 3;

    /**
     * A kits.yml whose file-version is this value or higher is never treated as a legacy file,
     * whatever kit ids it holds.
     */
    private static final int FILE_VERSION = 2;

    /** Ids of kits 0.5 used; a yml carrying one of them gets replaced by the new default. */
    private static final Map<String, String> LEGACY_IDS = Map.of(
            "superviviente", "survivor", "arquero", "archer", "guerrero", "warrior",
            "explorador", "explorer", "trampero", "trapper", "ilusionista", "illusionist",
            "medico", "medic");

    /**
     * Translatable texts from the default kits.yml, indexed by "&lt;id&gt;.name" / "&lt;id&gt;.description".
     * A kits.yml entry still equal to these is a default untouched by the admin, so the message
     * bundle applies; a customized entry always wins. Updated by every reload.
     */
    private static volatile Map<String, String> STOCK_TEXTS = Map.of();

    /**
     * Built only by parseKit. The id is always lowercase, prices always holds at least one entry,
     * and levels only has keys for the levels present in the yml, in the range 1 to MAX_LEVEL.
     */
    public record Kit(String id, String configName, Material icon, String configDescription,
                      int[] prices, Map<Integer, List<ItemStack>> levels,
                      String ability, int abilityLevel, boolean enabled, String permission) {

        /**
         * The price of a level of this kit (1 .. MAX_LEVEL). Levels past the end of the list use
         * the last price.
         */
        public int priceFor(int targetLevel) {
            // Clamps the level to 1..MAX_LEVEL, then converts it to a zero-based index. With
            // prices [100, 250], target 3 gives i = 2, which is past the end, so 250 is returned;
            // target 0 is clamped to 1 and gives 100.
            int i = Math.max(1, Math.min(MAX_LEVEL, targetLevel)) - 1;
            // Relies on prices never being empty, which parsePrices guarantees.
            return i < prices.length ? prices[i] : prices[prices.length - 1];
        }

        /** Display name, translated when the kit is still the default one. */
        public String name() {
            return text("name", configName);
        }

        /** Display description, translated when the kit is still the default one. */
        public String description() {
            return text("description", configDescription);
        }

        private String text(String suffix, String configValue) {
            // The lookup key uses the lowercase id, which matches because both parseKit and
            // readStockTexts lowercase kit ids.
            String stock = STOCK_TEXTS.get(id + "." + suffix);
            // A null stock means the kit is not in the jar's kits.yml (an admin-added kit). The
            // message bundle is still consulted for it, so a kit.<id>.* key there overrides the
            // admin's text.
            if (stock == null || configValue == null || stock.equals(configValue)) {
                // Not customized (or nothing to compare against): use the message bundle if it
                // has a text for this kit, otherwise the configuration value.
                Msg msg = Msg.get();
                String msgKey = "kit." + id + "." + suffix;
                // Falls back to the kits.yml value when no bundle is available or the bundle has
                // no key for this kit.
                return msg != null && msg.has(msgKey) ? msg.raw(msgKey) : configValue;
            }
            return configValue; // Customized by the admin, whatever it says
        }

        /** Has a usable ability item. */
        public boolean hasAbility() {
            // A blank value or "none" in any case means no ability. "none" is also what parseKit
            // uses when the key is missing.
            return ability != null && !ability.isBlank() && !"none".equalsIgnoreCase(ability);
        }

        /** Items it gives at a certain level (0 -> nothing). */
        public List<ItemStack> items(int playerLevel) {
            // Walks down from the clamped level to 1, so a level without its own items section
            // reuses the nearest lower one. With levels 1 and 3 defined, level 2 gets level 1's
            // items. Level 0 or below skips the loop and yields an empty list.
            for (int lvl = Math.min(MAX_LEVEL, playerLevel); lvl >= 1; lvl--) {
                List<ItemStack> found = levels.get(lvl);
                // A level that is present but whose item lines all failed is stored as an empty
                // list. It is not null, so it stops the walk and gives nothing instead of falling
                // back.
                if (found != null) {
                    // Returns clones in a mutable list, so giveKit can append the ability item and
                    // the inventory can merge stacks without altering the configured ItemStacks.
                    List<ItemStack> copies = new ArrayList<>(found.size());
                    for (ItemStack item : found) {
                        copies.add(item.clone());
                    }
                    return copies;
                }
            }
            return new ArrayList<>();
        }
    }

    private final HungerGamesPlugin plugin;
    /**
     * Insertion order follows kits.yml. The fallback choice in both selected methods depends on
     * it, because it picks the first usable kit.
     */
    private final Map<String, Kit> kits = new LinkedHashMap<>();
    /** Single storage point for kit purchases and selections. */
    private KitDataStore store;
    /**
     * Ensures at most one deferred chooseStore task is pending at any time.
     */
    private boolean storeDeferred;  // a kit store choice is already scheduled
    /**
     * Makes the "waiting for the stats storage" warning appear once per plugin run rather than on
     * every retry.
     */
    private boolean storeWaitWarned;  // the deferral wait has already been reported
    /**
     * Holds a UUID from the moment a buy is handed to the store until finishPurchase handles the
     * answer on the main thread.
     */
    private final Set<UUID> purchasing = new HashSet<>(); // purchase in flight against the store
    /**
     * Reset by every successful reload to the ability-strength value, clamped to 0.1..1.0.
     */
    private double abilityStrength = 0.5;
    /** Permission nodes we registered; ours to remove on reload, so a removed kit does not
     *  leave a stale node behind. */
    private final Set<String> registeredPermissions = new HashSet<>();

    public KitManager(HungerGamesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads kits.yml. If it does not load, the last good set of kits is kept, so a kits.yml with
     * YAML syntax errors is never mistaken for "a server with no kits".
     */
    public void reload() {
        // Snapshot of the stock kits.yml texts for translatable name/description.
        STOCK_TEXTS = readStockTexts();

        // The admin's copy in the plugin data folder, not the resource inside the jar.
        File file = new File(plugin.getDataFolder(), "kits.yml");
        if (!file.exists()) {
            // Writes the bundled default only when the file is missing, so an existing file is
            // never overwritten here.
            plugin.saveResource("kits.yml", false);
        }

        // Null means the file failed to load. The whole parsing block below is then skipped, which
        // leaves the current kits and permissions untouched.
        YamlConfiguration yml = loadKitsFile(file);

        if (yml != null && isLegacyKitsFile(yml)) {
            // A kits.yml from 0.5 with Spanish ids and its old prices: replace it with the new
            // default. The old file is kept as kits.yml.old-0.5 so the admin can still recover
            // custom kits.
            File legacy = new File(plugin.getDataFolder(), "kits.yml.old-0.5");
            try {
                // Moves the old file before copying the default with replace = true. If the move
                // throws, the default is never written, and the legacy yml loaded above is parsed
                // as it is.
                Files.move(file.toPath(), legacy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                plugin.saveResource("kits.yml", true);
                // Re-reads the freshly written default. If it cannot be loaded, yml becomes null
                // and the previous kits are kept.
                yml = loadKitsFile(file);
                plugin.getLogger().warning("kits.yml from 0.5 (Spanish kit ids, old prices) was "
                        + "replaced by the new default. Your old file is kits.yml.old-0.5; purchased "
                        + "kits are kept.");
            } catch (IOException e) {
                plugin.getLogger().warning("Could not replace the old kits.yml: " + e.getMessage());
            }
        }

        if (yml != null) {
            // Clamps the configured value, so 2.5 becomes 1.0 and 0 becomes 0.1. A missing key
            // gives 0.5.
            abilityStrength = Math.max(0.1, Math.min(1.0, yml.getDouble("ability-strength", 0.5)));

            // Build into a new map and only swap it in once it is complete, so an exception
            // halfway never replaces a complete set of kits with a partial one.
            Map<String, Kit> loaded = new LinkedHashMap<>();
            ConfigurationSection section = yml.getConfigurationSection("kits");
            if (section != null) {
                // Reads only the direct children of "kits", each one a kit id.
                for (String kitId : section.getKeys(false)) {
                    try {
                        // When two ids differ only in case, both lowercase to the same id, and the
                        // one read later replaces the earlier one in the map.
                        Kit kit = parseKit(kitId, section.getConfigurationSection(kitId));
                        if (kit != null) {
                            loaded.put(kit.id(), kit);
                        }
                    } catch (RuntimeException e) {
                        plugin.getLogger().warning("kits.yml: the kit '" + kitId
                                + "' could not be loaded and was skipped: " + e);
                    }
                }
            }
            // Swaps the complete new set in only after every kit has been parsed.
            kits.clear();
            kits.putAll(loaded);
            // Runs after the swap, because the nodes are derived from the kits now in the map.
            registerPermissions();
        }

        // Only the first load picks a backend. Later reloads keep the existing store and only
        // reload its data.
        if (store == null) {
            chooseStore(false);  // first load: schedule without waiting
        }
        if (store != null) {
            // Maps any leftover Spanish kit ids to their English id; afterwards warn about the
            // id length limit of the shared store.
            store.reload(this::legacyTarget);
            warnLongIds();
        }

        plugin.getLogger().info("Kits loaded: " + kits.size());
    }

    /**
     * The name and description per kit id out of the ORIGINAL kits.yml inside the plugin jar,
     * to tell default texts apart from admin edits.
     */
    private Map<String, String> readStockTexts() {
        // Reads the copy bundled in the jar, so admin edits in the data folder never become the
        // reference texts.
        try (InputStream in = plugin.getResource("kits.yml")) {
            if (in == null) {
                return Map.of();
            }
            ConfigurationSection section = YamlConfiguration
                    .loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getConfigurationSection("kits");
            if (section == null) {
                return Map.of();
            }
            Map<String, String> texts = new HashMap<>();
            for (String kitId : section.getKeys(false)) {
                // Lowercased to match the kit ids that parseKit builds.
                String key = kitId.toLowerCase(Locale.ROOT);
                String name = section.getString(kitId + ".name");
                String description = section.getString(kitId + ".description");
                if (name != null) {
                    texts.put(key + ".name", name);
                }
                if (description != null) {
                    texts.put(key + ".description", description);
                }
            }
            // An immutable snapshot, because it is published through the volatile field and read
            // by every Kit.text call.
            return Map.copyOf(texts);
        } catch (IOException | RuntimeException e) {
            // On any failure the map is empty. Every kit then counts as not customized, so bundle
            // texts win wherever they exist.
            return Map.of();
        }
    }

    /**
     * With the shared storage, a kit id that does not fit the database is unusable: a purchase
     * fails before it is charged and a selection is not saved. Warn about it up front, instead of
     * failing only when a player tries that kit.
     */
    private void warnLongIds() {
        // The check only applies to the shared SQL store. The YAML store is skipped.
        if (store == null || !store.isShared()) {
            return;
        }
        // Checks every configured id, including kits that are disabled.
        for (String id : kits.keySet()) {
            if (!SharedData.idFits(id)) {
                plugin.getLogger().warning("kits.yml: the kit id '" + id + "' is longer than "
                        + "64 characters and cannot be stored in MySQL: "
                        + "buying it fails (nothing is charged) and choosing it is not saved. Use a shorter id.");
            }
        }
    }

    /**
     * Choose the backend, following the stats storage. While that is still undecided (null),
     * the choice is retried later through the scheduler instead of blocking.
     */
    private void chooseStore(boolean blocking) {
        // Three states: null means the stats storage is still undecided, TRUE means MySQL and
        // FALSE means the YAML file.
        Boolean wantSql = SharedData.wantsSql(plugin);
        if (wantSql == null) {
            // Only the deferred retries pass blocking = true, so the first, non-blocking call from
            // reload never logs this warning.
            if (blocking && !storeWaitWarned) {
                storeWaitWarned = true;
                plugin.getLogger().warning("Kits: waiting for the stats storage (MySQL) before reading "
                        + "the kit purchases; kits cannot be bought or chosen meanwhile.");
            }
            if (storeDeferred) {
                return;
            }
            storeDeferred = true;
            // The retry clears the flag first. If the storage is still undecided,
            // chooseStore(true) schedules another try 20 ticks later, which forms a polling loop
            // that runs until a backend is picked.
            Runnable chooseLater = () -> {
                storeDeferred = false;
                // A later reload may have chosen the store before this task ran.
                if (store != null) {
                    return; // chosen in the meantime
                }
                chooseStore(true);
                if (store != null) {
                    // Repeats the steps reload() performs after a store becomes available, because
                    // reload returned before one existed.
                    store.reload(this::legacyTarget);
                    warnLongIds();
                }
            };
            try {
                if (blocking) {
                    Bukkit.getScheduler().runTaskLater(plugin, chooseLater, 20L);
                } else {
                    Bukkit.getScheduler().runTask(plugin, chooseLater);
                }
            } catch (RuntimeException e) {
                // Clearing the flag lets the next reload or retry try to schedule again, instead
                // of staying blocked by a pending task that does not exist.
                storeDeferred = false; // scheduler unavailable: let the next try schedule again
            }
            return;
        }
        if (Boolean.TRUE.equals(wantSql)) {
            // The SQL store gets the same legacy id mapper that reload passes to store.reload.
            SqlKitDataStore sql = new SqlKitDataStore(plugin, this::legacyTarget);
            this.store = sql;
            // begin() is called after store is assigned, so the field already points to this
            // instance when it starts.
            sql.begin();
            plugin.getLogger().info("Kits: purchases are stored in MySQL (shared by every server).");
        } else {
            this.store = new YamlKitDataStore(plugin);
        }
    }

    /* ------------------------------------------------------------------
     * YAML -> MySQL import (only on the MySQL store).
     * ------------------------------------------------------------------ */

    /**
     * Copies the YAML kit purchases into the network MySQL.
     * Only on the MySQL store; null otherwise.
     */
    public CompletableFuture<ImportResult> importYaml(boolean replace) {
        // Returns null both for the YAML store and before any store exists, so callers must handle
        // null.
        return store instanceof SqlKitDataStore sql ? sql.importYaml(replace) : null;
    }

    /** Whether the shared MySQL store is active (and thus importable). */
    public boolean isShared() {
        return store != null && store.isShared();
    }

    /** Load the yml; null (with a clear error) if it does not load, to keep the previous kits. */
    private YamlConfiguration loadKitsFile(File file) {
        // Uses a fresh configuration on every call, so a failed load returns null and no half-read
        // state is left behind.
        YamlConfiguration yml = new YamlConfiguration();
        try {
            yml.load(file);
            return yml;
        } catch (IOException | InvalidConfigurationException | RuntimeException e) {
            Logger log = plugin.getLogger();
            log.severe("==================================================================");
            log.severe("kits.yml could NOT be loaded (YAML syntax error or unreadable file).");
            // The wording depends on whether a previous set of kits is still in memory.
            log.severe(kits.isEmpty()
                    ? "No kits are available until it is fixed."
                    : "The kits loaded before (" + kits.size() + ") are kept until it is fixed.");
            log.severe("Fix the file (check indentation, quotes and ':') and run /hg reload.");
            log.severe("Error: " + e.getMessage());
            log.severe("==================================================================");
            return null;
        }
    }

    /** Parse a kit section; null if it is not a section (a warning explains why). */
    private Kit parseKit(String id, ConfigurationSection s) {
        if (s == null) {
            plugin.getLogger().warning("kits.yml: '" + id + "' is not a kit section, skipped.");
            return null;
        }
        // Lowercased after the null check, so ids in kits.yml are case-insensitive and every
        // stored id is lowercase.
        id = id.toLowerCase(Locale.ROOT);

        // An unknown icon name, or one that is not an item, falls back to CHEST when the record is
        // built below.
        Material icon = Material.matchMaterial(s.getString("icon", "chest"));
        // The raw value is passed so parsePrices can tell a missing key, a scalar and a list
        // apart.
        int[] prices = parsePrices(id, s.get("prices", null));

        Map<Integer, List<ItemStack>> levels = new LinkedHashMap<>();
        for (int lvl = 1; lvl <= MAX_LEVEL; lvl++) {
            // Keys are "levels.1" to "levels.<MAX_LEVEL>". Any higher level in the yml is ignored.
            Object raw = s.get("levels." + lvl, null);
            if (raw != null) {
                List<ItemStack> items = new ArrayList<>();
                // A single scalar is treated as a one-item list.
                for (Object item : raw instanceof List<?> ? (List<?>) raw : List.of(raw)) {
                    // A null entry is passed on as null, and parseItemUnsafe returns null for it
                    // without a warning.
                    ItemStack parsed = parseItem(item == null ? null : String.valueOf(item));
                    if (parsed != null) {
                        items.add(parsed);
                    }
                }
                // Stores an immutable list for each level present, even if every line in it was
                // skipped.
                levels.put(lvl, List.copyOf(items));
            }
        }
        // Empty -> unrestricted: no permission is needed to buy/choose it.
        String permission = s.getString("permission", "hg.kit." + id);

        // The permission defaults to hg.kit.<id>. An explicit empty value makes the kit
        // unrestricted. The ability-level default of 99 is above MAX_LEVEL, so an ability is only
        // handed out when ability-level is set.
        return new Kit(
                id,
                s.getString("name", id),
                icon == null || !icon.isItem() ? Material.CHEST : icon,
                s.getString("description", ""),
                prices,
                levels,
                s.getString("ability", "none"),
                s.getInt("ability-level", 99),
                s.getBoolean("enabled", true),
                permission == null ? "" : permission.trim());
    }

    /**
     * Reads the per-level prices of a kit.
     * Missing or no valid entries -> [0, 0, 0] (free); a bare value that is not a list
     * applies to every level.
     */
    private int[] parsePrices(String id, Object raw) {
        List<?> entries;
        // A yml list such as [100, 250, 500] is used entry by entry.
        if (raw instanceof List<?> list) {
            entries = list;
        } else if (raw == null) {
            // Only a completely missing key lands here. An explicit empty list passes the first
            // branch and gets the "no valid prices" warning below.
            plugin.getLogger().warning("kits.yml: the kit '" + id + "' has no 'prices', so it is"
                    + " FREE. Use prices: [0, 0, 0] if that is what you want.");
            return new int[]{0, 0, 0};
        } else {
            plugin.getLogger().warning("kits.yml: 'prices' of the kit '" + id + "' is not a list ("
                    + raw + "). Use prices: [buy, level 2, level 3]. The value is used for every level.");
            // A bare value such as 200 becomes a one-entry list, and priceFor reuses that last
            // price for every level.
            entries = List.of(raw);
        }

        List<Integer> out = new ArrayList<>();
        for (Object entry : entries) {
            Integer price = null;
            if (entry instanceof Number n) {
                // Numbers are truncated to int, so 12.9 becomes 12.
                price = n.intValue();
            } else if (entry != null) {
                try {
                    // Text entries are trimmed and parsed, so " 150 " becomes 150, while "abc"
                    // stays null and is skipped.
                    price = Integer.parseInt(String.valueOf(entry).trim());
                } catch (NumberFormatException ignored) {
                }
            }
            if (price == null) {
                plugin.getLogger().warning("kits.yml: bad price '" + entry
                        + "' in the kit '" + id + "', ignored.");
                continue;
            }
            // A negative price is clamped to 0, which makes that level free.
            out.add(Math.max(0, price));
        }
        if (out.isEmpty()) {
            plugin.getLogger().warning("kits.yml: the kit '" + id
                    + "' has no valid prices, so it is FREE.");
            return new int[]{0, 0, 0};
        }
        // The array length equals the number of valid entries, anywhere from 1 to more than
        // MAX_LEVEL. priceFor handles every length.
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Tells whether this kits.yml is one from 0.5: it has no file-version marker of the current
     * version and contains one of the old Spanish kit ids. A current marker means the file is
     * never touched, even if the admin left Spanish sections behind.
     */
    private static boolean isLegacyKitsFile(YamlConfiguration yml) {
        // The true flag reads only the value in the file itself, so a default value in the
        // configuration never counts as a version marker.
        if (yml.contains("file-version", true) && yml.getInt("file-version") >= FILE_VERSION) {
            return false;
        }
        ConfigurationSection section = yml.getConfigurationSection("kits");
        if (section == null) {
            return false;
        }
        for (String id : section.getKeys(false)) {
            // Matched case-insensitively. A single Spanish id is enough to mark the file as
            // legacy.
            if (LEGACY_IDS.containsKey(id.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /** Maps a pre-0.5 (Spanish) kit id to its English id; null if it must not be redirected. */
    private String legacyTarget(String id) {
        if (id == null) {
            return null;
        }
        // For example, "Arquero" maps to "archer", unless a kit called arquero is currently
        // configured, in which case the result is null.
        String key = id.toLowerCase(Locale.ROOT);
        // A currently configured kit keeps its id.
        return kits.containsKey(key) ? null : LEGACY_IDS.get(key);
    }

    /** Registers a node per kit, as a child of hg.kit.* so that node grants them all. */
    private void registerPermissions() {
        PluginManager pm = Bukkit.getPluginManager();
        // Remove our previous nodes first, so a kit that was renamed or removed does not keep
        // its node.
        for (String old : registeredPermissions) {
            // Removes every node from the previous reload before re-adding, so a renamed or
            // deleted kit loses its node.
            try {
                pm.removePermission(old);
            } catch (RuntimeException ignored) {
                // A failed removal must not stop the rest of the reload.
            }
        }
        // Cleared up front, so a kit whose registration fails below is not removed again on the
        // next reload.
        registeredPermissions.clear();
        for (Kit kit : kits.values()) {
            // Lowercased before the checks, so duplicate and existing-node comparisons are not
            // sensitive to case.
            String node = kit.permission().toLowerCase(Locale.ROOT);
            // Only our own hg.kit.* nodes that nobody registered yet.
            if (node.isEmpty() || !node.startsWith("hg.kit.") || "hg.kit.*".equals(node)
                    || registeredPermissions.contains(node) || pm.getPermission(node) != null) {
                continue;
            }
            try {
                // PermissionDefault.TRUE grants the node to everyone who is not explicitly denied
                // it.
                Permission perm = new Permission(node, "Buy and choose the kit " + kit.id(),
                        PermissionDefault.TRUE);
                pm.addPermission(perm);
                registeredPermissions.add(node);
                // The admin wildcard automatically covers it.
                perm.addParent("hg.kit.*", true);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Could not register the permission " + node + ": " + e.getMessage());
            }
        }
    }

    /**
     * Returns a new list of the enabled kits in kits.yml order. Disabled kits still stay
     * resolvable through get.
     */
    public List<Kit> all() {
        List<Kit> enabled = new ArrayList<>();
        for (Kit kit : kits.values()) {
            if (kit.enabled()) {
                enabled.add(kit);
            }
        }
        return enabled;
    }

    /**
     * Looks up a kit by id; also accepts a pre-0.5 (Spanish) id, so an old id keeps working
     * instead of showing "unknown kit".
     */
    public Kit get(String id) {
        if (id == null) {
            return null;
        }
        // Lookups are case-insensitive because every stored id is lowercase.
        String key = id.toLowerCase(Locale.ROOT);
        Kit kit = kits.get(key);
        // The legacy mapping only applies when no kit has that exact id, so a configured "arquero"
        // kit wins over the redirect to archer.
        if (kit == null && LEGACY_IDS.containsKey(key)) {
            kit = kits.get(LEGACY_IDS.get(key));
        }
        return kit;
    }

    /**
     * Level owned of a kit (0 = not purchased). A FREE kit (priceFor(1) == 0) always counts as
     * at least level 1.
     */
    public int level(UUID uuid, Kit kit) {
        // Reads 0 while no store exists, so only free kits count as owned at that point.
        int level = store == null ? 0 : store.level(uuid, kit.id());
        // For example, with prices [0, 200, 500] a player with nothing stored still owns level 1
        // and can select or upgrade it.
        if (level == 0 && kit.priceFor(1) == 0) {
            level = 1;
        }
        // A stored level of 5 becomes 3, and a negative one becomes 0.
        return Math.max(0, Math.min(MAX_LEVEL, level));
    }

    /** Whether the player may use the kit (no permission set, or has its node). */
    public boolean hasPermission(Player player, Kit kit) {
        // An empty permission, either set explicitly or left after trimming, means no node is
        // needed.
        return kit.permission().isEmpty() || player.hasPermission(kit.permission());
    }

    /** The selected kit, enabled and owned; permissions are not checked here. */
    public Kit selected(UUID uuid) {
        // The stored id goes through get, so an old Spanish id still resolves. Without a store,
        // get(null) returns null and the fallback loop runs.
        Kit selected = get(store == null ? null : store.selected(uuid));
        if (selected != null && selected.enabled() && level(uuid, selected) > 0) {
            return selected;
        }
        // Falls back to the first enabled kit the player owns, in kits.yml order. Because free
        // kits count as owned, a free kit is the usual fallback.
        for (Kit kit : kits.values()) { // no usable selection: default to the first usable one
            if (kit.enabled() && level(uuid, kit) > 0) {
                return kit;
            }
        }
        return null; // no usable kit
    }

    /** The selected kit that this player CAN use right now (fallback included); null if none. */
    public Kit selected(Player player) {
        UUID uuid = player.getUniqueId();
        Kit selected = selected(uuid);
        // The stored selection is already filtered for being enabled and owned; this step adds the
        // permission check.
        if (selected != null && hasPermission(player, selected)) {
            return selected;
        }
        // The second loop also applies the permission test, so a player denied every owned kit
        // gets null.
        for (Kit kit : kits.values()) { // selection lacks the permission: the first allowed one
            if (kit.enabled() && level(uuid, kit) > 0 && hasPermission(player, kit)) {
                return kit;
            }
        }
        return null;
    }

    /** Checks performed on every kit action; sends the reason and plays the deny sound. */
    private boolean canUse(Player player, Kit kit) {
        // A disabled kit is reported before a missing permission, so the player sees only one
        // reason.
        if (!kit.enabled()) {
            plugin.msg().send(player, "kit.message.disabled", "kit", kit.name());
            deny(player);
            return false;
        }
        if (!hasPermission(player, kit)) {
            plugin.msg().send(player, "kit.message.no-permission", "kit", kit.name());
            deny(player);
            return false;
        }
        return true;
    }

    /** Sound for a denied click. */
    private void deny(Player player) {
        // The first argument is a sound key, the second its fallback sound specification.
        plugin.msg().playSound(player, "kit-deny", "entity.villager.no 1 1");
    }

    /* ------------------------------------------------------------------
     * Actions.
     * ------------------------------------------------------------------ */

    /** Choose the kit (it does NOT give items on select). */
    public void select(Player player, Kit kit) {
        // The checks run in this order. loaded() also ensures store is not null for the
        // setSelected call below.
        if (!canUse(player, kit) || !loaded(player)) {
            return;
        }
        if (level(player.getUniqueId(), kit) <= 0) {
            // The message shows the level-1 price, which is the cost of unlocking the kit.
            plugin.msg().send(player, "kit.message.locked", "kit", kit.name(), "price", kit.priceFor(1));
            deny(player);
            return;
        }
        // Saves only the choice. The items come later, from giveKit.
        store.setSelected(player.getUniqueId(), kit.id());
        plugin.msg().send(player, "kit-selected", "kit", kit.name());
        plugin.msg().playSound(player, "kit-select", "ui.button.click 1 1");
    }

    /**
     * Buy the next level. The purchase is handed to the store, which answers asynchronously;
     * the result is reported by finishPurchase.
     */
    public void buyOrUpgrade(Player player, Kit kit) {
        if (!canUse(player, kit) || !loaded(player)) {
            return;
        }
        UUID uuid = player.getUniqueId();
        // Refuses a second click while this player's earlier purchase is still waiting for the
        // store.
        if (purchasing.contains(uuid)) {
            // A second click before the first purchase finished must not buy the level twice.
            plugin.msg().send(player, "shared.message.busy");
            deny(player);
            return;
        }
        int current = level(uuid, kit);
        if (current >= MAX_LEVEL) {
            plugin.msg().send(player, "kit-max", "kit", kit.name());
            deny(player);
            return;
        }
        // For example, current 1 on a kit with prices [0, 200, 500] gives target 2 at price 200.
        int target = current + 1;
        int price = kit.priceFor(target);

        // A paid purchase needs the player's balance in memory; a free level does not.
        if (price > 0 && plugin.stats().cached(uuid) == null) {
            plugin.msg().send(player, "kit.message.loading");
            deny(player);
            return;
        }

        // Marked before the call, so a click during the asynchronous store call is caught by the
        // check above.
        purchasing.add(uuid);
        // Passes the raw stored level next to the computed current level. For a free kit those
        // differ, stored 0 against current 1. The current == 0 flag marks a first purchase.
        store.buy(uuid, kit.id(), store.level(uuid, kit.id()), target, current == 0, price)
                .whenComplete((result, err) -> finishPurchase(player, kit, current, target, price,
                        err == null && result != null ? result : StoreResult.FAILED));
    }

    /** Completes a buy once the store answered. */
    private void finishPurchase(Player player, Kit kit, int current, int target, int price, StoreResult result) {
        // The messages and the in-flight set below are only touched from the main thread.
        if (!Bukkit.isPrimaryThread()) {
            // Completed off the main thread (the plugin is stopping): only log it.
            plugin.getLogger().warning("Kits: the purchase of " + kit.id() + " by " + player.getName()
                    + " ended while the plugin was stopping (" + result + ").");
            return;
        }
        // Cleared before any offline check, so a player who logs out and back in is not left
        // marked as busy.
        purchasing.remove(player.getUniqueId());
        boolean online = player.isOnline();
        switch (result) {
            case SAVED -> {
                // A successful purchase made by an offline player is simply not announced.
                if (!online) {
                    return;
                }
                plugin.msg().send(player, current == 0 ? "kit-bought" : "kit-upgraded",
                        "kit", kit.name(), "level", target, "price", price);
                plugin.msg().playSound(player, "kit-buy", "entity.player.levelup 1 1.2");
            }
            case NO_POINTS -> {
                if (!online) {
                    return;
                }
                // Shows the balance from the cache, or 0 when the stats are no longer cached.
                PlayerStats stats = plugin.stats().cached(player.getUniqueId());
                plugin.msg().send(player, "kit-no-points", "price", price,
                        "points", stats == null ? 0 : stats.getPoints());
                deny(player);
            }
            default -> {
                // Any other result: the purchase was not saved.
                plugin.getLogger().warning("Kits: the purchase of " + kit.id() + " (level " + target
                        + ") by " + player.getName() + " was not saved (" + result
                        + "); no points were charged.");
                if (!online) {
                    return;
                }
                // A CONFLICT gets its own message. Any other result reports a failed save.
                String detail = result == StoreResult.CONFLICT
                        ? "shared.message.conflict" : "shared.message.save-failed";
                plugin.msg().send(player, detail, "item", kit.name(), "price", price);
                deny(player);
            }
        }
    }

    /** True if the player's data is loaded; warns them and plays the deny sound otherwise. */
    private boolean loaded(Player player) {
        // A missing store, for example while the backend choice is still deferred, counts as not
        // loaded.
        if (store != null && store.isLoaded(player.getUniqueId())) {
            return true;
        }
        plugin.msg().send(player, "shared.message.loading");
        deny(player);
        return false;
    }

    /** Flushes the store; true when there is no store. */
    public boolean flush() {
        // With no store there is nothing to write, so the call reports success.
        return store == null || store.flush();
    }

    /**
     * Gives the kit's items for the current level. The items are added to the inventory; only
     * the ones that do not fit are dropped at the player's feet.
     */
    public void giveKit(Player player) {
        // The kit (or none) is noted for mastery on every call.
        Kit kit = store != null && store.isLoaded(player.getUniqueId()) ? selected(player) : null;
        // The mastery tracker is told about every round, including rounds where the player has no
        // kit, noted as null.
        if (plugin.mastery() != null) {
            plugin.mastery().noteKit(player.getUniqueId(), kit == null ? null : kit.id());
        }
        // Nothing is handed out while the player's data is not loaded or no usable kit exists.
        if (kit == null) {
            return;
        }
        // Going through level() means a free kit with nothing stored still gives its level-1
        // items.
        int playerLevel = level(player.getUniqueId(), kit);

        // A fresh mutable list of clones, so appending the ability item is fine.
        List<ItemStack> provided = kit.items(playerLevel);
        // With the default ability-level of 99, no level up to MAX_LEVEL ever reaches it.
        if (kit.hasAbility() && playerLevel >= kit.abilityLevel()) {
            // A null power item is skipped, so the rest of the kit is still given.
            ItemStack power = plugin.powers().create(kit.ability(), abilityStrength);
            if (power != null) {
                provided.add(power);
            }
        }

        for (ItemStack item : provided) {
            // addItem returns the stacks that did not fit, and each of those is dropped at the
            // player's location.
            for (ItemStack leftover : player.getInventory().addItem(item).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
        }

        // The message is sent even when some items were dropped instead of stored.
        plugin.msg().send(player, "kit-given", "kit", kit.name(), "level", playerLevel);
    }

    public double abilityStrength() {
        return abilityStrength;
    }

    /* ------------------------------------------------------------------
     * Parser of item lines.
     * "MATERIAL [amount] [enchantment:level | potion:KEY]" e.g.
     *   IRON_SWORD 1
     *   ENDER_PEARL 8
     *   BOW power:4
     *   IRON_CHESTPLATE
     *   POTION 1 potion:STRONG_HEALING      (regular potion, vanilla PotionType)
     *   SPLASH_POTION 2 potion:FIRE_RESISTANCE
     *   LINGERING_POTION 1 potion:POISON
     * An amount too big for an int becomes the max stack size.
     * ------------------------------------------------------------------ */
    public ItemStack parseItem(String line) {
        // Any runtime error while parsing one line is logged and becomes null, so that item is
        // skipped.
        try {
            return parseItemUnsafe(line);
        } catch (RuntimeException e) { // a single bad line is skipped instead of breaking the kit
            plugin.getLogger().warning("kits.yml: bad item line '" + line + "', skipped (" + e + ")");
            return null;
        }
    }

    private ItemStack parseItemUnsafe(String line) {
        // A null line becomes an empty array. A blank line splits to a single empty string, which
        // the next check also rejects.
        String[] parts = line == null ? new String[0] : line.trim().split("\\s+");
        if (parts.length == 0 || parts[0].isEmpty()) {
            return null;
        }

        Material material = Material.matchMaterial(parts[0]);
        // Air and non-item materials are rejected, as well as unknown names.
        if (material == null || !material.isItem() || material.isAir()) {
            plugin.getLogger().warning("kits.yml: unknown item '" + parts[0] + "'");
            return null;
        }

        int idx = 1;
        int amount = 1;
        // Only a plain run of digits counts as an amount. "x2" or "-1" stays in the attribute
        // loop, where a token without ':' is ignored.
        if (parts.length > 1 && parts[1].matches("\\d+")) {
            try {
                amount = java.lang.Integer.parseInt(parts[1]);
            } catch (NumberFormatException huge) { // too big for an int: use the max stack size
                amount = material.getMaxStackSize();
                plugin.getLogger().warning("kits.yml: amount too big in '" + line + "', using " + amount);
            }
            idx = 2;
        }
        // For example, ENDER_PEARL 64 becomes 16, the pearl's max stack size, and an amount of 0
        // becomes 1.
        amount = Math.max(1, Math.min(amount, material.getMaxStackSize()));

        ItemStack item = new ItemStack(material, amount);
        // One meta object collects every attribute and is written back once at the end.
        ItemMeta meta = item.getItemMeta();
        for (; idx < parts.length; idx++) {
            // The limit of 2 keeps everything after the first colon, so "potion:minecraft:poison"
            // keeps "minecraft:poison" as its key.
            String[] ench = parts[idx].split(":", 2);
            if (ench.length != 2) {
                continue;
            }
            String enchKey = ench[0].toLowerCase(Locale.ROOT);
            if (enchKey.equals("potion")) { // the vanilla base potion type
                NamespacedKey k = key(ench[1]);
                PotionType type = k == null ? null : Registry.POTION.get(k);
                // A potion attribute on a material without PotionMeta, such as a sword, is
                // reported as an unknown potion.
                if (type == null || !(meta instanceof PotionMeta pm)) {
                    plugin.getLogger().warning("kits.yml: unknown potion '"
                            + ench[1] + "' in '" + line + "'");
                } else {
                    pm.setBasePotionType(type);
                }
                continue;
            }
            // For example, "power:4" gives the key "power", which resolves to minecraft:power in
            // the enchantment registry.
            NamespacedKey enchantmentKey = key(enchKey);
            Enchantment enchantment = enchantmentKey == null
                    ? null : Registry.ENCHANTMENT.get(enchantmentKey);
            if (enchantment == null) {
                plugin.getLogger().warning("kits.yml: unknown enchantment '" + enchKey + "' in '" + line + "'");
                continue;
            }
            // Without meta the enchantment cannot be stored, so the attribute is silently skipped.
            if (meta == null) {
                continue;
            }
            try {
                // The level is at least 1, and the true flag allows levels above the vanilla
                // maximum, such as sharpness:10.
                meta.addEnchant(enchantment, Math.max(1, java.lang.Integer.parseInt(ench[1])), true);
            } catch (NumberFormatException e) {
                plugin.getLogger().warning("kits.yml: bad enchantment level in '" + line + "'");
            }
        }
        // Without this write-back, the enchantments and potion type set on meta would never reach
        // the item.
        if (meta != null) {
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Turns a yml potion/enchantment name into a registry key. Trims and lowercases so it
     * matches the registry (whose NamespacedKeys are lowercase); null for an empty or
     * malformed key.
     */
    private static NamespacedKey key(String raw) {
        // A null or blank name is rejected before the key is parsed.
        String key = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) {
            return null;
        }
        try {
            // A name without a namespace, such as "power", gets the minecraft namespace.
            return NamespacedKey.fromString(key);
        } catch (IllegalArgumentException malformed) { // not shaped like a key
            // A malformed name gives null, the same as an empty one, so callers check for null
            // only.
            return null;
        }
    }
}
