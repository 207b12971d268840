/*
 * Keeps cosmetic ownership and equipped slots in two MySQL tables, with a per-player Data object
 * held in the cache inherited from SqlPlayerData. Reads answer only from that cache and never
 * touch the database. A slot change updates the cache at once and hands the stats store a keyed
 * change that writes the row. A purchase runs the owned-row insert plus the equip as the grant
 * step of a points purchase, and it updates the cache only after the purchase is saved. importYaml
 * copies cosmetics-data.yml into both tables and then re-reads online players.
 */
package com.jaldevik.hungergames.shared;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.stats.StatsStore;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Cosmetic ownership in MySQL: one row per owned cosmetic plus one per equipped slot. */
public final class SqlCosmeticDataStore extends SqlPlayerData<SqlCosmeticDataStore.Data> implements CosmeticDataStore {

    /**
     * The names are resolved once, at construction, so they take the stats store's prefix only if
     * that store was loaded by then, and "hg_" otherwise.
     */
    private final String ownedTable;
    private final String equippedTable;

    static final class Data {
        /**
         * Ids read from the table are lowercased, and so are ids written by the import; ids added
         * by buy are kept exactly as passed.
         */
        final Set<String> owned = new HashSet<>();
        /** type key -> equipped cosmetic id. */
        final Map<String, String> equipped = new HashMap<>();
    }

    public SqlCosmeticDataStore(HungerGamesPlugin plugin) {
        super(plugin, "cosmetics");
        this.ownedTable = SharedData.table(plugin, "cosmetic_owned");
        this.equippedTable = SharedData.table(plugin, "cosmetic_equipped");
    }

    public void begin() {
        start();
        if (plugin.getConfig().getBoolean(SharedData.IMPORT_ON_START, false)) {
            importYaml(false).thenAccept(result -> SharedData.sync(plugin, () -> SharedData.log(plugin, result)));
        }
    }

    @Override
    void createTables(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            // The (uuid, cosmetic) key makes a second insert of the same cosmetic fail as a
            // duplicate, which buy treats as already owned. VARCHAR(64) matches MAX_ID_LENGTH, and
            // (uuid, type) allows one row per slot.
            s.execute("CREATE TABLE IF NOT EXISTS " + ownedTable
                    + " (uuid CHAR(36) CHARACTER SET ascii NOT NULL, cosmetic VARCHAR(64) NOT NULL,"
                    + " created_at BIGINT NOT NULL DEFAULT 0, PRIMARY KEY (uuid, cosmetic)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            s.execute("CREATE TABLE IF NOT EXISTS " + equippedTable
                    + " (uuid CHAR(36) CHARACTER SET ascii NOT NULL, `type` VARCHAR(32) NOT NULL,"
                    + " cosmetic VARCHAR(64) NOT NULL, updated_at BIGINT NOT NULL DEFAULT 0,"
                    + " PRIMARY KEY (uuid, `type`)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
        }
    }

    @Override
    Data read(Connection c, UUID player) throws SQLException {
        Data d = new Data();
        try (PreparedStatement ps = c.prepareStatement("SELECT cosmetic FROM " + ownedTable + " WHERE uuid = ?")) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) d.owned.add(rs.getString(1).toLowerCase(Locale.ROOT));
            }
        }
        // Type keys and equipped ids are taken as stored, without the lowercasing that owned ids
        // get.
        try (PreparedStatement ps = c.prepareStatement("SELECT `type`, cosmetic FROM " + equippedTable + " WHERE uuid = ?")) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) d.equipped.put(rs.getString(1), rs.getString(2));
            }
        }
        return d;
    }

    @Override
    public boolean owns(UUID player, String cosmeticId) {
        Data d = cache.get(player);
        // Returns false for a player with no cached Data. The match is exact, so a mixed-case id
        // misses an owned id that was read back in lowercase.
        return d != null && d.owned.contains(cosmeticId);
    }

    @Override
    public String equipped(UUID player, String type) {
        Data d = cache.get(player);
        return d == null ? null : d.equipped.get(type);
    }

    @Override
    public void setEquipped(UUID player, String type, String cosmeticId) {
        Data d = cache.get(player);
        // With no cached Data the call does nothing, neither in memory nor in the table.
        if (d == null) return;
        changed(player);
        if (cosmeticId == null) d.equipped.remove(type);
        else d.equipped.put(type, cosmeticId);

        // An id too long for the table is kept only in memory.
        if (cosmeticId != null && !SharedData.idFits(cosmeticId)) return;

        // The key names one player's slot, and merge below keeps the later change, so the most
        // recent value for that slot is the one written; a null id becomes a delete.
        plugin.stats().change("save the cosmetics of " + player, "cosmetic_equipped:" + player + ":" + type,
                new EquippedChange(player, type, cosmeticId));
    }

    /**
     * Holds the values captured when the slot was set, not a reference to the cached Data.
     */
    private final class EquippedChange implements StatsStore.KeptChange {
        private final UUID player;
        private final String typeKey, cosmeticId;

        EquippedChange(UUID player, String typeKey, String cosmeticId) {
            this.player = player; this.typeKey = typeKey; this.cosmeticId = cosmeticId;
        }

        @Override
        public void write(Connection c) throws SQLException {
            saveEquipped(c, player, typeKey, cosmeticId);
        }

        @Override
        public StatsStore.KeptChange merge(StatsStore.KeptChange later) { return later; }
    }

    @Override
    public CompletableFuture<StoreResult> buy(UUID player, String cosmeticId, String type, int price) {
        // An id that does not fit the table fails at once, before any points purchase starts.
        if (!SharedData.idFits(cosmeticId)) return CompletableFuture.completedFuture(StoreResult.FAILED);

        changed(player);
        CompletableFuture<StoreResult> future = new CompletableFuture<>();

        PointsPurchase.purchase(plugin, player, price, c -> {
                    // The owned insert comes first, so a duplicate stops the grant before the slot
                    // is touched.
                    try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + ownedTable
                            + " (uuid, cosmetic, created_at) VALUES (?, ?, ?)")) {
                        ps.setString(1, player.toString());
                        ps.setString(2, cosmeticId);
                        ps.setLong(3, System.currentTimeMillis());
                        ps.executeUpdate();
                    } catch (SQLException e) {
                        // Already owned: the purchase is refused.
                        if (SharedData.isDuplicateKey(e)) return false;
                        throw e;
                    }
                    // The bought cosmetic is also equipped in its type slot by the same grant
                    // step.
                    saveEquipped(c, player, type, cosmeticId);
                    return true;
                },
                result -> {
                    // The cache changes only on SAVED, and only if the player's Data is still
                    // cached. On CONFLICT the player is re-read so the cache matches the table.
                    Data d = cache.get(player);
                    if (result == StoreResult.SAVED && d != null) {
                        changed(player);
                        d.owned.add(cosmeticId);
                        d.equipped.put(type, cosmeticId);
                    } else if (result == StoreResult.CONFLICT) {
                        refresh(player);
                    }
                    // The future completes on every result; NO_POINTS and FAILED leave the cache
                    // as it was.
                    future.complete(result);
                });
        return future;
    }

    private void saveEquipped(Connection c, UUID player, String type, String cosmeticId) throws SQLException {
        // A null cosmetic empties the slot.
        if (cosmeticId == null) {
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + equippedTable
                    + " WHERE uuid = ? AND `type` = ?")) {
                ps.setString(1, player.toString());
                ps.setString(2, type);
                ps.executeUpdate();
            }
            return;
        }
        long now = System.currentTimeMillis();
        // This is an upsert: parameters 5 and 6 repeat the cosmetic and the time for the update
        // branch, used when the slot row already exists.
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + equippedTable
                + " (uuid, `type`, cosmetic, updated_at) VALUES (?, ?, ?, ?)"
                + " ON DUPLICATE KEY UPDATE cosmetic = ?, updated_at = ?")) {
            ps.setString(1, player.toString());
            ps.setString(2, type);
            ps.setString(3, cosmeticId);
            ps.setLong(4, now);
            ps.setString(5, cosmeticId);
            ps.setLong(6, now);
            ps.executeUpdate();
        }
    }

    /**
     * reload re-reads online players; flush has nothing of its own to write and always reports
     * success.
     */
    @Override public void reload() { refreshOnline(); }
    @Override public boolean flush() { return true; }
    @Override public boolean isShared() { return true; }

    // Imports cosmetics-data.yml into both tables unless either already has rows and the
    // import is not forced.
    public CompletableFuture<ImportResult> importYaml(boolean reimport) {
        String file = "cosmetics-data.yml";
        File source = new File(plugin.getDataFolder(), file);
        // A missing file returns NO_FILE without touching the database.
        if (!source.isFile()) return CompletableFuture.completedFuture(ImportResult.of(file, ImportResult.Status.NO_FILE));

        YamlConfiguration yaml = new YamlConfiguration();
        // A parse error returns FAILED carrying the message of the root cause.
        try { yaml.load(source); }
        catch (Exception e) { return CompletableFuture.completedFuture(ImportResult.failed(file, e)); }

        List<String[]> owned = new ArrayList<>();
        List<String[]> equipped = new ArrayList<>();
        ConfigurationSection root = yaml.getConfigurationSection("players");
        if (root != null) {
            for (String key : root.getKeys(false)) {
                UUID uuid = SharedData.uuid(key);
                ConfigurationSection section = root.getConfigurationSection(key);
                // Keys that are not UUIDs, or that hold no section, are skipped.
                if (uuid == null || section == null) continue;
                // The set merges ids that match after trimming and lowercasing, so " Hat" and
                // "hat" give one row.
                Set<String> ids = new HashSet<>();
                for (String id : section.getStringList("owned")) {
                    if (id != null && !id.isBlank() && SharedData.idFits(id.trim())) ids.add(id.trim().toLowerCase(Locale.ROOT));
                }
                for (String id : ids) owned.add(new String[]{uuid.toString(), id});

                ConfigurationSection eq = section.getConfigurationSection("equipped");
                if (eq != null) for (String type : eq.getKeys(false)) {
                    String id = eq.getString(type);
                    // Each type key is kept as written; blank ids and ids over 64 code points are
                    // dropped.
                    if (id != null && !id.isBlank() && SharedData.idFits(id.trim())) equipped.add(new String[]{uuid.toString(), type, id.trim().toLowerCase(Locale.ROOT)});
                }
            }
        }
        // A file with nothing usable is also reported as NO_FILE.
        if (owned.isEmpty() && equipped.isEmpty())
            return CompletableFuture.completedFuture(ImportResult.of(file, ImportResult.Status.NO_FILE));

        return plugin.stats().query("import " + file, c -> {
            // Without reimport, any row in either table stops the whole import as NOT_EMPTY.
            if (!reimport && (SqlKitDataStore.count(c, ownedTable) > 0 || SqlKitDataStore.count(c, equippedTable) > 0))
                return ImportResult.of(file, ImportResult.Status.NOT_EMPTY);
            // Both batches run in one transaction, so a failure rolls back the owned and equipped
            // rows together.
            return SharedData.inTransaction(c, cc -> {
                long now = System.currentTimeMillis();
                // Setting cosmetic to itself on a duplicate leaves the existing row unchanged, so
                // on a forced import the rows already in the table win over the yaml.
                try (PreparedStatement ps = cc.prepareStatement("INSERT INTO " + ownedTable
                        + " (uuid, cosmetic, created_at) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE cosmetic = cosmetic")) {
                    for (String[] r : owned) { ps.setString(1, r[0]); ps.setString(2, r[1]); ps.setLong(3, now); ps.addBatch(); }
                    ps.executeBatch();
                }
                try (PreparedStatement ps = cc.prepareStatement("INSERT INTO " + equippedTable
                        + " (uuid, `type`, cosmetic, updated_at) VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE cosmetic = cosmetic")) {
                    for (String[] r : equipped) { ps.setString(1, r[0]); ps.setString(2, r[1]); ps.setString(3, r[2]); ps.setLong(4, now); ps.addBatch(); }
                    ps.executeBatch();
                }
                // The count is the number of rows read from the yaml, including ones the duplicate
                // clause left unchanged; for example, 3 owned and 1 equipped report 4.
                return ImportResult.imported(file, owned.size() + equipped.size());
            });
        }).handle((result, error) -> {
            // Online players are re-read on the main thread whether the import succeeded or
            // failed, and a thrown error becomes FAILED.
            SharedData.sync(plugin, this::refreshOnline);
            return error != null ? ImportResult.failed(file, error) : result;
        });
    }
}
