/*
 * Holds one YAML file in memory and writes it either later, from a copied snapshot on Bukkit's
 * async scheduler, or at once through flush. Every write carries a number from saveVersion, and
 * write, under writeLock, skips any number not above the last one written. An older queued
 * snapshot therefore cannot replace newer contents. reload refuses to discard memory whose flush
 * failed and moves an unreadable file aside. file stays null until reload picks a target, and
 * while it is null saves do nothing.
 */
package com.jaldevik.hungergames.shared;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Small YAML file wrapper that never reads a file it failed to write last time.
 *
 * <p>Normal changes are copied on the caller's thread and written on Bukkit's async scheduler;
 * while the plugin is disabled they are flushed synchronously. A version guard prevents an older
 * queued snapshot from overwriting a newer file. Files are written to a temporary file first and
 * then moved into place. A file that could not be read is moved aside, never silently replaced.
 */
public final class YamlDataFile {

    private final JavaPlugin plugin;
    private final String name;
    private final Object writeLock = new Object();
    /**
     * Incremented for each snapshot or flush and compared with writtenVersion, which is only read
     * and set under writeLock.
     */
    private final AtomicLong saveVersion = new AtomicLong();
    private long writtenVersion;
    /**
     * True while a saveLater task is pending; save and flush clear it, so that task then does
     * nothing.
     */
    private boolean saveScheduled;
    private File file;
    private YamlConfiguration data = new YamlConfiguration();

    public YamlDataFile(JavaPlugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    public YamlConfiguration data() {
        return data;
    }

    /**
     * Load the file, or start with empty data if it does not exist.
     *
     * @param keepUnsaved message logged if the previous changes could not be written and
     *                    therefore cannot be thrown away
     * @return true if the file was read again (or there was nothing to flush), false if it
     *         was NOT read again and the data in memory was kept
     */
    public boolean reload(String keepUnsaved) {
        // Flushing first puts unsaved changes on disk before they are replaced; if that fails,
        // memory is kept and nothing is read.
        if (file != null && !flush()) {
            plugin.getLogger().severe(keepUnsaved);
            return false;
        }
        file = new File(plugin.getDataFolder(), name);
        data = new YamlConfiguration();
        if (file.isFile()) {
            try {
                data.load(file);
            } catch (Exception e) {
                File backup = new File(plugin.getDataFolder(), name + ".broken-" + System.currentTimeMillis());
                // The broken file is renamed with a timestamp suffix, so a later save cannot
                // overwrite it.
                boolean moved = file.renameTo(backup);
                plugin.getLogger().severe(name + " could not be read (" + e.getMessage() + "). "
                        + (moved ? "It was moved to " + backup.getName()
                        + " so no purchase is lost; fix it and rename it back while the server is stopped."
                        : "It could not be moved aside; purchases will NOT be saved until it is fixed."));
                // With no target left, save and flush do nothing until the next reload, so the
                // unreadable file is never replaced.
                if (!moved) file = null;
                data = new YamlConfiguration();
            }
        }
        return true;
    }

    /**
     * Schedule the current YAML contents to disk asynchronously.
     *
     * <p>This method snapshots immediately on the caller's thread, so later changes do not race
     * the write.
     */
    public void save() {
        saveScheduled = false;
        // No target: either reload was never called, or the broken file could not be moved aside.
        if (file == null) return;
        // Bukkit refuses to schedule tasks for a disabled plugin, so the write happens now
        // instead.
        if (!plugin.isEnabled()) {
            flush();
            return;
        }
        // The deep copy is taken here on the caller's thread, so the async writer never reads the
        // live configuration.
        Map<String, Object> snapshot = copySection(data);
        long version = saveVersion.incrementAndGet();
        File target = file;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // A newer snapshot may already be queued or written; an older queued snapshot is obsolete.
            if (version < saveVersion.get()) return;
            // Example: versions 5 and 6 are queued; task 5 sees 6 and returns, and task 6 writes.
            // write checks again under the lock in case a flush got in between.
            write(target, toYaml(snapshot), version);
        });
    }

    /**
     * Coalesce bursts of changes into one save, about a second later. If Bukkit cannot schedule
     * the task, save at once instead of dropping the change.
     */
    public void saveLater() {
        // Only one pending task at a time; further changes within that second are written along
        // with it.
        if (file == null || saveScheduled) return;
        if (!plugin.isEnabled()) {
            flush();
            return;
        }
        saveScheduled = true;
        try {
            // 20 ticks is about one second; save snapshots whatever the data holds when the task
            // fires.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (saveScheduled) save();
            }, 20L);
        } catch (RuntimeException e) {
            save();
        }
    }

    /**
     * Write the current YAML synchronously.
     *
     * @return false if the file could not be written
     */
    public boolean flush() {
        saveScheduled = false;
        if (file == null) return true;
        // Takes a fresh version, so any snapshot queued earlier is skipped when its turn comes;
        // with no target it reports success.
        return write(file, data.saveToString(), saveVersion.incrementAndGet());
    }

    private boolean write(File target, String contents, long version) {
        synchronized (writeLock) {
            // A newer write already covers this one, so it is reported as success without writing.
            if (version <= writtenVersion) return true;
            Path path = target.toPath();
            // The contents go to a sibling temp file and are then moved, so a half-written file
            // never replaces the old one.
            Path temp = path.resolveSibling(target.getName() + ".tmp");
            try {
                Files.createDirectories(path.getParent());
                Files.writeString(temp, contents, StandardCharsets.UTF_8);
                try {
                    Files.move(temp, path,
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    // Fall back to a plain replacing move where atomic moves are not supported.
                    Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
                }
                // Recorded only after the move succeeds, so a failed write does not block a later
                // write of the same contents.
                writtenVersion = version;
                return true;
            } catch (IOException | RuntimeException e) {
                // A failed write is the loud path: the next reload refuses to throw the data away.
                plugin.getLogger().warning("Could not save " + name + ": " + e);
                return false;
            }
        }
    }

    /** Section contents as an isolated map snapshot. */
    static Map<String, Object> copySection(ConfigurationSection section) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            copy.put(key, copyValue(section.get(key)));
        }
        return copy;
    }

    /** Deep-copy sections, maps and lists; other values are returned as they are. */
    private static Object copyValue(Object value) {
        if (value instanceof ConfigurationSection section) return copySection(section);
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys become strings, so nested maps line up with section paths.
                copy.put(String.valueOf(entry.getKey()), copyValue(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            for (Object item : list) copy.add(copyValue(item));
            return copy;
        }
        return value;
    }

    /** Serialize an isolated snapshot; nested maps become sections. */
    private static String toYaml(Map<String, Object> values) {
        YamlConfiguration copy = new YamlConfiguration();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            // Nested maps become real sections instead of map values, rebuilding the structure
            // that copySection flattened.
            if (value instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked")
                Map<Object, Object> section = (Map<Object, Object>) value;
                copy.createSection(entry.getKey(), section);
            } else {
                copy.set(entry.getKey(), value);
            }
        }
        return copy.saveToString();
    }
}
