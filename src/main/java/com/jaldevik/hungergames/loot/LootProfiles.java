/*
 * Keeps per-arena chest tables as YAML files in a loot-profiles folder under the plugin data
 * folder, each loaded lazily into its own LootManager and cached by name. forArena turns an
 * arena's stored profile into a manager, or into null so that the global loot.yml is used when the
 * feature is disabled, the name is invalid or the file is missing. forInventory maps a chest
 * inventory to the game running in its world and then to that game's arena. reload clears the
 * cache and warnings and runs ConfigUpdater over every profile file, while create copies loot.yml
 * into a new profile and drops any cached manager for it.
 */
package com.jaldevik.hungergames.loot;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.arena.Arena;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.util.ConfigUpdater;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;

/**
 * Separate chest tables. loot.yml remains the global profile; loot-profiles/*.yml can replace it per arena.
 */
public final class LootProfiles {

    public static final String FOLDER = "loot-profiles";
    /**
     * Typed words that mean "use the global table"; the first is the one offered in tab
     * completion.
     */
    public static final List<String> DEFAULT_WORDS = List.of("default", "global", "none");

    /**
     * Both file names and user input must match this, so profile names can never contain path
     * separators or dots.
     */
    private static final Pattern VALID = Pattern.compile("[a-z0-9_-]{1,32}");

    private final HungerGamesPlugin plugin;
    /**
     * Cache keyed by cleaned profile name; reload and create remove entries so that edited or new
     * files are read again.
     */
    private final Map<String, LootManager> loaded = new HashMap<>();
    /**
     * Names already reported as missing, so each missing file is warned about once until the next
     * reload.
     */
    private final Set<String> warned = new HashSet<>();

    public LootProfiles(HungerGamesPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        loaded.clear();
        warned.clear();
        File folder = folder();
        // A failure here is only logged; names() then finds nothing and every arena falls back to
        // the global table.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            plugin.getLogger().warning("Could not create the folder " + folder.getPath());
        }
        List<String> names = names();
        if (!names.isEmpty()) {
            plugin.getLogger().info("Loot profiles: " + String.join(", ", names));
        }
        for (String name : names) {
            ConfigUpdater.updateLoot(plugin, file(name));
        }
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("loot-profiles.enabled", true);
    }

    public File folder() {
        return new File(plugin.getDataFolder(), FOLDER);
    }

    public File file(String name) {
        return new File(folder(), name + ".yml");
    }

    public List<String> names() {
        List<String> names = new ArrayList<>();
        // listFiles returns null when the folder is not a directory or cannot be read, which
        // yields an empty list.
        File[] files = folder().listFiles((dir, file) -> file.endsWith(".yml"));
        if (files == null) {
            return names;
        }
        for (File file : files) {
            // Cuts the four-character ".yml" suffix, e.g. "desert.yml" becomes "desert"; a file
            // such as "Desert.yml" is skipped because uppercase never matches.
            String name = file.getName().substring(0, file.getName().length() - 4);
            if (VALID.matcher(name).matches()) {
                names.add(name);
            }
        }
        Collections.sort(names);
        return names;
    }

    public static String clean(String name) {
        if (name == null) {
            return null;
        }
        // For example "  Desert " becomes "desert", while "my map" returns null because of the
        // space.
        String value = name.trim().toLowerCase(Locale.ROOT);
        return VALID.matcher(value).matches() ? value : null;
    }

    public boolean exists(String name) {
        return name != null && file(name).isFile();
    }

    public void create(String name) throws IOException {
        // The cached manager is evicted first so the next forArena reads the new copy;
        // REPLACE_EXISTING overwrites a file of the same name.
        loaded.remove(name);
        File target = file(name);
        File folder = folder();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder.getPath());
        }
        // The server's own loot.yml is preferred, and the copy bundled in the jar is used only
        // when it is absent.
        File source = new File(plugin.getDataFolder(), "loot.yml");
        if (source.isFile()) {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        try (InputStream resource = plugin.getResource("loot.yml")) {
            if (resource == null) {
                throw new IOException("loot.yml is missing inside the jar");
            }
            Files.copy(resource, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Returns null when the global loot.yml table should be used. */
    public LootManager forArena(Arena arena) {
        if (arena == null || !enabled()) {
            return null;
        }
        // An empty stored profile fails the one-to-32-character pattern and yields null, meaning
        // the global table.
        String name = clean(arena.lootProfile());
        if (name == null) {
            return null;
        }
        LootManager existing = loaded.get(name);
        if (existing != null) {
            return existing;
        }
        if (!exists(name)) {
            if (warned.add(name)) {
                plugin.getLogger().warning("Arena " + arena.name() + " uses the loot profile '"
                        + name + "' but " + FOLDER + "/" + name + ".yml does not exist: using the global loot.yml.");
            }
            return null;
        }
        // Each profile gets its own manager, which receives the power factory only when powers are
        // available.
        LootManager manager = new LootManager(plugin, file(name));
        if (plugin.powers() != null) {
            manager.setPowerFactory(plugin.powers()::create);
        }
        loaded.put(name, manager);
        return manager;
    }

    public LootManager forInventory(Inventory inventory) {
        if (inventory == null || plugin.games() == null) {
            return null;
        }
        Location location;
        try {
            location = inventory.getLocation();
        } catch (RuntimeException ignored) {
            return null; // getLocation() may throw for some inventories
        }
        if (location == null || location.getWorld() == null) {
            return null;
        }
        // Only chests in a world with a running game can use a profile; all others get null and so
        // the global table.
        Game game = plugin.games().gameInWorld(location.getWorld());
        return game == null ? null : forArena(game.arena());
    }
}
