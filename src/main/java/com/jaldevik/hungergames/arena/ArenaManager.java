/*
 * Keeps every arena in memory, keyed by name, loaded from the YAML files in the plugin's arenas
 * folder. reload rebuilds the map from scratch: a file whose name already equals its sanitized
 * form loads as is, and any other file is renamed to that form unless another file already has it.
 * Lookups lower-case the name before using it as a key. save and delete work on the file named
 * after the arena's own name.
 */
package com.jaldevik.hungergames.arena;

import com.jaldevik.hungergames.world.MapWorlds;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ArenaManager {

    private final JavaPlugin plugin;
    private final File folder;
    /**
     * Insertion order follows the order in which reload went through the files, and all() exposes
     * the live values view.
     */
    private final Map<String, Arena> arenas = new LinkedHashMap<>();

    public ArenaManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.folder = new File(plugin.getDataFolder(), "arenas");
    }

    public void reload() {
        arenas.clear();
        // If the folder is still missing, listFiles returns null and reload stops with an empty
        // map.
        if (!folder.isDirectory() && !folder.mkdirs()) plugin.getLogger().warning("Could not create " + folder);
        File[] files = folder.listFiles((d, n) -> n.endsWith(".yml"));
        if (files == null) return;
        for (File f : files) {
            // Strips the 4-character ".yml" suffix that the filter guarantees.
            String name = f.getName().substring(0, f.getName().length() - 4);
            String safe = MapWorlds.sanitize(name);
            if (name.equals(safe)) {
                arenas.put(safe, Arena.load(f, name, plugin.getLogger()));
                continue;
            }
            // The collision test ignores case, so a differently cased file that already has the
            // target name blocks the rename.
            if (collides(files, f, safe + ".yml") || arenas.containsKey(safe)) {
                String alt = name.toLowerCase();
                // When lower-casing gives the same key as the other file, this file is skipped,
                // since loading it would replace that arena.
                if (alt.equals(safe)) {
                    plugin.getLogger().warning("Arena file " + f.getName() + " ignored: " + safe
                            + ".yml already exists. Rename or remove one of them.");
                } else {
                    plugin.getLogger().warning("Arena file " + f.getName() + " is not a valid name and " + safe
                            + ".yml already exists: it is loaded as '" + alt + "' and commands may not find it. Rename or remove one of them.");
                    // putIfAbsent keeps whichever arena took the alt key first.
                    arenas.putIfAbsent(alt, Arena.load(f, name, plugin.getLogger()));
                }
                continue;
            }
            // Rename the file to its sanitized name, keeping the original name as display name if none is set.
            File dst = new File(folder, safe + ".yml");
            // Read before the rename, because load defaults the display name to the new file name
            // and so cannot tell whether the key was present.
            boolean keepsDisplayName = YamlConfiguration.loadConfiguration(f).contains("display-name");
            if (f.renameTo(dst)) {
                plugin.getLogger().info("Arena file " + f.getName() + " renamed to " + dst.getName() + ".");
                Arena a = Arena.load(dst, safe, plugin.getLogger());
                // Stores the pre-rename name as the display name and writes it out, so it survives
                // later reloads.
                if (!keepsDisplayName) {
                    a.displayName(name);
                    save(a);
                }
                arenas.put(safe, a);
            } else {
                plugin.getLogger().warning("Could not rename arena file " + f.getName() + " to " + dst.getName()
                        + "; it is loaded as '" + safe + "'.");
                arenas.put(safe, Arena.load(f, name, plugin.getLogger()));
            }
        }
        plugin.getLogger().info("Arenas loaded: " + arenas.size());
    }

    /**
     * Skips self by identity and by name, and compares the target name ignoring case.
     */
    private static boolean collides(File[] files, File self, String targetName) {
        for (File other : files) {
            if (other == self || other.getName().equals(self.getName())) continue;
            if (other.getName().equalsIgnoreCase(targetName)) return true;
        }
        return false;
    }

    public Arena get(String name) {
        return name == null ? null : arenas.get(name.toLowerCase());
    }

    public Arena getOrCreate(String name) {
        // The key is lower-cased, but the new Arena keeps the name as given, and that name is what
        // save uses for the file.
        return arenas.computeIfAbsent(name.toLowerCase(), k -> new Arena(name));
    }

    public Collection<Arena> all() {
        return arenas.values();
    }

    public List<Arena> playable() {
        List<Arena> out = new ArrayList<>();
        for (Arena a : arenas.values())
            if (a.enabled() && a.readinessProblem() == null) out.add(a);
        return out;
    }

    public boolean delete(Arena arena) {
        // Removes by value, so the arena goes even if its key differs from its name.
        arenas.values().remove(arena);
        boolean allDeleted = true;
        // Deletes every file that matches the name ignoring case; the result is false if any of
        // them could not be deleted.
        File[] files = folder.listFiles((d, n) -> n.equalsIgnoreCase(arena.name() + ".yml"));
        if (files != null)
            for (File f : files)
                if (f.isFile() && !f.delete()) {
                    plugin.getLogger().warning("Could not delete " + f);
                    allDeleted = false;
                }
        return allDeleted;
    }

    public boolean hasFile(Arena arena) {
        File[] files = folder.listFiles((d, n) -> n.equalsIgnoreCase(arena.name() + ".yml"));
        return files != null && files.length > 0;
    }

    public void save(Arena arena) {
        try {
            // IOException is logged rather than thrown, so callers get no sign that a save failed.
            arena.save(new File(folder, arena.name() + ".yml"));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save arena " + arena.name() + ": " + e.getMessage());
        }
    }

}
