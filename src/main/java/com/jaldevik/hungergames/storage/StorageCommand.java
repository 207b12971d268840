/*
 * /hg storage. "import [force]" starts SharedData.importYaml (kit and cosmetic YAML data into
 * MySQL). "migrate" copies every table of the local SQLite database (stats.db: stats, kit mastery,
 * seasons, season stats, final standings and rewards) into the configured MySQL tables. It runs as
 * one query on the stats thread, with the store's MySQL connection, so it never blocks the main
 * thread; rows whose key MySQL already has are kept as they are (INSERT IGNORE), and the season
 * tables are copied only while MySQL holds no season, so season ids cannot clash. Afterwards the
 * cached stats, season and mastery values are read again from MySQL.
 */
package com.jaldevik.hungergames.storage;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.command.ConsoleReply;
import com.jaldevik.hungergames.shared.SharedData;
import com.jaldevik.hungergames.stats.StatsStore;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;

/** Storage administration: YAML import and SQLite to MySQL migration. */
public final class StorageCommand {

    /** SQLite tables (without hg_) in copy order; seasons come before the tables that refer to them. */
    private static final List<String> TABLES =
            List.of("stats", "kit_mastery", "seasons", "season_stats", "season_final", "season_rewards");
    private static final int BATCH = 500;

    private StorageCommand() {
    }

    public static void run(HungerGamesPlugin plugin, CommandSender sender, String[] args) {
        String sub = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        switch (sub) {
            case "import" -> SharedData.importYaml(plugin, sender, args.length > 2 && args[2].equalsIgnoreCase("force"));
            case "migrate" -> migrate(plugin, sender);
            default -> plugin.msg().send(sender, "storage.usage");
        }
    }

    /** Completions; args[0] is "storage" and the last element is the word being typed. */
    public static List<String> complete(String[] args) {
        if (args.length == 2) return List.of("migrate", "import");
        if (args.length == 3 && args[1].equalsIgnoreCase("import")) return List.of("force");
        return List.of();
    }

    private static void migrate(HungerGamesPlugin plugin, CommandSender sender) {
        StatsStore stats = plugin.stats();
        if (!StorageSettings.read(plugin.getConfig()).mysql()) {
            plugin.msg().send(sender, "storage.migrate.not-mysql");
            return;
        }
        if (stats == null || !stats.isMySql() || !stats.isOpen()) {
            plugin.msg().send(sender, "storage.migrate.not-open");
            return;
        }
        File db = new File(plugin.getDataFolder(), "stats.db");
        if (!db.isFile()) {
            plugin.msg().send(sender, "storage.migrate.no-file", "file", db.getName());
            return;
        }
        plugin.msg().send(sender, "storage.migrate.started");
        ConsoleReply.reply(plugin, stats.query("migrate stats.db to MySQL", mysql -> copy(db, mysql, stats.dialect())),
                sender, (to, counts, error) -> {
                    if (error != null) {
                        plugin.getLogger().log(Level.WARNING, "Storage: the migration of stats.db to MySQL failed", error);
                        String text = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
                        text = text.replace('<', '(').replace('>', ')').replace('&', '+');
                        plugin.msg().send(to, "storage.migrate.failed",
                                "error", text.length() > 200 ? text.substring(0, 200) + "..." : text);
                        return;
                    }
                    plugin.getLogger().info("Storage: copied " + counts[0] + " rows from stats.db into MySQL ("
                            + counts[1] + " already there were kept" + (counts[2] > 0 ? ", seasons skipped" : "") + ").");
                    plugin.msg().send(to, "storage.migrate.done", "rows", counts[0], "skipped", counts[1]);
                    if (counts[2] > 0) plugin.msg().send(to, "storage.migrate.seasons-skipped");
                    stats.refreshCached();
                    if (plugin.seasons() != null) plugin.seasons().resync();
                    if (plugin.mastery() != null) plugin.mastery().refreshLoaded();
                });
    }

    /** Copies the tables; returns {rows copied, rows kept, 1 when the season tables were skipped}. */
    private static long[] copy(File db, Connection mysql, SqlDialect dialect) throws Exception {
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException ignored) {
            // DriverManager may still know a driver for the URL.
        }
        long[] counts = new long[3];
        try (Connection sqlite = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath())) {
            boolean seasonsEmpty = isEmpty(mysql, dialect.table("seasons"));
            boolean autoCommit = mysql.getAutoCommit();
            mysql.setAutoCommit(false);
            try {
                for (String table : TABLES) {
                    if (!exists(sqlite, "hg_" + table)) continue;
                    if (table.startsWith("season") && !seasonsEmpty) {
                        counts[2] = 1;
                        continue;
                    }
                    copyTable(sqlite, "hg_" + table, mysql, dialect.table(table), counts);
                    mysql.commit();
                }
            } catch (Exception e) {
                try { mysql.rollback(); } catch (SQLException ignored) { }
                throw e;
            } finally {
                mysql.setAutoCommit(autoCommit);
            }
        }
        return counts;
    }

    private static void copyTable(Connection from, String source, Connection to, String target, long[] counts)
            throws SQLException {
        long before = rows(to, target);
        long read = 0;
        try (Statement st = from.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + source)) {
            ResultSetMetaData meta = rs.getMetaData();
            int n = meta.getColumnCount();
            StringJoiner columns = new StringJoiner(", ");
            StringJoiner marks = new StringJoiner(", ");
            for (int i = 1; i <= n; i++) {
                columns.add("`" + meta.getColumnName(i) + "`");
                marks.add("?");
            }
            try (PreparedStatement insert = to.prepareStatement(
                    "INSERT IGNORE INTO " + target + " (" + columns + ") VALUES (" + marks + ")")) {
                while (rs.next()) {
                    for (int i = 1; i <= n; i++) insert.setObject(i, rs.getObject(i));
                    insert.addBatch();
                    if (++read % BATCH == 0) insert.executeBatch();
                }
                if (read % BATCH != 0) insert.executeBatch();
            }
        }
        long copied = rows(to, target) - before;
        counts[0] += copied;
        counts[1] += read - copied;
    }

    private static boolean exists(Connection sqlite, String table) throws SQLException {
        try (PreparedStatement st = sqlite.prepareStatement(
                "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?")) {
            st.setString(1, table);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static boolean isEmpty(Connection mysql, String table) throws SQLException {
        try (Statement st = mysql.createStatement(); ResultSet rs = st.executeQuery("SELECT 1 FROM " + table + " LIMIT 1")) {
            return !rs.next();
        }
    }

    private static long rows(Connection mysql, String table) throws SQLException {
        try (Statement st = mysql.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rs.next() ? rs.getLong(1) : 0;
        }
    }
}
