/*
 * Keeps kit levels and the chosen kit for each player in two SQL tables. SqlPlayerData keeps an
 * in-memory copy for each loaded player and fills it through read. Lookups such as level and
 * selected answer only from that cache, so they return 0 or null until the player is loaded. A
 * purchase runs as one guarded INSERT or UPDATE inside PointsPurchase.purchase. Its result
 * callback then updates the cache, or loads the player again on a conflict. Every mutator calls
 * changed first, so a load already in flight cannot put older rows over the new values, and
 * importYaml copies kits-data.yml into the tables and then reloads everyone online.
 */
package com.jaldevik.hungergames.shared;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.kit.KitManager;
import com.jaldevik.hungergames.stats.StatsStore;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Kit levels and kit selections in the shared database. Every purchase is one guarded
 *  statement, so two servers cannot accept the same upgrade. */
public final class SqlKitDataStore extends SqlPlayerData<SqlKitDataStore.Data> implements KitDataStore {

    /**
     * Cached rows of one player: kit id to level, and the selected kit, or null when no selection
     * row exists.
     */
    static final class Data {
        final Map<String, Integer> owned = new HashMap<>();
        String selected;
    }

    /**
     * Full table names are resolved once through SharedData.table, so every statement below uses
     * the same names.
     */
    private final String levelsTable;
    private final String selectedTable;
    /**
     * Maps a lowercased old kit id to its current id, or returns null to keep the id as it is; the
     * function itself may be null, which kitId treats as no mapping.
     */
    private final Function<String, String> legacyIds;

    public SqlKitDataStore(HungerGamesPlugin plugin, Function<String, String> legacyIds) {
        super(plugin, "kit purchases");
        this.levelsTable = SharedData.table(plugin, "kit_levels");
        this.selectedTable = SharedData.table(plugin, "kit_selected");
        this.legacyIds = legacyIds;
    }

    /** Prepares the tables, loads the online players and optionally imports the YAML data. */
    public void begin() {
        // Without force, the import leaves the tables alone once either one holds rows, so keeping
        // this option on across restarts does not import over live data.
        start();
        if (plugin.getConfig().getBoolean("storage.import-yaml-on-start", false)) {
            importYaml(false).thenAccept(result -> SharedData.sync(plugin, () -> SharedData.log(plugin, result)));
        }
    }

    @Override
    void createTables(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // One row per player and kit; the composite key is what makes a second INSERT of the
            // same kit fail with a duplicate key in buy.
            statement.execute("CREATE TABLE IF NOT EXISTS " + levelsTable + " ("
                    + "uuid CHAR(36) CHARACTER SET ascii NOT NULL, "
                    + "kit VARCHAR(64) NOT NULL, "
                    + "`level` INT NOT NULL DEFAULT 1, "
                    + "updated_at BIGINT NOT NULL DEFAULT 0, "
                    + "PRIMARY KEY (uuid, kit)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // Keyed on uuid alone, so a player has at most one selection, and upsertSelected can
            // replace it with ON DUPLICATE KEY UPDATE.
            statement.execute("CREATE TABLE IF NOT EXISTS " + selectedTable + " ("
                    + "uuid CHAR(36) CHARACTER SET ascii NOT NULL, "
                    + "kit VARCHAR(64) NOT NULL, "
                    + "updated_at BIGINT NOT NULL DEFAULT 0, "
                    + "PRIMARY KEY (uuid)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
        }
    }

    @Override
    Data read(Connection connection, UUID player) throws SQLException {
        Data data = new Data();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT kit, `level` FROM " + levelsTable + " WHERE uuid = ?")) {
            statement.setString(1, player.toString());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    // Kit ids are lowercased on read, so a row stored as "Archer" is cached under
                    // "archer".
                    data.owned.put(result.getString(1).toLowerCase(Locale.ROOT), result.getInt(2));
                }
            }
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT kit FROM " + selectedTable + " WHERE uuid = ?")) {
            statement.setString(1, player.toString());
            try (ResultSet result = statement.executeQuery()) {
                // No row leaves selected as null.
                if (result.next()) data.selected = result.getString(1);
            }
        }
        return data;
    }

    @Override
    public int level(UUID player, String kitId) {
        Data data = cache.get(player);
        // Unloaded players and kits without a row both report level 0, which a caller passing it
        // to buy makes the insert path.
        return data == null ? 0 : data.owned.getOrDefault(kitId, 0);
    }

    @Override
    public String selected(UUID player) {
        Data data = cache.get(player);
        return data == null ? null : data.selected;
    }

    @Override
    public void setSelected(UUID player, String kit) {
        Data data = cache.get(player);
        // A player not yet loaded cannot change the choice; the call is dropped without any error.
        if (data == null) return;
        // Bumped before the cache is touched, so a load that started earlier is redone instead of
        // restoring the old choice.
        changed(player);
        data.selected = kit;
        // An id that SharedData.idFits rejects is kept only in the cache and is never written.
        if (!SharedData.idFits(kit)) return;
        // The write is handed to the stats store as a kept change under one key per player; a
        // later choice for the same key replaces an earlier one through merge.
        plugin.stats().change("save the kit choice of " + player, "kit_selected:" + player,
                new SelectedChange(player, kit));
    }

    /**
     * Pending write of one player's selection; it carries its own values, so it does not depend on
     * the cache when it runs.
     */
    private final class SelectedChange implements StatsStore.KeptChange {
        private final UUID player;
        private final String kit;

        SelectedChange(UUID player, String kit) {
            this.player = player;
            this.kit = kit;
        }

        @Override public void write(Connection connection) throws SQLException {
            upsertSelected(connection, player, kit);
        }

        @Override public StatsStore.KeptChange merge(StatsStore.KeptChange later) {
            // Only the newest choice matters, so merging simply drops the earlier change.
            return later;
        }
    }

    @Override
    public CompletableFuture<StoreResult> buy(UUID player, String kitId, int currentLevel, int newLevel,
                                              boolean select, int points) {
        // Rejected before any points are involved, so an unfit id never costs anything.
        if (!SharedData.idFits(kitId)) return CompletableFuture.completedFuture(StoreResult.FAILED);
        // Marked here synchronously and again on success, so any load overlapping the purchase is
        // restarted rather than cached.
        changed(player);
        CompletableFuture<StoreResult> done = new CompletableFuture<>();
        // The first callback runs the guarded write and returns false when nothing was bought; the
        // second callback receives the resulting StoreResult.
        PointsPurchase.purchase(plugin, player, points, connection -> {
            // A level of 0 or below means the player was shown the kit as not owned, so a row is
            // created. If two servers both insert level 1 for the same kit, the primary key lets
            // only one succeed.
            if (currentLevel <= 0) {
                try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + levelsTable
                        + " (uuid, kit, `level`, updated_at) VALUES (?, ?, ?, ?)")) {
                    statement.setString(1, player.toString());
                    statement.setString(2, kitId);
                    statement.setInt(3, newLevel);
                    statement.setLong(4, System.currentTimeMillis());
                    statement.executeUpdate();
                } catch (SQLException e) {
                    // A duplicate key is a lost race, not a database fault, so it becomes a false
                    // result instead of an exception.
                    if (SharedData.isDuplicateKey(e)) return false;
                    throw e;
                }
            } else {
                // The WHERE clause carries the level the player was SHOWN: someone else buying the
                // same upgrade in between leaves zero changed rows instead of a wrongly paid upgrade.
                try (PreparedStatement statement = connection.prepareStatement("UPDATE " + levelsTable
                        + " SET `level` = ?, updated_at = ? WHERE uuid = ? AND kit = ? AND `level` = ?")) {
                    statement.setInt(1, newLevel);
                    statement.setLong(2, System.currentTimeMillis());
                    statement.setString(3, player.toString());
                    statement.setString(4, kitId);
                    statement.setInt(5, currentLevel);
                    // Example: shown level 2, buying level 3. If another server already moved the
                    // row to 3, no row is left at level 2, zero rows change and the purchase is
                    // refused.
                    if (statement.executeUpdate() != 1) return false;
                }
            }
            // The selection is written on the same connection as the level change.
            if (select) upsertSelected(connection, player, kitId);
            return true;
        }, result -> {
            Data data = cache.get(player);
            // The cache is updated only on SAVED and only if the player is still loaded; an
            // unloaded player gets the new level from the next load.
            if (result == StoreResult.SAVED && data != null) {
                changed(player);
                data.owned.put(kitId, newLevel);
                if (select) data.selected = kitId;
            } else if (result == StoreResult.CONFLICT) {
                // A conflict means the cached level is out of date, so a fresh load replaces it
                // instead of patching it.
                refresh(player);
            }
            // Completed for every outcome, including NO_POINTS and FAILED, and only after the
            // cache has been handled.
            done.complete(result);
        });
        return done;
    }

    /**
     * Inserts or replaces the single selection row; kit and timestamp are bound twice because the
     * update branch has its own parameters.
     */
    private void upsertSelected(Connection connection, UUID player, String kit) throws SQLException {
        long now = System.currentTimeMillis();
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + selectedTable
                + " (uuid, kit, updated_at) VALUES (?, ?, ?)"
                + " ON DUPLICATE KEY UPDATE kit = ?, updated_at = ?")) {
            statement.setString(1, player.toString());
            statement.setString(2, kit);
            statement.setLong(3, now);
            statement.setString(4, kit);
            statement.setLong(5, now);
            statement.executeUpdate();
        }
    }

    @Override
    public void reload(Function<String, String> legacyIds) {
        // Only the loaded players are cached, so they just need a fresh copy.
        refreshOnline();
    }

    @Override
    public boolean flush() {
        // Always true, because writes here go straight to the database or to the stats store, and
        // there is no file of pending data.
        return true;
    }

    @Override
    public boolean isShared() {
        return true;
    }

    /** One-way, duplicate-safe import of kits-data.yml into the shared tables. */
    public CompletableFuture<ImportResult> importYaml(boolean force) {
        String source = "kits-data.yml";
        File file = new File(plugin.getDataFolder(), source);
        // A missing file is not an error; the result says so and no query runs.
        if (!file.isFile()) return CompletableFuture.completedFuture(ImportResult.of(source, ImportResult.Status.NO_FILE));
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (Exception e) {
            // An unreadable file fails the import without touching the database.
            return CompletableFuture.completedFuture(ImportResult.failed(source, e));
        }
        // Rows are collected and checked first, so the database work is only the batched inserts.
        List<Object[]> levels = new ArrayList<>();   // uuid, kit, level
        List<String[]> selected = new ArrayList<>(); // uuid, kit
        ConfigurationSection players = yaml.getConfigurationSection("players");
        if (players != null) {
            for (String key : players.getKeys(false)) {
                // Keys that are not UUIDs, or whose value is not a section, are skipped silently.
                UUID uuid = SharedData.uuid(key);
                ConfigurationSection section = players.getConfigurationSection(key);
                if (uuid == null || section == null) continue;
                Map<String, Integer> owned = new HashMap<>();
                ConfigurationSection ownedSection = section.getConfigurationSection("owned");
                if (ownedSection != null) {
                    for (String rawId : ownedSection.getKeys(false)) {
                        int level = ownedSection.getInt(rawId, 0);
                        // Zero or negative levels mean not owned and are not imported.
                        if (level <= 0) continue;
                        // Legacy ids map to current ids; take the best level if two old ids map
                        // to the same kit.
                        owned.merge(kitId(rawId), Math.min(level, KitManager.MAX_LEVEL), Math::max);
                    }
                }
                for (Map.Entry<String, Integer> entry : owned.entrySet()) {
                    // Ids rejected by SharedData.idFits are dropped here instead of failing the
                    // whole batch.
                    if (!SharedData.idFits(entry.getKey())) continue;
                    levels.add(new Object[]{uuid.toString(), entry.getKey(), entry.getValue()});
                }
                String id = section.getString("selected");
                // The selected id goes through the same legacy mapping as the owned kits.
                if (id != null && !id.isBlank() && SharedData.idFits(kitId(id))) {
                    selected.add(new String[]{uuid.toString(), kitId(id)});
                }
            }
        }
        // A file with no usable rows reports NO_FILE, the same status as a missing file.
        if (levels.isEmpty() && selected.isEmpty()) {
            return CompletableFuture.completedFuture(ImportResult.of(source, ImportResult.Status.NO_FILE));
        }
        return plugin.stats().query("import " + source, connection -> {
            // Without force, any existing row in either table stops the import before anything is
            // written.
            if (!force && (count(connection, levelsTable) > 0 || count(connection, selectedTable) > 0)) {
                return ImportResult.of(source, ImportResult.Status.NOT_EMPTY);
            }
            return SharedData.inTransaction(connection, transaction -> {
                long now = System.currentTimeMillis();
                // Levels merge upward: re-importing never downgrades paid upgrades.
                try (PreparedStatement statement = transaction.prepareStatement("INSERT INTO " + levelsTable
                        + " (uuid, kit, `level`, updated_at) VALUES (?, ?, ?, ?)"
                        + " ON DUPLICATE KEY UPDATE `level` = GREATEST(`level`, ?)")) {
                    for (Object[] row : levels) {
                        statement.setString(1, (String) row[0]);
                        statement.setString(2, (String) row[1]);
                        statement.setInt(3, (int) row[2]);
                        statement.setLong(4, now);
                        // The level is bound twice, once for the insert and once for GREATEST, so
                        // an existing level 3 stays 3 when the YAML says 2.
                        statement.setInt(5, (int) row[2]);
                        statement.addBatch();
                    }
                    statement.executeBatch();
                }
                // An existing selection is newer data than the YAML snapshot: do not overwrite it.
                try (PreparedStatement statement = transaction.prepareStatement("INSERT INTO " + selectedTable
                        + " (uuid, kit, updated_at) VALUES (?, ?, ?)"
                        + " ON DUPLICATE KEY UPDATE kit = kit")) {
                    for (String[] row : selected) {
                        statement.setString(1, row[0]);
                        statement.setString(2, row[1]);
                        statement.setLong(3, now);
                        statement.addBatch();
                    }
                    statement.executeBatch();
                }
                // Counts the prepared rows, not the rows changed, so rows kept unchanged by the
                // duplicate rules are counted too.
                return ImportResult.imported(source, levels.size() + selected.size());
            });
        }).handle((result, error) -> {
            // Online players are reloaded whether the import worked or not, so the cache matches
            // whatever reached the tables.
            SharedData.sync(plugin, this::refreshOnline);
            // Any error, including a failed count or batch, becomes a failed result instead of
            // failing the returned future.
            return error != null ? ImportResult.failed(source, error) : result;
        });
    }

    /**
     * Lowercases first, so the legacy map and the cache both see one spelling.
     */
    private String kitId(String raw) {
        String id = raw.toLowerCase(Locale.ROOT);
        String mapped = legacyIds == null ? null : legacyIds.apply(id);
        return mapped != null ? mapped : id;
    }

    static int count(Connection connection, String table) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM " + table)) {
            // An empty result set gives 0.
            return result.next() ? result.getInt(1) : 0;
        }
    }
}
