/*
 * Gathers the helpers that the MySQL kit and cosmetic stores rely on: working out whether MySQL is
 * in use, resolving table names, moving work onto the Bukkit main thread, checking id length,
 * spotting duplicate-key errors and wrapping JDBC work in a transaction. importYaml starts the
 * imports of both stores. Each finished future is logged and reported to the sender through sync,
 * so messages are only sent on the main thread.
 */
package com.jaldevik.hungergames.shared;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.cosmetic.CosmeticManager;
import com.jaldevik.hungergames.kit.KitManager;
import com.jaldevik.hungergames.stats.StatsExtension;
import com.jaldevik.hungergames.stats.StatsStore;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Helpers shared by the MySQL data stores. */
public final class SharedData {

    /** Config key: import the yaml files into MySQL on start. */
    public static final String IMPORT_ON_START = "storage.import-yaml-on-start";

    // Longest kit or cosmetic id, in code points, that the tables hold.
    public static final int MAX_ID_LENGTH = 64;

    private SharedData() { }

    /**
     * Whether MySQL is used. Before the stats store is loaded: null if the config asks for
     * MySQL or MariaDB, false otherwise.
     */
    public static Boolean wantsSql(HungerGamesPlugin plugin) {
        // A loaded stats store answers directly. Otherwise the config is read: " MySQL " is
        // trimmed and lowercased to "mysql" and gives null, while a missing key falls back to
        // "sqlite" and gives false.
        StatsStore stats = plugin.stats();
        if (stats != null) return stats.isMySql();
        String type = plugin.getConfig().getString("storage.type", "sqlite");
        type = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
        return type.equals("mysql") || type.equals("mariadb") ? null : Boolean.FALSE;
    }

    static String table(HungerGamesPlugin plugin, String short_) {
        // Without a loaded stats store the name is only prefixed, so "cosmetic_owned" becomes
        // "hg_cosmetic_owned".
        return plugin.stats() != null ? plugin.stats().table(short_) : "hg_" + short_;
    }

    /**
     * Runs the task inline on the main thread and otherwise schedules it for the next tick. It
     * returns false, and the task never runs, when the plugin is disabled or scheduling throws.
     */
    static boolean sync(Plugin plugin, Runnable run) {
        if (Bukkit.isPrimaryThread()) { run(plugin, run); return true; }
        if (!plugin.isEnabled()) return false;
        try {
            Bukkit.getScheduler().runTask(plugin, () -> run(plugin, run));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static void run(Plugin plugin, Runnable run) {
        try {
            // A RuntimeException is logged here instead of escaping to the caller or the
            // scheduler.
            run.run();
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Shared data: a task failed", e);
        }
    }

    public static boolean idFits(String id) {
        // Counts code points, so a character outside the BMP counts once even though it takes two
        // chars; null never fits.
        return id != null && id.codePointCount(0, id.length()) <= MAX_ID_LENGTH;
    }

    static boolean isDuplicateKey(SQLException e) {
        // Walks the chain linked by getNextException, so a duplicate reported on any linked
        // exception counts.
        for (SQLException current = e; current != null; current = current.getNextException()) {
            if (current instanceof SQLIntegrityConstraintViolationException) return true;
            // 1062 is the MySQL duplicate entry code; SQLSTATE class 23 is an integrity
            // constraint violation.
            if (current.getErrorCode() == 1062) return true;
            if (current.getSQLState() != null && current.getSQLState().startsWith("23")) return true;
        }
        return false;
    }

    static <T> T inTransaction(Connection connection, StatsExtension.Query<T> query) throws Exception {
        // The caller's auto-commit mode is put back in the finally block, so the connection is
        // returned in the mode it came in.
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            T result = query.run(connection);
            connection.commit();
            return result;
        } catch (Exception e) {
            // A rollback failure is swallowed, so the original exception is the one that
            // propagates.
            try { connection.rollback(); } catch (SQLException ignored) { }
            throw e;
        } finally {
            try { connection.setAutoCommit(autoCommit); } catch (SQLException ignored) { }
        }
    }

    /**
     * Starts importing the yaml files into MySQL. Each result is logged and reported on the
     * main thread to the sender, if the sender is still online. Returns false if no store
     * could import.
     */
    public static boolean importYaml(HungerGamesPlugin plugin, CommandSender sender, boolean reimport) {
        List<CompletableFuture<ImportResult>> started = new ArrayList<>();

        KitManager kits = plugin.kits();
        CosmeticManager cosmetics = plugin.cosmetics();
        // A missing manager, or a null future from one, leaves that store out of the import.
        CompletableFuture<ImportResult> kitImport = kits == null ? null : kits.importYaml(reimport);
        CompletableFuture<ImportResult> cosmeticImport = cosmetics == null ? null : cosmetics.importYaml(reimport);
        if (kitImport != null) started.add(kitImport);
        if (cosmeticImport != null) started.add(cosmeticImport);

        if (started.isEmpty()) {
            if (sender != null) plugin.msg().send(sender, "shared.import.not-mysql");
            return false;
        }
        if (sender != null) plugin.msg().send(sender, "shared.import.started");

        for (CompletableFuture<ImportResult> future : started) {
            // whenComplete may run on whichever thread finished the future; sync moves the logging
            // and messaging onto the main thread.
            future.whenComplete((result, error) -> sync(plugin, () -> {
                // An exceptional future carries no file name, so its result is reported against
                // "?".
                ImportResult r = error != null ? ImportResult.failed("?", error) : result;
                log(plugin, r);
                // Players who have left are skipped; a console sender is not a Player and is
                // always told.
                if (sender == null || (sender instanceof Player p && !p.isOnline())) return;
                switch (r.status()) {
                    case IMPORTED -> plugin.msg().send(sender, "shared.import.done", "file", r.file(), "rows", r.rows());
                    case NOT_EMPTY -> plugin.msg().send(sender, "shared.import.not-empty", "file", r.file());
                    case NO_FILE -> plugin.msg().send(sender, "shared.import.no-file", "file", r.file());
                    case FAILED -> plugin.msg().send(sender, "shared.import.failed", "file", r.file(), "error", safe(r.error()));
                    default -> { }
                }
            }));
        }
        return true;
    }

    static void log(HungerGamesPlugin plugin, ImportResult result) {
        switch (result.status()) {
            case IMPORTED -> plugin.getLogger().info("Shared data: imported " + result.rows()
                    + " rows from " + result.file() + " into MySQL.");
            case NOT_EMPTY -> plugin.getLogger().info("Shared data: " + result.file()
                    + " was not imported because the MySQL tables already have data (force the import to merge it).");
            case NO_FILE -> plugin.getLogger().info("Shared data: there is no " + result.file() + " to import.");
            case FAILED -> plugin.getLogger().warning("Shared data: could not import " + result.file()
                    + ": " + result.error());
            default -> { }
        }
    }

    private static String safe(String text) {
        // Swaps <, > and & for (, ) and +, then caps the text at 200 chars plus "..."; for example
        // "bad <col>" becomes "bad (col)".
        text = text == null ? "" : text.replace('<', '(').replace('>', ')').replace('&', '+');
        return text.length() > 200 ? text.substring(0, 200) + "..." : text;
    }

    static UUID uuid(String text) {
        // Null and malformed text both give null, which lets the import skip keys that are not
        // UUIDs.
        try { return text == null ? null : UUID.fromString(text); }
        catch (IllegalArgumentException e) { return null; }
    }
}
