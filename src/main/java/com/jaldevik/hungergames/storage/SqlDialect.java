/*
 * Records whether storage is MariaDB or SQLite and turns that choice into SQL fragments: table
 * names, min and max functions, column types, table options and the last-insert-id query. of picks
 * the dialect from the settings and falls back to the shared SQLITE instance. The static
 * classifiers walk an exception's cause chain, so callers can tell a lost connection from a
 * duplicate row.
 */
package com.jaldevik.hungergames.storage;

import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientConnectionException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Small SQL dialect decisions for the two storage backends (zero dependencies).
 */
public final class SqlDialect {

    /** SQLite baseline: fixed {@code hg_} prefix, no database qualifier. */
    public static final SqlDialect SQLITE = new SqlDialect(false, "hg_", "");

    /**
     * Only lowercase letters, digits and underscore, 1 to 48 characters, so a base name cannot
     * carry quotes, spaces or dots into SQL text.
     */
    private static final Pattern BASE = Pattern.compile("^[a-z0-9_]{1,48}$");

    private final boolean mysql;
    private final String prefix;
    private final String database;

    SqlDialect(boolean mysql, String prefix, String database) {
        this.mysql = mysql;
        // A null prefix falls back to hg_ and a null database to an empty string.
        this.prefix = prefix == null ? "hg_" : prefix;
        this.database = database == null ? "" : database;
    }

    /** The dialect for the resolved settings; null/disabled settings mean SQLite. */
    public static SqlDialect of(StorageSettings settings) {
        if (settings == null || !settings.mysql()) {
            return SQLITE;
        }
        return new SqlDialect(true, settings.prefix(), settings.database());
    }

    public boolean mysql() {
        return mysql;
    }

    public String prefix() {
        return prefix;
    }

    /** Maps a logical base name ({@code stats} style, an optional {@code hg_} is stripped) to the table name. */
    public String table(String base) {
        // For example, " HG_Stats " is trimmed and lowercased to hg_stats, then loses hg_ and
        // becomes stats. A null or blank base fails the pattern and throws.
        String b = base == null ? "" : base.trim().toLowerCase(Locale.ROOT);
        if (b.startsWith("hg_")) {
            b = b.substring(3);
        }
        if (!BASE.matcher(b).matches()) {
            throw new IllegalArgumentException("Invalid table name: " + base);
        }
        // SQLite always uses hg_. Only MariaDB uses the configured prefix, and that prefix is not
        // checked against the pattern.
        return (mysql ? prefix : "hg_") + b;
    }

    public String least(String a, String b) {
        // In SQLite, MIN and MAX with two arguments act as scalar functions, like LEAST and
        // GREATEST.
        return (mysql ? "LEAST(" : "MIN(") + a + ", " + b + ")";
    }

    public String greatest(String a, String b) {
        return (mysql ? "GREATEST(" : "MAX(") + a + ", " + b + ")";
    }

    /** points = LEAST(INT_MAX, GREATEST(0, expression)). */
    public String clampPoints(String expression) {
        // For MariaDB, clampPoints("points + 5") gives LEAST(2147483647, GREATEST(0, points + 5)),
        // the same range PlayerStats keeps for points.
        return least("2147483647", greatest("0", expression));
    }

    /** MariaDB uses a fixed 36-character ASCII string; SQLite uses TEXT. */
    public String uuidType() {
        return mysql ? "CHAR(36) CHARACTER SET ascii" : "TEXT";
    }

    public String tableOptions() {
        return mysql ? " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4" : "";
    }

    public String lastInsertIdQuery() {
        return mysql ? "SELECT LAST_INSERT_ID()" : "SELECT last_insert_rowid()";
    }

    /** Advisory lock name qualified by database and prefix, cut to its last 64 characters. */
    public String lockName(String name) {
        String full = "hg." + database + "." + prefix + name;
        // Keeping the tail preserves the specific lock name at the end. With a long database name,
        // the leading hg. and part of the database name are cut off instead.
        return full.length() <= 64 ? full : full.substring(full.length() - 64);
    }

    /** A dead/closed/unreachable connection, not a SQL or constraint problem. */
    public static boolean isConnectionError(Throwable error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof SQLNonTransientConnectionException
                    || cause instanceof SQLTransientConnectionException
                    || cause instanceof SQLRecoverableException) {
                return true;
            }
            if (cause instanceof SQLException sql) {
                String state = sql.getSQLState();
                // SQLSTATE class 08 is the standard connection-exception class.
                if (state != null && state.startsWith("08")) {
                    return true;
                }
            }
            // A cause that points to itself would make the walk loop forever, so it stops there.
            if (cause.getCause() == cause) {
                break;
            }
        }
        return false;
    }

    /** The row already exists: an integrity constraint violation, MariaDB ER_DUP_ENTRY (1062) or SQLSTATE 23000. */
    public static boolean isDuplicateKey(Throwable error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof SQLIntegrityConstraintViolationException) {
                return true;
            }
            // Every level of the chain is checked, so a duplicate wrapped inside another exception
            // is still found.
            if (cause instanceof SQLException sql
                    && (sql.getErrorCode() == 1062 || "23000".equals(sql.getSQLState()))) {
                return true;
            }
            if (cause.getCause() == cause) {
                break;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return mysql ? "mysql(prefix=" + prefix + ")" : "sqlite";
    }
}
