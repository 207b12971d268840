/*
 * The storage section of config.yml as one immutable value: storage.type (sqlite, or mysql and
 * its alias mariadb) and the storage.mysql connection settings. read never throws; a setting that
 * cannot be used is described by error (null when everything is fine), and the table prefix is
 * checked here because SqlDialect puts it into SQL text unchecked. toString leaves the password
 * out.
 */
package com.jaldevik.hungergames.storage;

import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Where stats are stored and how MySQL/MariaDB is reached.
 */
public record StorageSettings(boolean mysql, String host, int port, String database, String user,
                              String password, String properties, String prefix, boolean ssl, String error) {

    /** Letters, digits and underscore only, at most 32 characters (may be empty). */
    private static final Pattern PREFIX = Pattern.compile("[A-Za-z0-9_]{0,32}");

    private static final StorageSettings SQLITE =
            new StorageSettings(false, "", 3306, "", "", "", "", "hg_", false, null);

    /** The local SQLite database (stats.db). */
    public static StorageSettings sqlite() {
        return SQLITE;
    }

    /** Reads storage.* from the given root section (plugin.getConfig()). */
    public static StorageSettings read(ConfigurationSection cfg) {
        String type = text(cfg, "storage.type", "sqlite").replace(" ", "").toLowerCase(Locale.ROOT);
        if (type.isEmpty() || type.equals("sqlite")) {
            return SQLITE;
        }
        boolean mysql = type.equals("mysql") || type.equals("mariadb");
        String host = text(cfg, "storage.mysql.host", "127.0.0.1");
        int port = cfg.getInt("storage.mysql.port", 3306);
        String database = text(cfg, "storage.mysql.database", "hungergames");
        String prefix = text(cfg, "storage.mysql.table-prefix", "hg_");
        String error = null;
        if (!mysql) {
            error = "storage.type '" + type + "' is not valid (use sqlite or mysql).";
        } else if (host.isEmpty()) {
            error = "storage.mysql.host is empty.";
        } else if (port < 1 || port > 65535) {
            error = "storage.mysql.port " + port + " is not a valid port (1-65535).";
        } else if (database.isEmpty()) {
            error = "storage.mysql.database is empty.";
        } else if (!PREFIX.matcher(prefix).matches()) {
            error = "storage.mysql.table-prefix '" + prefix
                    + "' is not valid (letters, digits and _ only, at most 32 characters).";
        }
        return new StorageSettings(mysql, host, port, database, text(cfg, "storage.mysql.user", ""),
                java.util.Objects.toString(cfg.getString("storage.mysql.password", ""), ""),
                text(cfg, "storage.mysql.properties", ""), prefix,
                cfg.getBoolean("storage.mysql.ssl", false), error);
    }

    /** Where the data lives, for log lines: host:port/database, or the SQLite file. */
    public String describe() {
        return mysql ? host + ":" + port + "/" + database : "SQLite (stats.db)";
    }

    @Override
    public String toString() {
        return describe();
    }

    private static String text(ConfigurationSection cfg, String path, String def) {
        String value = cfg.getString(path, def);
        return value == null ? def : value.trim();
    }
}
