/*
 * Loads the cosmetic catalogue from cosmetics.yml and keeps each player's purchases and equipped
 * choices in a data store. The store is MySQL when stats use MySQL, otherwise YAML. enable must
 * run first: it installs the file, creates the effects, picks the store, loads everything and
 * registers the listener. reload can then run again, and it keeps the old catalogue if the file
 * fails to parse. Queries hide disabled cosmetics and treat unowned equipped ones as unequipped.
 * Purchases go through the store's future, and the purchasing set blocks a second purchase by the
 * same player until the result is handled.
 */
package com.jaldevik.hungergames.cosmetic;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.shared.CosmeticDataStore;
import com.jaldevik.hungergames.shared.ImportResult;
import com.jaldevik.hungergames.shared.SharedData;
import com.jaldevik.hungergames.shared.SqlCosmeticDataStore;
import com.jaldevik.hungergames.shared.StoreResult;
import com.jaldevik.hungergames.shared.YamlCosmeticDataStore;
import com.jaldevik.hungergames.stats.PlayerStats;
import com.jaldevik.hungergames.util.ConfigUpdater;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class CosmeticManager {

    private static final String FILE = "cosmetics.yml";
    private static final String DATA_FILE = "cosmetics-data.yml";

    private final HungerGamesPlugin plugin;

    /**
     * Keyed by the lower-cased id and kept in file order, so byType and all list cosmetics in the
     * order they appear in cosmetics.yml.
     */
    private final Map<String, Cosmetic> cosmetics = new LinkedHashMap<>();
    private CosmeticDataStore store;

    /** Players whose purchase is still being written. */
    private final Set<UUID> purchasing = new HashSet<>();

    private CosmeticEffects effects;

    public CosmeticManager(HungerGamesPlugin plugin) {
        this.plugin = plugin;
    }

    // Lifecycle

    public void enable() {
        // Only the first start copies the bundled file; an existing file goes through
        // ConfigUpdater instead, so the admin's edits are not overwritten.
        if (!new File(plugin.getDataFolder(), FILE).exists()) {
            plugin.saveResource(FILE, false);
        } else {
            ConfigUpdater.update(plugin, FILE);
        }
        // The effects are created before reload, which stops them only when they already exist.
        this.effects = new CosmeticEffects(plugin, this);
        chooseStore();
        reload();

        Bukkit.getPluginManager().registerEvents(new CosmeticListener(plugin, this), plugin);
    }

    /** Stops running effects and flushes the data. */
    public void disable() {
        if (effects != null) effects.stopAll();
        flush();
    }

    /** Reloads cosmetics.yml and the purchase data. */
    public void reload() {
        // Running effects are stopped before the catalogue is rebuilt or kept.
        if (effects != null) effects.stopAll();
        File file = new File(plugin.getDataFolder(), FILE);
        if (!file.exists()) plugin.saveResource(FILE, false);

        YamlConfiguration config = new YamlConfiguration();
        boolean parsed = true;
        try {
            config.load(file);
        } catch (Exception e) {
            parsed = false;
            plugin.getLogger().severe("cosmetics.yml could NOT be loaded (" + e.getMessage()
                    + "). " + (cosmetics.isEmpty()
                            ? "No cosmetics are available"
                            : "The cosmetics loaded before are kept")
                    + " until it is fixed (then /hg reload).");
        }
        // Only a readable file replaces the catalogue; otherwise the cosmetics loaded before are kept.
        if (parsed) {
            Map<String, Cosmetic> loaded = new LinkedHashMap<>();
            // A readable file without a cosmetics section still counts as parsed, so it empties
            // the catalogue.
            ConfigurationSection all = config.getConfigurationSection("cosmetics");
            if (all != null) {
                for (String id : all.getKeys(false)) {
                    try {
                        Cosmetic cosmetic = parse(id, all.getConfigurationSection(id));
                        // parse returns the lower-cased id, so two file entries that differ only
                        // in case share one key and the later entry wins.
                        if (cosmetic != null) loaded.put(cosmetic.id(), cosmetic);
                    } catch (RuntimeException e) {
                        plugin.getLogger().warning("cosmetics.yml: the cosmetic '" + id
                                + "' could not be loaded and was skipped: " + e);
                    }
                }
            }
            // The live map is replaced only after every entry has been tried, so a bad entry costs
            // only itself, never the whole catalogue.
            cosmetics.clear();
            cosmetics.putAll(loaded);
        }
        // The store is chosen only once; later reloads re-read purchase data from the same store
        // type.
        if (store == null) chooseStore();
        store.reload();
        if (store.isShared()) {
            for (String id : cosmetics.keySet()) {
                // This only warns: the cosmetic stays in the catalogue.
                if (!SharedData.idFits(id)) {
                    plugin.getLogger().warning("cosmetics.yml: the cosmetic id '" + id
                            + "' is longer than 64"
                            + " characters and cannot be stored in MySQL: buying it fails (nothing is charged) "
                            + "and equipping it is not saved. Use a shorter id.");
                }
            }
        }
        plugin.getLogger().info("Cosmetics loaded: " + cosmetics.size());
    }

    private Cosmetic parse(String id, ConfigurationSection section) {
        String where = "cosmetics.yml '" + id + "'";
        if (section == null) {
            plugin.getLogger().warning(where + " is not a section, skipped.");
            return null;
        }
        // The id is lower-cased after building the warning prefix, so warnings show the id as
        // written in the file.
        id = id.toLowerCase(Locale.ROOT);

        CosmeticType type = CosmeticType.of(section.getString("type"));
        if (type == null) {
            plugin.getLogger().warning(where + ": unknown type '" + section.getString("type")
                    + "' (kill-effect, arrow-trail, victory-effect, kill-message), skipped.");
            return null;
        }

        // With no icon given, the type's own icon name is used; an unknown, non-item or air
        // material also falls back to the type's icon.
        Material icon = Material.matchMaterial(section.getString("icon", type.icon().name()));
        if (icon == null || !icon.isItem() || icon.isAir()) icon = type.icon();

        // Kill messages get EffectSpec.NONE and their effect section is never read, so no effect
        // warnings are logged for them.
        EffectSpec effect = type == CosmeticType.KILL_MESSAGE
                ? EffectSpec.NONE
                : EffectSpec.parse(section.getConfigurationSection("effect"), where, plugin.getLogger()::warning);

        // A negative price is clamped to 0 (price -50 gives 0). Permission and message key are
        // trimmed, and a null becomes an empty string. The message key defaults to
        // cosmetic.item.<id>.message with the lower-cased id.
        return new Cosmetic(
                id,
                type,
                section.getString("name", id),
                section.getString("description", ""),
                icon,
                Math.max(0, section.getInt("price", 0)),
                trim(section.getString("permission", "")),
                section.getBoolean("enabled", true),
                effect,
                trim(section.getString("message-key", "cosmetic.item." + id + ".message")));
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    private void chooseStore() {
        // Purchases follow stats into MySQL when stats use it. begin is called right after the SQL
        // store is built and before reload reads from it.
        if (plugin.stats() != null && plugin.stats().isMySql()) {
            SqlCosmeticDataStore sql = new SqlCosmeticDataStore(plugin);
            this.store = sql;
            sql.begin();
            plugin.getLogger().info("Cosmetics: purchases are stored in MySQL (shared by every server).");
        } else {
            this.store = new YamlCosmeticDataStore(plugin);
        }
    }

    /** Writes the purchase data.
     * @return false if the flush failed. */
    public boolean flush() {
        // With no store yet there is nothing to write, so this counts as success.
        return store == null || store.flush();
    }

    public CompletableFuture<ImportResult> importYaml(boolean overwrite) {
        // Returns null rather than a future when the store is not the SQL one; callers must check
        // for it.
        return store instanceof SqlCosmeticDataStore sql ? sql.importYaml(overwrite) : null;
    }

    /** Whether purchases are shared between servers (MySQL). */
    public boolean isShared() {
        return store != null && store.isShared();
    }

    public boolean featureEnabled() {
        // The switch defaults to true, so cosmetics stay on when the config has no
        // cosmetics.enabled entry.
        return plugin.getConfig().getBoolean("cosmetics.enabled", true);
    }

    public CosmeticEffects effects() {
        return effects;
    }

    // Queries

    public List<Cosmetic> byType(CosmeticType type) {
        List<Cosmetic> list = new ArrayList<>();
        for (Cosmetic cosmetic : cosmetics.values()) {
            // Disabled cosmetics never appear in the lists, though get still returns them by id.
            if (cosmetic.enabled() && cosmetic.type() == type) list.add(cosmetic);
        }
        return list;
    }

    public List<Cosmetic> all() {
        List<Cosmetic> list = new ArrayList<>();
        for (Cosmetic cosmetic : cosmetics.values()) {
            if (cosmetic.enabled()) list.add(cosmetic);
        }
        return list;
    }

    public Cosmetic get(String id) {
        // The id is lower-cased to match the keys parse stores. A null id gives null, which
        // equipped relies on when there is no store.
        return id == null ? null : cosmetics.get(id.toLowerCase(Locale.ROOT));
    }

    public boolean owns(UUID uuid, Cosmetic cosmetic) {
        // A free cosmetic counts as owned without any store entry.
        return cosmetic.free() || (store != null && store.owns(uuid, cosmetic.id()));
    }

    public Cosmetic equipped(UUID uuid, CosmeticType type) {
        Cosmetic cosmetic = get(store == null ? null : store.equipped(uuid, type.key()));
        // A stale equipped id returns null without touching the stored data. That covers an id no
        // longer in the catalogue, a disabled cosmetic, or an id saved under another type.
        if (cosmetic == null || !cosmetic.enabled() || cosmetic.type() != type) return null;
        // An equipped cosmetic that is no longer owned counts as unequipped.
        return owns(uuid, cosmetic) ? cosmetic : null;
    }

    /** The equipped cosmetic the player may use right now, if any. */
    public Cosmetic active(Player player, CosmeticType type) {
        if (player == null || !featureEnabled()) return null;
        Cosmetic cosmetic = equipped(player.getUniqueId(), type);
        // On top of equipped, this adds the global feature switch and the player's permission
        // check.
        if (cosmetic == null || !cosmetic.allowed(player)) return null;
        return cosmetic;
    }

    /** Every rejection sends a message and plays the deny sound. */
    private boolean usable(Player player, Cosmetic cosmetic) {
        if (!featureEnabled()) {
            plugin.msg().send(player, "cosmetic.message.feature-disabled");
            deny(player);
            return false;
        }
        if (!cosmetic.enabled()) {
            plugin.msg().send(player, "cosmetic.message.disabled", "cosmetic", cosmetic.name());
            deny(player);
            return false;
        }
        if (!cosmetic.allowed(player)) {
            plugin.msg().send(player, "cosmetic.message.no-permission", "cosmetic", cosmetic.name());
            deny(player);
            return false;
        }
        return true;
    }

    private void deny(Player player) {
        plugin.msg().playSound(player, "cosmetic-deny", "entity.villager.no 1 1");
    }

    // Mutations

    /** Buys the cosmetic, or equips it if already owned; refuses while a purchase is
     * already running for this player. */
    public void buy(Player player, Cosmetic cosmetic) {
        // The checks run in order (feature, enabled, permission, then loaded data), and each
        // refusal sends its own message and stops at the first failure.
        if (!usable(player, cosmetic) || !loaded(player)) return;
        UUID uuid = player.getUniqueId();
        if (purchasing.contains(uuid)) {
            plugin.msg().send(player, "shared.message.busy");
            deny(player);
            return;
        }
        // Buying a cosmetic the player already owns only equips it, so it is never charged twice.
        if (owns(uuid, cosmetic)) {
            equip(player, cosmetic);
            return;
        }
        int price = cosmetic.price();
        // Without cached stats the purchase is refused with a loading message and never reaches
        // the store.
        if (plugin.stats().cached(uuid) == null) {
            plugin.msg().send(player, "cosmetic.message.loading");
            deny(player);
            return;
        }
        purchasing.add(uuid);
        // A failed or empty result counts as FAILED.
        String id = cosmetic.id();
        String type = cosmetic.type().key();
        // The callback receives either a result or an error: a thrown error or a null result is
        // handled as FAILED, and any other result is passed on unchanged.
        store.buy(uuid, id, type, price).whenComplete((result, error) ->
                finishPurchase(player, cosmetic, price, error == null && result != null ? result : StoreResult.FAILED));
    }

    private void finishPurchase(Player player, Cosmetic cosmetic, int price, StoreResult result) {
        UUID uuid = player.getUniqueId();
        // A result that arrives off the primary thread is only logged, with no message sent and no
        // change to the purchasing set.
        if (!Bukkit.isPrimaryThread()) {
            plugin.getLogger().warning("Cosmetics: the purchase of " + cosmetic.id()
                    + " by " + player.getName() + " ended while the plugin was stopping (" + result + ").");
            return;
        }
        purchasing.remove(uuid);
        boolean online = player.isOnline();
        switch (result) {
            case SAVED -> {
                // A player who went offline still keeps the saved purchase; only the chat and
                // sound feedback is skipped.
                if (!online) return;
                plugin.msg().send(player, "cosmetic.message.bought",
                        "cosmetic", cosmetic.name(), "price", price);
                plugin.msg().playSound(player, "cosmetic-buy", "entity.player.levelup 1 1.4");
            }
            case NO_POINTS -> {
                if (!online) return;
                // The points shown come from the stats cache and read 0 when the cache no longer
                // holds the player.
                PlayerStats stats = plugin.stats().cached(uuid);
                plugin.msg().send(player, "cosmetic.message.no-points",
                        "price", price, "points", stats == null ? 0 : stats.getPoints(),
                        "cosmetic", cosmetic.name());
                deny(player);
            }
            // This branch covers CONFLICT, FAILED and any other result. It is logged even for
            // offline players, and only CONFLICT gets its own chat key.
            default -> {
                plugin.getLogger().warning("Cosmetics: the purchase of " + cosmetic.id()
                        + " by " + player.getName() + " was not saved (" + result + "); no points were charged.");
                if (!online) return;
                String key = result == StoreResult.CONFLICT
                        ? "shared.message.conflict"
                        : "shared.message.save-failed";
                plugin.msg().send(player, key, "item", cosmetic.name(), "price", price);
                deny(player);
            }
        }
    }

    private boolean loaded(Player player) {
        // With no store, or with the player's data not yet loaded, the player gets a loading
        // message.
        if (store != null && store.isLoaded(player.getUniqueId())) return true;
        plugin.msg().send(player, "shared.message.loading");
        deny(player);
        return false;
    }

    public void equip(Player player, Cosmetic cosmetic) {
        if (!usable(player, cosmetic) || !loaded(player)) return;
        if (!owns(player.getUniqueId(), cosmetic)) {
            plugin.msg().send(player, "cosmetic.message.locked",
                    "cosmetic", cosmetic.name(), "price", cosmetic.price());
            deny(player);
            return;
        }
        // The choice is written under the type key that equipped reads back, so each type holds
        // one equipped id.
        store.setEquipped(player.getUniqueId(), cosmetic.type().key(), cosmetic.id());
        plugin.msg().send(player, "cosmetic.message.equipped", "cosmetic", cosmetic.name());
        plugin.msg().playSound(player, "cosmetic-equip", "ui.button.click 1 1");
    }

    public void unequip(Player player, CosmeticType type) {
        if (store == null) return;
        // Unequipping when nothing is equipped does nothing. Unlike equip, this skips the usable
        // and loaded checks, so it also works while the feature is disabled.
        if (store.equipped(player.getUniqueId(), type.key()) == null) return;
        store.setEquipped(player.getUniqueId(), type.key(), null);
        plugin.msg().send(player, "cosmetic.message.unequipped", "type",
                plugin.msg().raw("cosmetic.type." + type.key() + ".name"));
        plugin.msg().playSound(player, "cosmetic-equip", "ui.button.click 1 1");
    }

}
