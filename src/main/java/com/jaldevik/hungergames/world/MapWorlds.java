/*
 * Keeps playable map templates as folders under the plugin's maps/ folder and builds throwaway
 * worlds from them: numbered game copies, a single editor copy per map that is saved back over its
 * template, plus imports from loaded worlds, plain folders and zip files. Folder work such as
 * sizing, copying, extracting and deleting runs on the Bukkit async scheduler, and every public
 * future is completed back on the main thread through completeOnMain; world creation, unloading
 * and gamerule setup always run on the main thread. The busy set serializes operations per
 * sanitized map name, opening shares one in-flight editor open per map, and activeCopies holds off
 * folder renaming while any copy runs. Saves and copies go through .tmp, .old, .copying and
 * .saved- siblings plus a saved marker file, so restoreOldTemplates and deleteLeftovers can
 * recover or clean up after a crash.
 */
package com.jaldevik.hungergames.world;

import com.jaldevik.hungergames.game.SpigotCompat;
import com.jaldevik.hungergames.util.Msg;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Map templates live as folders inside the plugin's maps/ folder. Games play in a copy
 * ({@code hg_game_<n>_<map>}) that is deleted when the game ends; editing happens in an editor
 * copy ({@code hg_edit_<map>}) that is copied back over the template on save. On servers with the
 * dimension-folder layout the copies are created beside the main world's folder.
 */
public final class MapWorlds {

    /**
     * Game worlds are named GAME_PREFIX + counter value + "_" + sanitized map, e.g.
     * hg_game_3_arena; isGameWorld, isLeftover and gameIndex all depend on this exact shape.
     */
    public static final String GAME_PREFIX = "hg_game_";
    /**
     * The editor world of a map is EDIT_PREFIX + sanitized map, e.g. hg_edit_my_map; editorMap
     * strips the prefix to recover the sanitized name, and names with .copying or .saved- after
     * the prefix count as debris.
     */
    public static final String EDIT_PREFIX = "hg_edit_";

    // Skipped when copying a map in the dimension-folder layout.
    private static final Set<String> SKIP_DIMENSION =
            Set.of("level.dat", "level.dat_old", "uid.dat", "session.lock", "DIM-1", "DIM1",
                    "dimensions", "playerdata", "players", "advancements", "stats", "datapacks");

    // Never copied, in any layout.
    private static final Set<String> SKIP_ALWAYS =
            Set.of("uid.dat", "session.lock", "playerdata", "players", "advancements", "stats");

    // Deleted from every fresh copy of a map.
    private static final String PAPER_METADATA = "data/paper/metadata.dat";

    /**
     * Bytes per megabyte; sizes are rounded up with (bytes + MB - 1) / MB, so 1 byte counts as 1
     * MB and exactly 1048576 bytes stays 1 MB.
     */
    private static final long MB = 1048576L;

    // How many times a refused unload is retried, 5 seconds apart.
    private static final int UNLOAD_RETRIES = 3;

    /**
     * Only used for its data folder, config, logger, enabled state and as the owner of scheduled
     * tasks.
     */
    private final JavaPlugin plugin;
    private final File mapsFolder;
    /**
     * Last game index handed out; loadGameCopy increments it per copy, and deleteLeftovers raises
     * it past the indices of leftover folders.
     */
    private final AtomicInteger counter = new AtomicInteger();
    /**
     * Sanitized names of maps that deleteMap is removing; mapExists and hasUnsavedEditor answer
     * false for them until the delete future completes.
     */
    private final Set<String> deleting = ConcurrentHashMap.newKeySet();
    // Map names with an operation in flight: import, copy into the editor, save, delete.
    // Each of those reads or replaces the map folder, so two at once on one map would tear its files.
    private final Set<String> busy = ConcurrentHashMap.newKeySet();
    // In-flight opens of the editor by sanitized map name. Without it a double /hg edit finds no
    // editor world yet and starts two copies of the map folder into the same target.
    private final Map<String, CompletableFuture<World>> opening = new ConcurrentHashMap<>();
    // Copies running on any thread (game copies, editor copies, imports, saves). While it is
    // nonzero normalizeMapFolders renames nothing.
    private final AtomicInteger activeCopies = new AtomicInteger();
    // Game copies reading each template, by sanitized name; a save or delete of it is refused
    // while any is counted.
    private final Map<String, Integer> reading = new ConcurrentHashMap<>();

    /**
     * The maps/ folder is created eagerly; a failure is only logged, and later listFiles calls
     * then return null, which every listing method treats as an empty folder.
     */
    public MapWorlds(JavaPlugin plugin) {
        this.plugin = plugin;
        this.mapsFolder = new File(plugin.getDataFolder(), "maps");
        if (!mapsFolder.isDirectory() && !mapsFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create " + mapsFolder);
        }
    }

    /**
     * Returns folder names exactly as they are on disk, not sanitized, sorted case-insensitively;
     * an unreadable or missing maps/ folder gives an empty list.
     */
    public List<String> maps() {
        List<String> names = new ArrayList<>();
        File[] dirs = mapsFolder.listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                // Internal folders ("_importados", "_deleting_...", staging folders) never count as maps.
                if (!isInternalFolder(dir.getName())) {
                    names.add(dir.getName());
                }
            }
        }
        names.sort(String::compareToIgnoreCase);
        return names;
    }

    /** Folders the plugin keeps inside maps/ that are not playable maps. */
    private static boolean isInternalFolder(String name) {
        // Lowercased first, so "Arena.TMP" and "_Importados" are internal too; the suffixes cover
        // the staging names used by imports, zip extraction, saves (.tmp, .old) and folder
        // normalization (.renaming).
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.equals("_importados")
                || lower.startsWith(DELETING_PREFIX)
                || lower.endsWith(".tmp")
                || lower.endsWith(".old")
                || lower.contains(".renaming");
    }

    /**
     * The deleting check makes a map disappear as soon as deleteMap starts, before its folder is
     * moved; resolveFolder also accepts case variants and folders whose sanitized name matches.
     */
    public boolean mapExists(String name) {
        return name != null && !name.isBlank() && !deleting.contains(sanitize(name))
                && resolveFolder(name) != null;
    }

    /** True while an operation over the map's files (import, copy, save, delete...) is in flight. */
    public boolean isMapBusy(String name) {
        // The busy key is the sanitized name, so "My Map" and "my_map" share one lock.
        return name != null && !name.isBlank() && busy.contains(sanitize(name));
    }

    /**
     * True when the map has an editor folder that looks like a world and does not carry the saved
     * marker, i.e. edits that were never saved back to the map.
     */
    public boolean hasUnsavedEditor(String name) {
        // Editor folders live beside the game worlds (worldsParent), not inside maps/, so this
        // looks there.
        if (name == null || name.isBlank() || deleting.contains(sanitize(name))) {
            return false;
        }
        // sanitize(name) is the only form ever used for editor folder names, whatever case the
        // template folder has.
        File folder = folderFor(EDIT_PREFIX + sanitize(name));
        // A folder that does not look like a world, or that carries the marker written by
        // discardEditorFolder, holds no unsaved edits.
        return folder.isDirectory() && looksLikeWorld(folder)
                && !new File(folder, SAVED_MARKER).exists();
    }

    /** Whether the map has an editor folder on disk, saved or not. */
    public boolean hasEditorFolder(String name) {
        // Unlike hasUnsavedEditor, any directory counts here, even an empty one or one already
        // marked as saved, and a map being deleted is not excluded.
        return name != null && !name.isBlank()
                && folderFor(EDIT_PREFIX + sanitize(name)).isDirectory();
    }

    /** The map is busy with another operation. */
    public static final class MapBusyException extends IOException {
        private final String map;

        /**
         * The map argument is already the sanitized key taken by lock.
         */
        public MapBusyException(String map) {
            super("Map " + map + " is busy with another operation");
            this.map = map;
        }

        /** Sanitized name of the busy map. */
        public String map() {
            return map;
        }

        /** Localized rendering (English when no message is known for the key). */
        @Override
        public String getMessage() {
            // Falls back to the plain English message from the constructor when no messages are
            // loaded or the key is unknown.
            return text("map.error.busy", super.getMessage(), "map", map);
        }
    }

    /** An IOException whose message is rendered through the plugin's messages when available. */
    private static final class LocalizedIOException extends IOException {
        private final String key;
        private final Object[] args;

        /**
         * args are name/value pairs passed as they are to Msg.raw, e.g. "map", "arena"; fallback
         * is also the plain exception message.
         */
        LocalizedIOException(String key, String fallback, Throwable cause, Object... args) {
            super(fallback, cause);
            this.key = key;
            this.args = args;
        }

        /** Localized rendering (English when no message is known for the key). */
        @Override
        public String getMessage() {
            return text(key, super.getMessage(), args);
        }
    }

    /** A map operation needs more free disk than the volume has. */
    public static final class InsufficientSpaceException extends IOException {
        private final long neededMb;
        private final long freeMb;

        public InsufficientSpaceException(long neededMb, long freeMb) {
            super("Not enough disk space: need " + neededMb + " MB, " + freeMb + " MB free");
            this.neededMb = neededMb;
            this.freeMb = freeMb;
        }

        /** Megabytes the operation needs (size × factor + reserve). */
        public long neededMb() {
            return neededMb;
        }

        /** Free megabytes available on the volume. */
        public long freeMb() {
            return freeMb;
        }

        @Override
        public String getMessage() {
            Msg m = Msg.get();
            // Uses the "map.disk-space" message whenever messages are loaded, with the same
            // needed/free arguments as the admin notification.
            return m == null ? super.getMessage()
                    : m.raw("map.disk-space", "needed", this.neededMb, "free", this.freeMb);
        }
    }

    /** Records the operation in flight. Returns false, completes failed, when it is already busy. */
    private boolean lock(String name, CompletableFuture<?> op) {
        String key = sanitize(name);
        if (!busy.add(key)) {
            op.completeExceptionally(new MapBusyException(key));
            return false;
        }
        op.whenComplete((v, ex) -> busy.remove(key));
        return true;
    }

    /** Map size in whole megabytes, rounded up (-1 when the map does not exist). */
    public CompletableFuture<Long> mapSizeMb(String name) {
        // Resolving the folder happens on the calling thread; a missing map completes at once with
        // -1, otherwise the whole tree is walked off the main thread. Example: 5,242,881 bytes
        // gives (5,242,881 + 1,048,575) / 1,048,576 = 6 MB.
        File src = resolveFolder(name);
        CompletableFuture<Long> future = new CompletableFuture<>();
        if (src == null) {
            future.complete(-1L);
            return future;
        }
        runAsync(future, 0L, () -> {
            try {
                long mb = (sizeOf(src.toPath(), Set.of()) + MB - 1) / MB;
                completeOnMain(future, mb, null);
            } catch (IOException | RuntimeException ex) {
                completeOnMain(future, null, ex);
            }
        });
        return future;
    }

    /** Deletes a map folder (and its editor folder when no editor world is loaded). Async. */
    public CompletableFuture<Void> deleteMap(String name) {
        // Nothing to delete (no template folder and no editor folder) completes at once without
        // taking the lock.
        CompletableFuture<Void> future = new CompletableFuture<>();
        File folder = resolveFolder(name);
        String key = sanitize(name);
        // The editor folder is only deleted when its world is not loaded.
        File editorFolder = Bukkit.getWorld(EDIT_PREFIX + key) == null
                ? folderFor(EDIT_PREFIX + key) : null;
        if (folder == null && (editorFolder == null || !editorFolder.isDirectory())) {
            future.complete(null);
            return future;
        }
        // Taken before deleting is marked, so a busy map is neither hidden nor deleted.
        if (!lock(key, future)) {
            return future;
        }
        if (reading.containsKey(key)) {
            future.completeExceptionally(new MapBusyException(key));
            return future;
        }
        deleting.add(key);
        // The deleting mark is cleared on any completion, success or failure, together with the
        // busy lock.
        future.whenComplete((v, ex) -> deleting.remove(key));
        Path srcPath = folder == null ? null : folder.toPath();
        // Rename the folder aside first so it leaves maps() at once; "_deleting_" is an internal
        // folder, and the timestamp keeps the name unique.
        Path trashPath = mapsFolder.toPath().resolve(
                DELETING_PREFIX + key + "_" + System.currentTimeMillis());
        runAsync(future, 0L, () -> {
            try {
                if (srcPath != null) {
                    Path toDelete = srcPath;
                    try {
                        // If the move fails the folder is deleted where it is; maps() may still
                        // list it for a while, but the deleting mark already hides it from
                        // mapExists.
                        Files.move(srcPath, trashPath);
                        toDelete = trashPath;
                    } catch (IOException ex) {
                        plugin.getLogger().warning("Could not move maps/" + srcPath.getFileName()
                                + " aside before deleting it (" + ex.getMessage()
                                + "); deleting it in place.");
                    }
                    deleteRecursive(toDelete);
                }
                // A failed editor-folder deletion is only logged; the delete still completes
                // successfully because the template itself is gone.
                if (editorFolder != null && editorFolder.isDirectory()) {
                    try {
                        deleteRecursive(editorFolder.toPath());
                        plugin.getLogger().info("Deleted the unsaved editor folder " + editorFolder
                                + " of map " + key);
                    } catch (IOException ex) {
                        plugin.getLogger().warning("Could not delete " + editorFolder
                                + ": " + ex.getMessage());
                    }
                }
                completeOnMain(future, null, null);
            } catch (Throwable ex) {
                completeOnMain(future, null, ex);
            }
        });
        return future;
    }

    /** Resolves a map name to its existing folder, preferring the exact name over case variants. */
    private File resolveFolder(String name) {
        // Names with separators, "." or "..", or that look internal, are refused so a name can
        // never point outside maps/ or at the plugin's own staging folders.
        if (name == null || name.isBlank() || isInternalFolder(name)
                || name.contains("/") || name.contains("\\")
                || name.equals(".") || name.equals("..")) {
            return null;
        }
        File direct = new File(mapsFolder, name);
        File[] entries = mapsFolder.listFiles(File::isDirectory);
        if (entries == null) {
            return null;
        }
        // Exact name first, then a case variant, then a folder whose sanitized name matches.
        String wanted = sanitize(name);
        // Example with folders "Arena" and "My-Map": "Arena" matches in the first pass, "ARENA" in
        // the second, and "my map" in the third because both sanitize to my_map. Within a pass the
        // first folder in listing order wins.
        for (File dir : entries) {
            if (!isInternalFolder(dir.getName()) && dir.getName().equals(name)) {
                return dir;
            }
        }
        for (File dir : entries) {
            if (!isInternalFolder(dir.getName()) && dir.getName().equalsIgnoreCase(name)) {
                return dir;
            }
        }
        for (File dir : entries) {
            if (!isInternalFolder(dir.getName()) && sanitize(dir.getName()).equals(wanted)) {
                return dir;
            }
        }
        // Only reached when none of the listed folders matched.
        return direct.isDirectory() ? direct : null;
    }

    /** Locale-independent identifier: a-z, 0-9 and _. */
    public static String sanitize(String map) {
        // Every character outside a-z, 0-9 and _ becomes one underscore after lowercasing, e.g.
        // "My-Map 2" becomes "my_map_2". Different names can collide ("a-b" and "a b" both give
        // "a_b"), and a null argument throws NullPointerException, so callers check for null
        // first.
        return map.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
    }

    /**
     * Renames the map folders that are not already named by their sanitized form. A folder whose
     * sanitized name is already taken (case-insensitively) is skipped with a warning instead.
     *
     * @return names of the map folders this pass renamed.
     */
    public List<String> normalizeMapFolders() {
        List<String> renamed = new ArrayList<>();
        // Renaming a folder that a copy is reading or writing would break that copy, so the whole
        // pass, including .old restoration, is put off.
        if (activeCopies.get() > 0) {
            plugin.getLogger().info("A map copy is in progress; map folder names will be"
                    + " normalized next time.");
            return renamed;
        }
        // "<map>.old" folders left by an interrupted save go back first.
        restoreOldTemplates();
        File[] entries = mapsFolder.listFiles(File::isDirectory);
        if (entries == null) {
            return renamed;
        }
        for (File dir : entries) {
            String name = dir.getName();
            if (isInternalFolder(name)) {
                continue;
            }
            String wanted = sanitize(name);
            // Folders already named by their sanitized form are left alone; only the others are
            // renamed.
            if (wanted.equals(name)) {
                continue;
            }
            boolean clash = false;
            // Compared against every other entry of the listing, internal ones included,
            // case-insensitively; e.g. "Lobby" next to an existing "lobby" is a clash and is
            // skipped, while "Lobby" alone is renamed.
            for (File other : entries) {
                if (other != dir && other.getName().equalsIgnoreCase(wanted)) {
                    clash = true;
                }
            }
            if (clash) {
                plugin.getLogger().warning("maps/" + name + " should be renamed to maps/" + wanted
                        + " but that folder already exists; skipped. Rename or remove one of"
                        + " them by hand.");
                continue;
            }
            // Two steps through a temp name: on case-insensitive filesystems renaming
            // "Lobby" to "lobby" directly may be a no-op.
            Path src = dir.toPath();
            // The ".renaming" name is internal, so maps() never shows the folder between the two
            // moves.
            Path tmp = mapsFolder.toPath().resolve(wanted + ".renaming");
            Path dst = mapsFolder.toPath().resolve(wanted);
            try {
                Files.move(src, tmp);
                Files.move(tmp, dst);
                renamed.add(wanted);
                plugin.getLogger().info("Renamed map folder maps/" + name + " -> maps/" + wanted);
            } catch (IOException ex) {
                plugin.getLogger().warning("Could not rename maps/" + name + " to maps/"
                        + wanted + ": " + ex.getMessage());
                // Only rolls back when the first move succeeded, i.e. the folder sits under the
                // temp name and its old name is free.
                if (Files.isDirectory(tmp) && !Files.exists(src)) {
                    try {
                        Files.move(tmp, src);
                    } catch (IOException reverted) {
                        plugin.getLogger().severe("Map folder left as maps/" + tmp.getFileName()
                                + "; rename it by hand.");
                    }
                }
            }
        }
        return renamed;
    }

    /**
     * Moves "<map>.old" folders left by an interrupted save back to "<map>" when no folder with
     * that exact name exists.
     */
    private void restoreOldTemplates() {
        // The ".old" suffix is matched case-insensitively; e.g. "Arena.old" is moved back to
        // "Arena".
        File[] olds = mapsFolder.listFiles(f -> f.isDirectory()
                && f.getName().toLowerCase(Locale.ROOT).endsWith(".old"));
        if (olds == null) {
            return;
        }
        for (File old : olds) {
            // Strips the last four characters, which are ".old" in any case.
            String map = old.getName().substring(0, old.getName().length() - ".old".length());
            // A name that would itself be internal (e.g. "x.tmp.old") is never restored.
            if (map.isBlank() || isInternalFolder(map)) {
                continue;
            }
            Path dst = mapsFolder.toPath().resolve(map);
            // An existing folder with the exact name wins and the ".old" folder is left untouched;
            // this is also the case after a save whose final move succeeded but whose ".old"
            // deletion failed.
            if (Files.exists(dst)) {
                continue;
            }
            try {
                Files.move(old.toPath(), dst);
                plugin.getLogger().warning("Restored maps/" + map + " from maps/" + old.getName()
                        + " (a /hg save was interrupted; the last saved version is back).");
            } catch (IOException ex) {
                plugin.getLogger().severe("Could not restore maps/" + map + " from maps/"
                        + old.getName() + ": " + ex.getMessage() + ". Rename it by hand.");
            }
        }
    }

    /** Where map data lives: dimensions/minecraft/overworld/ when present, else the folder root. */
    private File mapData(String map) {
        // An unresolvable map falls back to maps/<map>, which does not exist, so loadGameCopy then
        // fails with "map folder not found".
        File folder = resolveFolder(map);
        if (folder == null) {
            folder = new File(mapsFolder, map);
        }
        // For a dimension-layout template only the overworld subfolder is copied, so its contents
        // become the root of the new world folder.
        File dim = new File(folder, "dimensions/minecraft/overworld");
        return dim.isDirectory() ? dim : folder;
    }

    /** Whether the main world uses the dimension-folder layout ("/dimensions/" in its path). */
    public boolean dimensionLayout() {
        // Treats the first loaded world as the main world, so at least one world must be loaded;
        // backslashes are turned into slashes so the check also works with Windows paths.
        String folder = Bukkit.getWorlds().get(0).getWorldFolder().getAbsolutePath()
                .replace('\\', '/');
        return folder.contains("/dimensions/");
    }

    /** Folder that holds the hg_game_/hg_edit_ copies, matching {@link #dimensionLayout()}. */
    private File worldsParent() {
        // In the dimension layout copies go beside the main world's own folder; otherwise into the
        // server's world container.
        if (dimensionLayout()) {
            return Bukkit.getWorlds().get(0).getWorldFolder().getParentFile();
        }
        return Bukkit.getWorldContainer();
    }

    private File folderFor(String worldName) {
        return new File(worldsParent(), worldName);
    }

    /**
     * Builds a WorldCreator for a plugin world: keyed as {@code minecraft:<name>} in the
     * dimension-folder layout, plain otherwise.
     */
    private WorldCreator creator(String worldName, String generator) {
        // Re-reads the layout on every call; the keyed creator is built through SpigotCompat.
        WorldCreator wc = dimensionLayout()
                ? SpigotCompat.worldCreator(NamespacedKey.minecraft(worldName), worldName)
                : new WorldCreator(worldName);
        // The generator name is matched case-insensitively; any other value, null included, leaves
        // the creator's defaults.
        if ("void".equalsIgnoreCase(generator)) {
            wc.generator(new VoidGenerator());
        } else if ("flat".equalsIgnoreCase(generator)) {
            wc.type(WorldType.FLAT);
            wc.generatorSettings(FLAT_SETTINGS);
        }
        return wc;
    }

    /** Flat preset: bedrock, 60 stone, grass, plains biome. */
    private static final String FLAT_SETTINGS =
            "{\"layers\":[{\"block\":\"minecraft:bedrock\",\"height\":1},"
            + "{\"block\":\"minecraft:stone\",\"height\":60},"
            + "{\"block\":\"minecraft:grass_block\",\"height\":1}],\"biome\":\"minecraft:plains\"}";

    /**
     * Returns the map's spawn point (x, y, z) read from the template's level.dat, or null when
     * unknown. Reading is bounded so a huge or forged level.dat cannot exhaust memory.
     */
    public int[] templateSpawn(String map) {
        // Reads level.dat from the template folder root found by resolveFolder, not from the
        // overworld subfolder chosen by mapData.
        File src = resolveFolder(map);
        if (src == null) {
            return null;
        }
        File levelDat = new File(src, "level.dat");
        // The compressed size is checked before opening, and the decompressed stream is capped
        // separately below.
        if (!levelDat.isFile() || levelDat.length() > NBT_MAX_BYTES) {
            return null;
        }
        // Chain: file, gzip decompression, LimitedInputStream capping decompressed bytes at
        // NBT_MAX_BYTES, buffering, then DataInputStream for the big-endian reads the format uses.
        try (FileInputStream fis = new FileInputStream(levelDat);
                DataInputStream in = new DataInputStream(new BufferedInputStream(
                        new LimitedInputStream(new GZIPInputStream(fis), NBT_MAX_BYTES)))) {
            if (in.readByte() != 10) {
                return null; // TAG_Compound root
            }
            // The root name is read and discarded; readUTF reads a two-byte length followed by the
            // bytes.
            in.readUTF(); // root name
            // The one-element array is a tag budget shared and decremented by every recursive
            // call, so the whole file, not each compound, is limited to NBT_MAX_TAGS tags.
            Map<String, Object> root = readCompound(in, 0, new int[]{NBT_MAX_TAGS});
            if (!(root.get("Data") instanceof Map<?, ?> data)) {
                return null;
            }
            // Two layouts are accepted: separate SpawnX, SpawnY, SpawnZ ints in Data, or a "spawn"
            // compound whose "pos" is an int array of exactly three values.
            if (data.get("SpawnX") instanceof Integer x
                    && data.get("SpawnY") instanceof Integer y
                    && data.get("SpawnZ") instanceof Integer z) {
                return new int[]{x, y, z};
            }
            if (data.get("spawn") instanceof Map<?, ?> spawn
                    && spawn.get("pos") instanceof int[] pos && pos.length == 3) {
                return pos;
            }
        } catch (Throwable ex) {
            plugin.getLogger().fine("Could not read the spawn of map " + map + ": " + ex);
        }
        return null;
    }

    /**
     * Maximum nesting depth, checked both when a compound starts and for each tag; deeper input
     * fails rather than recursing further.
     */
    private static final int NBT_MAX_DEPTH = 32;
    /**
     * Total number of tags in one file, list elements included, before reading gives up.
     */
    private static final int NBT_MAX_TAGS = 200_000;
    /**
     * Largest element count accepted for a single list.
     */
    private static final int NBT_MAX_LIST = 100_000;
    /**
     * 16 MiB; bounds the compressed file, the decompressed stream and the byte size of any one
     * array.
     */
    private static final long NBT_MAX_BYTES = 16L * 1024 * 1024;

    /**
     * Reads (type byte, name, payload) entries until a type-0 end byte; a later entry with the
     * same name replaces an earlier one, and unknown types abort the whole read.
     */
    private static Map<String, Object> readCompound(DataInputStream in, int depth, int[] budget)
            throws IOException {
        if (depth > NBT_MAX_DEPTH) {
            throw new IOException("NBT too deep");
        }
        Map<String, Object> map = new HashMap<>();
        int type;
        while ((type = in.readByte()) != 0) {
            map.put(in.readUTF(), readTag(in, type, depth + 1, budget));
        }
        return map;
    }

    /**
     * Small numeric types come back boxed (Byte, Short, Integer, Long, Float, Double), strings as
     * String, lists as List, compounds as Map, and skipped arrays as null.
     */
    private static Object readTag(DataInputStream in, int type, int depth, int[] budget)
            throws IOException {
        if (depth > NBT_MAX_DEPTH) {
            throw new IOException("NBT too deep");
        }
        if (--budget[0] < 0) {
            throw new IOException("NBT has too many tags");
        }
        switch (type) {
            case 1:
                return in.readByte();
            case 2:
                return in.readShort();
            case 3:
                return in.readInt();
            case 4:
                return in.readLong();
            case 5:
                return in.readFloat();
            case 6:
                return in.readDouble();
            case 7:
                // A byte array: its length is validated, then the bytes are skipped without being
                // allocated; skipNBytes throws if the stream ends early.
                in.skipNBytes(arrayLength(in, 1));
                return null;
            case 8:
                return in.readUTF();
            case 9: {
                // A list header is an element type byte followed by an int count.
                int elem = in.readByte();
                int size = in.readInt();
                if (size < 0 || size > NBT_MAX_LIST) {
                    throw new IOException("NBT list too long: " + size);
                }
                // The element type is only checked for non-empty lists, so an empty list with type
                // 0 is accepted and returns an empty list.
                if (size > 0 && (elem < 1 || elem > 12)) {
                    throw new IOException("Bad NBT list type " + elem);
                }
                // The initial capacity is capped at 64 so a forged count cannot make the reader
                // preallocate a huge list before any element is read.
                List<Object> list = new ArrayList<>(Math.min(size, 64));
                for (int i = 0; i < size; i++) {
                    list.add(readTag(in, elem, depth + 1, budget));
                }
                return list;
            }
            case 10:
                // The depth already counts this tag, so the nested compound is read at the same
                // depth.
                return readCompound(in, depth, budget);
            case 11: {
                // An int array; arrayLength allows up to 16 MiB / 4 = 4,194,304 ints, but only
                // arrays of at most 16 are kept.
                int size = arrayLength(in, 4);
                if (size > 16) {
                    in.skipNBytes(size * 4L); // big arrays are skipped, never allocated
                    return null;
                }
                int[] value = new int[size];
                for (int i = 0; i < value.length; i++) {
                    value[i] = in.readInt();
                }
                return value;
            }
            case 12:
                // Long arrays are always skipped; size * 8L is computed in long so a large count
                // cannot wrap to a negative skip.
                in.skipNBytes(arrayLength(in, 8) * 8L);
                return null;
            default:
                throw new IOException("Unknown NBT tag " + type);
        }
    }

    /**
     * The product is computed in long: e.g. a count of 2,147,483,647 with 8-byte elements gives
     * about 17 GB, which is above 16 MiB and rejected, instead of wrapping around in int
     * arithmetic.
     */
    private static int arrayLength(DataInputStream in, int elemSize) throws IOException {
        int size = in.readInt();
        if (size < 0 || (long) size * elemSize > NBT_MAX_BYTES) {
            throw new IOException("NBT array too big: " + size);
        }
        return size;
    }

    /** Caps how many decompressed bytes a reader may consume. */
    private static final class LimitedInputStream extends FilterInputStream {
        private final long max;
        private long count;

        LimitedInputStream(InputStream in, long max) {
            super(in);
            this.max = max;
        }

        /**
         * n is -1 at end of stream or 0 for an empty read, and neither changes the count.
         */
        private void add(long n) throws IOException {
            if (n > 0) {
                count += n;
            }
            if (count > max) {
                throw new IOException("Data too big (more than " + max + " bytes)");
            }
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                add(1);
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            add(n);
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            // Never skips more than one byte past the cap, so a skip that crosses it still pushes
            // the count over max and fails. Example: max 16, count 10, skip(100) asks for 7 bytes,
            // the count becomes 17 and add throws.
            n = super.skip(Math.min(n, max - count + 1)); // never skips far past the cap
            add(n);
            return n;
        }
    }

    /**
     * Asks the creator not to keep the spawn chunks loaded, through Paper's
     * {@code keepSpawnLoaded(TriState)} called reflectively; ignored where that method is missing.
     */
    private static void dontKeepSpawnLoaded(WorldCreator creator) {
        // Everything is looked up by name at call time, so the class compiles and runs where
        // neither the TriState class nor the method exists; any failure is swallowed.
        try {
            Class<?> triState = Class.forName("net.kyori.adventure.util.TriState");
            Object no = triState.getField("FALSE").get(null);
            creator.getClass().getMethod("keepSpawnLoaded", triState).invoke(creator, no);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Not available on this build: the spawn stays loaded.
        }
    }

    /**
     * Turns off keeping the spawn in memory on a loaded world, called reflectively; ignored where
     * {@code setKeepSpawnInMemory} is missing or fails.
     */
    private static void dontKeepSpawnInMemory(World world) {
        try {
            // Same reflective approach on the loaded world; any missing method, access or
            // invocation error leaves the setting as it was.
            world.getClass().getMethod("setKeepSpawnInMemory", boolean.class).invoke(world, false);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Not available on this build: the spawn chunks stay loaded.
        }
    }

    // --- Threading -------------------------------------------------------------------------
    // File work runs on the async scheduler; world calls and future completion run on the main thread.

    private <T> void completeOnMain(CompletableFuture<T> future, T value, Throwable error) {
        // Decides success or failure by error alone, so a null value with a null error completes
        // normally with null.
        Runnable complete = () -> {
            if (error != null) {
                future.completeExceptionally(error);
            } else {
                future.complete(value);
            }
        };
        // Already on the main thread: complete right away instead of waiting a tick.
        if (Bukkit.isPrimaryThread()) {
            complete.run();
            return;
        }
        // With the plugin disabled the future is left uncompleted and only this log line remains,
        // so dependent actions, including the release of a busy lock, do not run.
        if (!plugin.isEnabled()) {
            plugin.getLogger().info("Plugin disabled while a map operation was running; result dropped.");
            return;
        }
        try {
            Bukkit.getScheduler().runTask(plugin, complete);
        } catch (IllegalPluginAccessException ex) {
            plugin.getLogger().info("Plugin disabled while a map operation was running; result dropped.");
        }
    }

    /** Runs the task on the async scheduler, after {@code delay} ticks when positive. */
    private <T> void runAsync(CompletableFuture<T> future, long delay, Runnable task) {
        // If the scheduler refuses the task because the plugin is disabled, the future fails with
        // that exception, which also frees any lock tied to it.
        try {
            if (delay > 0L) {
                Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, task, delay);
            } else {
                Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
            }
        } catch (IllegalPluginAccessException ex) {
            future.completeExceptionally(ex);
        }
    }

    /** Disk-check settings from the config: {enabled, factor as long bits, reserve MB}. */
    private long[] spaceSettings() {
        // Read on the calling thread and packed into a long[] so async tasks never touch the
        // config. The factor is clamped to at least 1.0 and the reserve to at least 0; defaults
        // give {1, bits of 1.2, 50}.
        boolean enabled = plugin.getConfig().getBoolean("maps.disk-check.enabled", true);
        double factor = Math.max(1.0, plugin.getConfig().getDouble("maps.disk-check.size-factor", 1.2));
        long reserveMb = Math.max(0L, plugin.getConfig().getLong("maps.disk-check.extra-mb", 50L));
        // The factor travels as its raw double bits and ensureSpace turns it back with
        // Double.longBitsToDouble.
        return new long[]{enabled ? 1L : 0L, Double.doubleToLongBits(factor), reserveMb};
    }

    private <T> void runOnMain(CompletableFuture<T> future, Runnable task) {
        // Like completeOnMain, a disabled plugin means the task never runs and the future is not
        // completed here.
        if (!plugin.isEnabled()) {
            return;
        }
        try {
            Bukkit.getScheduler().runTask(plugin, () -> {
                try {
                    // Whatever the task throws fails the future, so a crash inside unloadAndSave
                    // still releases the save lock.
                    task.run();
                } catch (Throwable ex) {
                    future.completeExceptionally(ex);
                }
            });
        } catch (IllegalPluginAccessException ignored) {
            // Disabled between the check and the schedule: nothing to deliver.
        }
    }

    /**
     * Total size of the files under {@code src}, skipping the top-level entries named in
     * {@code skip}; unreadable files are ignored.
     */
    private static long sizeOf(Path src, Set<String> skip) throws IOException {
        // Sums the apparent sizes of regular files; directories add nothing, and a missing source
        // is 0 bytes.
        if (!Files.exists(src)) {
            return 0;
        }
        AtomicLong total = new AtomicLong();
        try (Stream<Path> roots = Files.list(src)) {
            // The cast lets a for-each walk the stream, which the try closes afterwards; skip only
            // matches top-level names, so a nested "stats" folder is still counted.
            for (Path root : (Iterable<Path>) roots::iterator) {
                if (skip.contains(root.getFileName().toString())) {
                    continue;
                }
                Files.walkFileTree(root, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        total.addAndGet(attrs.size());
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException ex) {
                        // Files that cannot be read add nothing and the walk goes on, so the
                        // result can be lower than the real size; an unreadable source folder
                        // itself still throws from Files.list.
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
        }
        return total.get();
    }

    /**
     * Refuses an operation that would not fit on the volume that will hold its files.
     *
     * @param size bytes the operation will write
     * @param dir  folder on the target volume (the nearest existing parent is probed)
     * @param diskCheck {@code {enabled?, Double.doubleToLongBits(factor), reserveMb}} from config
     * @param what short description for the log
     * @throws InsufficientSpaceException when the estimate does not fit (never when disabled)
     */
    private void ensureSpace(long size, File dir, long[] diskCheck, String what)
            throws InsufficientSpaceException {
        // diskCheck[0] is 0 when maps.disk-check.enabled is false, and then nothing is checked.
        if (diskCheck[0] == 0L) {
            return;
        }
        // Example: a 500 MB map with factor 1.2 and a 50 MB reserve needs 600 + 50 = 650 MB; with
        // 400 MB usable the exception reports 650 needed and 400 free.
        long needed = (long) (size * Double.longBitsToDouble(diskCheck[1])) + diskCheck[2] * MB;
        File probe = dir.getAbsoluteFile();
        // The destination usually does not exist yet, so the nearest existing ancestor is probed;
        // with no existing ancestor at all the check is skipped.
        while (probe != null && !probe.exists()) {
            probe = probe.getParentFile();
        }
        if (probe == null) {
            return;
        }
        long usable = probe.getUsableSpace();
        // A usable-space figure of 0 is not treated as a shortage, so such volumes pass the check.
        if (usable > 0 && usable < needed) {
            long neededMb = (needed + MB - 1) / MB;
            long freeMb = usable / MB;
            plugin.getLogger().severe("Not enough disk space to " + what + ": need about "
                    + neededMb + " MB, only " + freeMb + " MB free on " + probe
                    + ". Free some space or lower maps.disk-check settings.");
            InsufficientSpaceException exception = new InsufficientSpaceException(neededMb, freeMb);
            // Online admins get the same figures as a chat message; the exception is thrown
            // afterwards and fails the operation.
            notifyAdmins("map.disk-space", "needed", neededMb, "free", freeMb);
            throw exception;
        }
    }

    /** Sends a translated message to the online admins. */
    private void notifyAdmins(String key, Object... args) {
        // Only players with hg.admin receive it, and nobody does while messages are not loaded;
        // off the main thread the sending is scheduled, and a disabled plugin sends nothing.
        Runnable send = () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("hg.admin") && Msg.get() != null) {
                    Msg.get().send(player, key, args);
                }
            }
        };
        if (Bukkit.isPrimaryThread()) {
            send.run();
        } else if (plugin.isEnabled()) {
            try {
                Bukkit.getScheduler().runTask(plugin, send);
            } catch (IllegalPluginAccessException ignored) {
                // The console line already carried this.
            }
        }
    }

    /**
     * Copies the map folder into a new game world asynchronously, then loads it on the main thread.
     */
    public CompletableFuture<World> loadGameCopy(String map, String generator) {
        // The index is taken on the calling thread, so concurrent calls never share a world name;
        // no busy lock is taken, so several games can copy the same template at once.
        String worldName = GAME_PREFIX + counter.incrementAndGet() + "_" + sanitize(map);
        File dest = folderFor(worldName);
        File src = mapData(map);
        // Layout, space settings and source folder are fixed before going async.
        boolean dim = dimensionLayout();
        long[] diskCheck = spaceSettings();
        CompletableFuture<World> future = new CompletableFuture<>();
        String key = sanitize(map);
        reading.merge(key, 1, Integer::sum);
        future.whenComplete((w, ex) -> reading.computeIfPresent(key, (k, n) -> n > 1 ? n - 1 : null));
        // A save, delete or import of the template in flight refuses the copy; an editor open only
        // reads it.
        if (busy.contains(key) && !opening.containsKey(key)) {
            future.completeExceptionally(new MapBusyException(key));
            return future;
        }
        runAsync(future, 0L, () -> {
            // Counted inside the async task and uncounted in finally, so normalizeMapFolders waits
            // exactly while files are being copied.
            activeCopies.incrementAndGet();
            try {
                if (!src.isDirectory()) {
                    throw new IOException("map folder not found: " + src);
                }
                // In the dimension layout the copy keeps only region-type data: level.dat, the
                // other dimensions, datapacks and player data are left out; otherwise only lock,
                // identity and player files are.
                Set<String> skip = dim ? SKIP_DIMENSION : SKIP_ALWAYS;
                // A stale folder under the same name, e.g. from an earlier crash with a reset
                // counter, is removed before copying.
                deleteRecursive(dest.toPath());
                // The size measured is what will actually be copied, and the space is probed on
                // the volume holding the copies.
                ensureSpace(sizeOf(src.toPath(), skip), dest.getParentFile(), diskCheck,
                        "copy map " + map);
                copyWorld(src.toPath(), dest.toPath(), skip);
                Files.deleteIfExists(dest.toPath().resolve(PAPER_METADATA));
            } catch (IOException | RuntimeException ex) {
                // Cleanup failure is ignored; the folder name starts with the game prefix, so
                // deleteLeftovers removes it at the next start.
                try { // a failed copy must not leave a half world behind
                    deleteRecursive(dest.toPath());
                } catch (IOException ignored) {
                    // Startup deletes leftover game copies.
                }
                completeOnMain(future, null, ex);
                return;
            } finally {
                activeCopies.decrementAndGet();
            }
            // Disabled after the copy: the future is not completed and the copied folder stays for
            // deleteLeftovers.
            if (!plugin.isEnabled()) {
                return;
            }
            try {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        // World creation must happen on the main thread; a null world is turned
                        // into an exception so the future never completes with null.
                        WorldCreator creator = creator(worldName, generator);
                        dontKeepSpawnLoaded(creator);
                        World world = creator.createWorld();
                        if (world == null) {
                            throw new IllegalStateException("createWorld returned null");
                        }
                        dontKeepSpawnInMemory(world);
                        prepareGameWorld(world);
                        future.complete(world);
                    } catch (RuntimeException ex) {
                        future.completeExceptionally(ex);
                    }
                });
            } catch (IllegalPluginAccessException ignored) {
                // Disabled between the check and the schedule: the next startup deletes the copy.
            }
        });
        return future;
    }

    /**
     * Removes every hostile mob ({@link Enemy}) from a world; players are untouched. Call on the
     * main thread.
     *
     * @return how many were removed.
     */
    public static int removeHostileMobs(World world) {
        // Counts every Enemy except players, for callers that log it, e.g. saveEditor; it works on
        // the entities the world currently has loaded.
        int removed = 0;
        for (Entity entity : world.getEntities()) {
            if (entity instanceof Enemy && !(entity instanceof Player)) {
                entity.remove();
                removed++;
            }
        }
        return removed;
    }

    /** Editor worlds: mob spawning off and hostile mobs removed. */
    private static void prepareEditorWorld(World world) {
        // Both rule names are tried; the first one the server knows is set (see gameRule()).
        gameRule(world, false, "doMobSpawning", "spawn_mobs");
        // Mobs already present when the editor opens are removed after spawning is switched off.
        removeHostileMobs(world);
    }

    /** Game worlds: no hostile mobs, no autosave, fixed daytime and clear weather, game rules set. */
    private void prepareGameWorld(World world) {
        // The copy is deleted when the game ends, so autosave is switched off; the time is set
        // once and the daylight cycle rule below keeps it there.
        removeHostileMobs(world);
        world.setAutoSave(false);
        world.setTime(6000L);
        world.setStorm(false);
        world.setThundering(false);
        // Each rule is given under its old and its new name; the first one the server knows is set.
        gameRule(world, false, "doMobSpawning", "spawn_mobs");
        gameRule(world, false, "doDaylightCycle", "advance_time");
        gameRule(world, false, "doWeatherCycle", "advance_weather");
        gameRule(world, false, "announceAdvancements", "show_advancement_messages");
        gameRule(world, false, "keepInventory", "keep_inventory");
        // Immediate respawn is the only rule switched on; all the others are switched off.
        gameRule(world, true, "doImmediateRespawn", "immediate_respawn");
    }

    /** Sets the first of the given gamerule names the server knows; unknown names are skipped. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void gameRule(World world, Object value, String... names) {
        // For each candidate name, an unknown name or a rejected value moves on to the next; if
        // none works the rule is left unchanged with no message. Raw types are used because the
        // value arrives as Object.
        for (String name : names) {
            GameRule rule = findGameRule(name);
            if (rule == null) {
                continue;
            }
            try {
                world.setGameRule(rule, value);
                return;
            } catch (RuntimeException skipIt) {
                // Rejected: try the next name.
            }
        }
    }

    /**
     * The gamerule with this name: looked up in {@code Registry.GAME_RULE} when that exists, else
     * through {@code GameRule.getByName}. Both lookups are resolved reflectively once.
     */
    private static GameRule<?> findGameRule(String shortKey) {
        // Double-checked lazy setup: ruleLookupReady is volatile and written only after both
        // fields, so a thread that reads it as true also sees the cached registry and method.
        if (!ruleLookupReady) {
            synchronized (MapWorlds.class) {
                if (!ruleLookupReady) {
                    try {
                        // The field is read reflectively so the code still runs on servers whose
                        // Registry has no GAME_RULE.
                        Object registry = Registry.class.getField("GAME_RULE").get(null);
                        if (registry instanceof Registry<?> keyed) {
                            gameRuleRegistry = keyed;
                        }
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                        gameRuleRegistry = null;
                    }
                    try {
                        gameRuleByName = GameRule.class.getMethod("getByName", String.class);
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                        gameRuleByName = null;
                    }
                    ruleLookupReady = true;
                }
            }
        }
        // Only keys that are valid registry keys are looked up in the registry.
        if (gameRuleRegistry != null && REGISTRY_KEY.matcher(shortKey).matches()) {
            try {
                Object rule = gameRuleRegistry.get(NamespacedKey.minecraft(shortKey));
                if (rule instanceof GameRule<?> found) {
                    return found;
                }
            } catch (RuntimeException ignored) {
                // Fall back to the name lookup below.
            }
        }
        // Any failure of the name lookup, or a result that is not a GameRule, gives null.
        if (gameRuleByName != null) {
            try {
                Object rule = gameRuleByName.invoke(null, shortKey);
                return rule instanceof GameRule<?> found ? found : null;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Limits registry lookups to names NamespacedKey.minecraft accepts as a key: lowercase
     * letters, digits and _ . / -.
     */
    private static final Pattern REGISTRY_KEY = Pattern.compile("[a-z0-9_./-]+");
    private static volatile boolean ruleLookupReady;
    /**
     * Written only inside findGameRule's synchronized setup and published through ruleLookupReady.
     */
    private static Registry<?> gameRuleRegistry;
    private static Method gameRuleByName;

    /**
     * Moves the world's players to the lobby, unloads the world and deletes its folder. A refused
     * unload is retried up to {@link #UNLOAD_RETRIES} times, 5 seconds apart.
     *
     * @param world world to unload; null is a no-op
     * @param lobby where to send the players still in that world
     */
    public void discard(World world, Location lobby) {
        discard(world, lobby, 0);
    }

    /**
     * attempt counts retries already made: attempts 0, 1 and 2 reschedule after a refused unload
     * and attempt 3 gives up, so the world gets four unload tries 100 ticks apart.
     */
    private void discard(World world, Location lobby, int attempt) {
        if (world == null) {
            return;
        }
        for (Player player : world.getPlayers()) {
            // Players are only moved when the lobby is in another world; with no lobby, or a lobby
            // inside this world, they stay.
            if (lobby != null && !world.equals(lobby.getWorld())) {
                player.teleport(lobby);
            }
        }
        String name = world.getName();
        // Name and folder are captured before the unload so the retry and the deletion still have
        // them after the World object is gone.
        File folder = world.getWorldFolder();
        // Unloaded without saving, since the folder is deleted right after.
        if (Bukkit.unloadWorld(world, false)) {
            deleteLater(folder);
            return;
        }
        if (!plugin.isEnabled() || attempt >= UNLOAD_RETRIES) {
            plugin.getLogger().warning("Could not unload " + name + "; it will be deleted on the next start.");
            return;
        }
        plugin.getLogger().warning("Could not unload " + name + "; retrying in 5 seconds ("
                + (attempt + 1) + "/" + UNLOAD_RETRIES + ").");
        try {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Looked up again by name because the world may have been unloaded by something
                // else in the meantime; then only the folder is deleted.
                World again = Bukkit.getWorld(name);
                if (again != null) {
                    discard(again, lobby, attempt + 1);
                } else {
                    deleteLater(folder); // already unloaded meanwhile
                }
            }, 100L);
        } catch (IllegalPluginAccessException ignored) {
            plugin.getLogger().warning("Could not unload " + name + "; it will be deleted on the next start.");
        }
    }

    /** Deletes a world folder a few ticks later, on the async pool. */
    private void deleteLater(File folder) {
        // With the plugin disabled nothing is scheduled; a game folder is found by deleteLeftovers
        // on the next start.
        if (!plugin.isEnabled()) {
            plugin.getLogger().info("Shutting down: " + folder.getName() + " will be deleted on the next start.");
            return;
        }
        try {
            // The deletion runs off the main thread, 40 ticks after the unload.
            Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                try {
                    deleteRecursive(folder.toPath());
                } catch (IOException ex) {
                    plugin.getLogger().warning("Could not delete " + folder + ": " + ex.getMessage());
                }
            }, 40L);
        } catch (IllegalPluginAccessException ignored) {
            plugin.getLogger().info(folder.getName() + " will be deleted on the next start.");
        }
    }

    /**
     * Unloads leftover game worlds and deletes leftover copies: game copies, editor debris and
     * editor folders carrying the saved marker.
     */
    public void deleteLeftovers() {
        // Game worlds still loaded at this point are unloaded without saving; a copy of the world
        // list is walked because unloading changes the server's list.
        for (World world : new ArrayList<>(Bukkit.getWorlds())) {
            if (world.getName().startsWith(GAME_PREFIX)) {
                Bukkit.unloadWorld(world, false);
            }
        }
        File folder = worldsParent();
        // Listed in worldsParent, the same place loadGameCopy and openEditor create their folders.
        File[] entries = folder.listFiles(
                d -> d.isDirectory() && isLeftover(d.getName()));
        if (entries == null) {
            return;
        }
        List<File> toDelete = new ArrayList<>();
        int maxIndex = 0;
        for (File file : entries) {
            // The highest index is taken from every leftover, loaded or not, so the counter also
            // skips names still in use.
            maxIndex = Math.max(maxIndex, gameIndex(file.getName()));
            // A leftover that failed to unload is kept and reported instead of being deleted under
            // a loaded world.
            if (Bukkit.getWorld(file.getName()) != null) {
                plugin.getLogger().warning("Leftover world " + file.getName()
                        + " is still loaded; it will be deleted on the next start.");
            } else {
                toDelete.add(file);
            }
        }
        // Editor folders still carrying the saved marker were already saved back to their map:
        // unloaded ones are moved aside and deleted.
        File[] savedEditors = folder.listFiles(d -> d.isDirectory()
                && d.getName().startsWith(EDIT_PREFIX) && !isLeftover(d.getName())
                && new File(d, SAVED_MARKER).exists());
        if (savedEditors != null) {
            for (File saved : savedEditors) {
                if (Bukkit.getWorld(saved.getName()) != null) {
                    continue;
                }
                // Renamed to a ".saved-" sibling first, so the editor name is free at once and, if
                // deletion fails, the folder is still recognized as debris next time.
                File aside = new File(saved.getParentFile(),
                        saved.getName() + SAVED_SUFFIX + System.currentTimeMillis());
                try {
                    Files.move(saved.toPath(), aside.toPath());
                    toDelete.add(aside);
                } catch (IOException | RuntimeException ex) {
                    plugin.getLogger().warning("Could not move the saved editor folder " + saved
                            + " aside: " + ex.getMessage());
                }
            }
        }
        // Continue the counter past these folders so a new game copy never reuses a leftover's name.
        counter.accumulateAndGet(maxIndex, Math::max);
        if (toDelete.isEmpty()) {
            return;
        }
        // Runs async; each failure is logged and the remaining folders are still tried.
        Runnable task = () -> {
            for (File file : toDelete) {
                try {
                    deleteRecursive(file.toPath());
                    plugin.getLogger().info("Deleted leftover world " + file.getName());
                } catch (IOException | RuntimeException ex) {
                    plugin.getLogger().warning("Could not delete " + file + ": "
                            + ex.getMessage());
                }
            }
        };
        try {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        } catch (IllegalPluginAccessException shuttingDown) {
            plugin.getLogger().info("Leftover worlds will be deleted on the next start.");
        }
    }

    /**
     * Examples: "hg_game_1_arena" and "hg_edit_arena.copying-<millis>" are leftovers,
     * "hg_edit_arena" is not.
     */
    private static boolean isLeftover(String name) {
        if (name.startsWith(GAME_PREFIX)) {
            return true;
        }
        // hg_edit_<map> itself is the editor folder; only its ".copying" and ".saved-" siblings are debris.
        return name.startsWith(EDIT_PREFIX)
                && (name.contains(COPYING_SUFFIX) || name.contains(SAVED_SUFFIX));
    }

    /**
     * Example: "hg_game_12_arena" gives "12" and so 12; "hg_game_x_arena", a number too large for
     * int, or a negative number all give 0.
     */
    private static int gameIndex(String worldName) {
        if (!worldName.startsWith(GAME_PREFIX)) {
            return 0;
        }
        String rest = worldName.substring(GAME_PREFIX.length());
        int end = rest.indexOf('_');
        String number = end < 0 ? rest : rest.substring(0, end);
        try {
            return Math.max(0, Integer.parseInt(number));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Prefix checks are case-sensitive and go by name only.
     */
    public static boolean isGameWorld(World world) {
        return world != null && world.getName().startsWith(GAME_PREFIX);
    }

    public static boolean isEditorWorld(World world) {
        return world != null && world.getName().startsWith(EDIT_PREFIX);
    }

    public static String editorMap(World world) {
        // Returns the sanitized map name, e.g. "hg_edit_my_map" gives "my_map"; null for any other
        // world.
        return isEditorWorld(world) ? world.getName().substring(EDIT_PREFIX.length()) : null;
    }

    /** Creates a brand-new map in the editor; returns the world, or null on failure. */
    public World createNewMap(String map, String generator) {
        // Runs synchronously on the calling thread, with no busy lock, copy or disk check;
        // autosave stays on so the edits reach disk before a save copies them.
        WorldCreator creator = creator(EDIT_PREFIX + sanitize(map), generator);
        World world = creator.createWorld();
        if (world != null) {
            world.setAutoSave(true);
            prepareEditorWorld(world);
        }
        return world;
    }

    /**
     * Opens the map in the editor: the map is copied into hg_edit_<name> and loaded. An editor
     * folder with unsaved edits is reopened as it is. Async copy, then the world load on the main
     * thread.
     */
    public CompletableFuture<World> openEditor(String map, String generator) {
        String key = sanitize(map);
        String worldName = EDIT_PREFIX + key;
        World loaded = Bukkit.getWorld(worldName);
        // A loaded editor world is returned as it is, without a lock or copy.
        if (loaded != null) {
            return CompletableFuture.completedFuture(loaded);
        }
        // Two openers of one map share one result.
        CompletableFuture<World> inFlight = opening.get(key);
        if (inFlight != null) {
            return inFlight;
        }
        CompletableFuture<World> future = new CompletableFuture<>();
        // The lock also keeps the open apart from a save, delete or import of the same map.
        if (!lock(key, future)) {
            return future;
        }
        opening.put(key, future);
        // remove(key, future) only drops this call's own entry, never a newer open of the same
        // map.
        future.whenComplete((w, ex) -> opening.remove(key, future));
        File dest = folderFor(worldName);
        // The copy is made under its own timestamped name and moved into place once complete.
        File tmp = folderFor(worldName + COPYING_SUFFIX + "-" + System.currentTimeMillis());
        File src = mapData(map);
        boolean dim = dimensionLayout();
        long[] diskCheck = spaceSettings();
        runAsync(future, 0L, () -> {
            activeCopies.incrementAndGet();
            try {
                // An editor folder without the saved marker holds unsaved edits: reopen it as it is.
                boolean preSaveFolder = !new File(dest, SAVED_MARKER).exists();
                if (dest.isDirectory() && looksLikeWorld(dest) && preSaveFolder) {
                    plugin.getLogger().warning("Reopening the unsaved editor folder " + dest
                            + " of map " + map + " (kept from a failed /hg save or a crash). Delete"
                            + " that folder with the server stopped to start again from the saved"
                            + " map.");
                } else {
                    Set<String> skip = dim ? SKIP_DIMENSION : SKIP_ALWAYS;
                    deleteRecursive(tmp.toPath());
                    ensureSpace(sizeOf(src.toPath(), skip), dest.getParentFile(), diskCheck,
                            "open map " + map + " in the editor");
                    copyWorld(src.toPath(), tmp.toPath(), skip);
                    Files.deleteIfExists(tmp.toPath().resolve(PAPER_METADATA));
                    // Any old saved folder goes, its marker last, before the copy takes its name.
                    deleteMarkerLast(dest.toPath());
                    Files.move(tmp.toPath(), dest.toPath());
                }
            } catch (Throwable ex) {
                // Only the temporary copy is removed on failure; an existing editor folder is
                // never touched here.
                try {
                    deleteRecursive(tmp.toPath());
                } catch (Throwable ignored) {
                    // Startup deletes leftover copies.
                }
                completeOnMain(future, null, ex);
                return;
            } finally {
                activeCopies.decrementAndGet();
            }
            // The spawn is read off the main thread from the template's level.dat, after the copy
            // and before the world load.
            int[] spawn = templateSpawn(map);
            if (!plugin.isEnabled()) {
                return;
            }
            try {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        WorldCreator creator = creator(worldName, generator);
                        dontKeepSpawnLoaded(creator);
                        World world = creator.createWorld();
                        if (world == null) {
                            throw new IllegalStateException("createWorld returned null");
                        }
                        // Autosave stays on in the editor, unlike game worlds, so the edits
                        // persist until the save.
                        world.setAutoSave(true);
                        dontKeepSpawnInMemory(world);
                        // Use the spawn stored in the map's level.dat.
                        if (spawn != null) {
                            world.setSpawnLocation(spawn[0], spawn[1], spawn[2]);
                        }
                        prepareEditorWorld(world);
                        future.complete(world);
                    } catch (Throwable ex) {
                        future.completeExceptionally(ex);
                    }
                });
            } catch (IllegalPluginAccessException ignored) {
                // Disabled between the check and the schedule.
            }
        });
        return future;
    }

    /**
     * Saves the editor world back to its map: flushes it, checks the disk space asynchronously,
     * then unloads it and copies it over the map folder.
     */
    public CompletableFuture<Void> saveEditor(World world, String map, Location lobby) {
        // Called on the main thread; the lock comes first, so a busy map is left completely
        // untouched.
        CompletableFuture<Void> future = new CompletableFuture<>();
        // The map stays locked for the whole save.
        if (!lock(map, future)) {
            return future;
        }
        String key = sanitize(map);
        if (reading.containsKey(key)) {
            future.completeExceptionally(new MapBusyException(key));
            return future;
        }
        String worldName = world.getName();
        File live;
        long[] diskCheck;
        try {
            // Players are sent out before saving so none are inside when the world is unloaded
            // later.
            for (Player player : world.getPlayers()) {
                if (lobby != null) {
                    player.teleport(lobby);
                }
            }
            // Clear hostile mobs that accumulated while editing.
            int purged = removeHostileMobs(world);
            if (purged > 0) {
                plugin.getLogger().info("Removed " + purged + " hostile mob(s) from map " + map
                        + " before saving.");
            }
            // Flushes the world to disk so the space check below measures the real folder.
            world.save();
            live = world.getWorldFolder();
            diskCheck = spaceSettings();
        } catch (Throwable ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not start saving map " + map, ex);
            future.completeExceptionally(ex);
            return future;
        }
        runAsync(future, 0L, () -> {
            try {
                // Measured from the live editor folder, with the space probed on maps/, where the
                // copy is written.
                ensureSpace(sizeOf(live.toPath(), SKIP_ALWAYS), mapsFolder, diskCheck,
                        "save map " + map);
            } catch (Throwable ex) {
                completeOnMain(future, null, ex);
                return;
            }
            // The unload must happen on the main thread, so the check hands back there.
            runOnMain(future, () -> unloadAndSave(worldName, live, map, lobby, future));
        });
        return future;
    }

    /**
     * Main thread: unloads the editor world, then on the async pool copies it over the map folder
     * and, after a successful copy, discards the editor folder. A failed save leaves the editor
     * folder on disk, and /hg edit <map> reopens it.
     */
    private void unloadAndSave(String worldName, File live, String map, Location lobby,
                               CompletableFuture<Void> future) {
        // Looked up again by name after the async gap; if the world is already gone the save just
        // uses the folder.
        World world = Bukkit.getWorld(worldName);
        if (world != null) {
            for (Player player : world.getPlayers()) {
                if (lobby != null) {
                    player.teleport(lobby);
                }
            }
            // Unloaded with saving, so any last changes reach the folder before it is copied; a
            // refusal ends the save and keeps the editor folder.
            if (!Bukkit.unloadWorld(world, true)) {
                future.completeExceptionally(new IllegalStateException(text("map.error.unload-editor",
                        "could not unload the editor world")));
                return;
            }
        }
        if (!live.isDirectory()) {
            future.completeExceptionally(new IOException("editor folder not found: " + live));
            return;
        }
        // Save over the map's current folder, even when its name is a case variant.
        File source = resolveFolder(map);
        Path target = (source != null ? source : new File(mapsFolder, map)).toPath();
        String folderName = target.getFileName().toString();
        String key = sanitize(map);
        // The copy starts on the async pool 20 ticks after the unload.
        runAsync(future, 20L, () -> {
            // Copy to ".tmp", move the old folder to ".old", then move the copy into place;
            // both names are internal folders, invisible to maps().
            Path tmp = target.resolveSibling(folderName + ".tmp");
            Path old = target.resolveSibling(folderName + ".old");
            activeCopies.incrementAndGet();
            try {
                // Order: build the copy, move the current folder to ".old", move the copy into
                // place. A crash between the two moves leaves ".old", which restoreOldTemplates
                // moves back.
                deleteRecursive(tmp);
                copyWorld(live.toPath(), tmp, SKIP_ALWAYS);
                if (Files.exists(target)) {
                    deleteRecursive(old);
                    Files.move(target, old, StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (Throwable ex) {
                try { // put the previous version back if it was moved away
                    // Put back only when the template name is empty and the previous version
                    // exists, i.e. the failure came after moving it aside.
                    if (!Files.exists(target) && Files.exists(old)) {
                        Files.move(old, target);
                    }
                } catch (IOException noRestoreNoSave) {
                    plugin.getLogger().severe("Could not put back maps/" + folderName + " from "
                            + old + ": " + noRestoreNoSave.getMessage());
                }
                try {
                    deleteRecursive(tmp);
                } catch (Throwable ignored) {
                    // Left for a later cleanup.
                }
                // The editor folder is left without the marker, so hasUnsavedEditor reports it and
                // openEditor reopens it.
                plugin.getLogger().severe("Could not save map " + map + " (" + ex
                        + "). The edits are kept in " + live + "; /hg edit " + key
                        + " reopens them.");
                String why = ex.getMessage() != null && !ex.getMessage().isBlank()
                        ? ex.getMessage() : ex.toString();
                completeOnMain(future, null, new LocalizedIOException("map.error.save-kept",
                        why + " (the edits are kept: /hg edit " + key + " reopens them)",
                        ex, "error", why, "map", key));
                return;
            } finally {
                activeCopies.decrementAndGet();
            }
            try {
                // Failing to delete ".old" only warns; restoreOldTemplates later skips it because
                // the new folder exists.
                deleteRecursive(old);
            } catch (Throwable ex) {
                plugin.getLogger().warning("Could not delete " + old + ": " + ex.getMessage());
            }
            // Only reached after the new folder is in place, so the editor edits are dropped only
            // once they are on the template.
            discardEditorFolder(live);
            completeOnMain(future, null, null);
        });
    }

    /**
     * Deletes an editor folder whose edits were saved. The saved marker is created first and
     * removed last, so a folder that is only partly deleted is still recognized as saved; the
     * folder is renamed to a ".saved-" sibling before deletion when possible.
     */
    private void discardEditorFolder(File folder) {
        // Order: marker, then rename to ".saved-<millis>", then deletion with the marker last; a
        // rename failure deletes in place.
        Path dir = folder.toPath();
        try {
            Files.createFile(dir.resolve(SAVED_MARKER));
        } catch (FileAlreadyExistsException alreadyMarked) {
            // Already marked.
        } catch (IOException | RuntimeException ex) {
            plugin.getLogger().warning("Could not mark " + folder + " as saved: " + ex.getMessage());
        }
        Path aside = dir.resolveSibling(folder.getName() + SAVED_SUFFIX + System.currentTimeMillis());
        try {
            Files.move(dir, aside);
            dir = aside;
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not rename " + folder
                    + " before deleting it: " + ex.getMessage());
        }
        try {
            deleteMarkerLast(dir);
        } catch (Throwable ex) {
            // Unrenamed and unmarked, startup would not recognize it as leftover.
            plugin.getLogger().warning("Could not delete " + dir + " (" + ex.getMessage() + ")"
                    + (dir.equals(folder.toPath()) && !Files.exists(dir.resolve(SAVED_MARKER))
                        ? "; delete it by hand with the server stopped."
                        : "; it will be deleted on the next start."));
        }
    }

    /**
     * Deletes a folder so its marker is the last thing to go: every child except the marker
     * first, then the marker and the folder.
     */
    private static void deleteMarkerLast(Path dir) throws IOException {
        // For a plain file or a missing path the first phase is skipped and deleteRecursive does
        // the rest.
        if (Files.isDirectory(dir)) {
            Path marker = dir.resolve(SAVED_MARKER);
            List<Path> children = new ArrayList<>();
            // Collected up front, before anything in the folder is deleted.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
                for (Path child : stream) {
                    if (!child.equals(marker)) {
                        children.add(child);
                    }
                }
            }
            for (Path child : children) {
                deleteRecursive(child);
            }
        }
        // Removes the marker and then the now-empty folder.
        deleteRecursive(dir);
    }

    /**
     * Imports a loaded world as a new map. Autosave is off during the copy and restored once the
     * import completes.
     */
    public CompletableFuture<Void> importWorld(World world, String name) {
        // Called on the main thread; the lock is taken under the given name, and the copy goes to
        // maps/<name> exactly as given, not sanitized.
        CompletableFuture<Void> future = new CompletableFuture<>();
        if (!lock(name, future)) {
            return future;
        }
        String worldName = world.getName();
        boolean wasAutoSave = world.isAutoSave();
        world.save();
        // No autosave may write the region files while they are being copied.
        world.setAutoSave(false);
        // Registered once, so autosave is restored on any outcome, including a busy, space or copy
        // failure.
        future.whenComplete((done, ex) -> restoreAutoSave(worldName, wasAutoSave));
        Path src = world.getWorldFolder().toPath();
        Path dest = new File(mapsFolder, name).toPath();
        long[] diskCheck = spaceSettings();
        // The copy starts on the async pool 20 ticks after the save and autosave change.
        runAsync(future, 20L, () -> copyTemplate(src, dest, name, diskCheck, future));
        return future;
    }

    /** Turns autosave back on for the world, on the main thread, when it was on before. */
    private void restoreAutoSave(String worldName, boolean wasAutoSave) {
        // Nothing is turned back on for a world that had autosave off; the world is looked up by
        // name because it may have been unloaded during the copy.
        if (!wasAutoSave) {
            return;
        }
        Runnable putBack = () -> {
            World again = Bukkit.getWorld(worldName);
            if (again != null) {
                again.setAutoSave(true);
            }
        };
        if (Bukkit.isPrimaryThread()) {
            putBack.run();
        } else if (plugin.isEnabled()) {
            try {
                Bukkit.getScheduler().runTask(plugin, putBack);
            } catch (IllegalPluginAccessException ignored) {
                // Disabled during the copy.
            }
        }
    }

    /** Imports a world folder as a new map. */
    public CompletableFuture<Void> importFolder(File source, String name) {
        // The folder is copied as it is; no world is saved or paused, unlike importWorld.
        CompletableFuture<Void> future = new CompletableFuture<>();
        if (!lock(name, future)) {
            return future;
        }
        Path dest = new File(mapsFolder, name).toPath();
        long[] diskCheck = spaceSettings();
        runAsync(future, 0L, () -> copyTemplate(source.toPath(), dest, name, diskCheck, future));
        return future;
    }

    /**
     * Shared async body of the imports: copies src to {@code dest.tmp} and moves it into place on
     * success, so a failure never leaves a half-copied map. Refuses when dest already exists.
     * Completes the future.
     */
    private void copyTemplate(Path src, Path dest, String name, long[] diskCheck,
                              CompletableFuture<Void> future) {
        // Example for name "arena": the copy is built in maps/arena.tmp and moved to maps/arena
        // only once complete.
        activeCopies.incrementAndGet();
        Path tmp = dest.resolveSibling(dest.getFileName() + ".tmp");
        try {
            // Only the exact destination path is checked; an existing map refuses the import with
            // a localized message.
            if (Files.exists(dest)) {
                throw new LocalizedIOException("map.error.exists",
                        "maps/" + dest.getFileName() + " already exists", null,
                        "map", dest.getFileName().toString());
            }
            ensureSpace(sizeOf(src, SKIP_ALWAYS), mapsFolder, diskCheck,
                    "import map " + name);
            deleteRecursive(tmp); // debris of a crashed import of the same name
            copyWorld(src, tmp, SKIP_ALWAYS);
            // Files.move without REPLACE_EXISTING fails if the destination appeared meanwhile, and
            // the catch then removes the copy.
            Files.move(tmp, dest);
            completeOnMain(future, null, null);
        } catch (Throwable ex) {
            try {
                deleteRecursive(tmp);
            } catch (Throwable cleanup) {
                plugin.getLogger().warning("Could not delete " + tmp + ": " + cleanup.getMessage());
            }
            completeOnMain(future, null, ex);
        } finally {
            activeCopies.decrementAndGet();
        }
    }

    /**
     * Normalizes the map folder names, extracts every .zip in maps/ into a map folder, and
     * completes on the main thread with the maps that look like worlds.
     */
    public CompletableFuture<List<String>> scanMaps() {
        // The whole scan is one async task: normalize names, extract zips, then keep the maps
        // whose folder looks like a world.
        CompletableFuture<List<String>> future = new CompletableFuture<>();
        // Config values are read here, before going async.
        long[] diskCheck = spaceSettings();
        // A cap of 0 or less disables the extracted-size limit in unzipWorld; the default is 4096
        // MB.
        long maxUnzippedMb = plugin.getConfig().getLong("maps.import.max-unzipped-mb", 4096L);
        runAsync(future, 0L, () -> {
            try {
                normalizeMapFolders();
                // Only file names ending in .zip, in any case, directly inside maps/.
                File[] zips = mapsFolder.listFiles((dir, fileName) ->
                        fileName.toLowerCase(Locale.ROOT).endsWith(".zip"));
                if (zips != null) {
                    // Extracted zips are moved into _importados.
                    File importedFolder = new File(mapsFolder, IMPORTED_FOLDER);
                    for (File zip : zips) {
                        // Each zip is handled on its own; a failure is logged and reported to
                        // admins inside extractZip and does not stop the scan.
                        extractZip(zip, importedFolder, diskCheck, maxUnzippedMb);
                    }
                }
                List<String> ready = new ArrayList<>();
                for (String map : maps()) {
                    // Checked on the folder root maps/<map>; a dimension-layout template passes
                    // through its overworld region folder.
                    if (looksLikeWorld(new File(mapsFolder, map))) {
                        ready.add(map);
                    } else {
                        plugin.getLogger().warning("maps/" + map + " does not look like a world"
                                + " (no region/ or level.dat)");
                    }
                }
                completeOnMain(future, ready, null);
            } catch (Throwable ex) {
                completeOnMain(future, null, ex);
            }
        });
        return future;
    }

    /** Folder inside maps/ that extracted zips are moved into. */
    private static final String IMPORTED_FOLDER = "_importados";

    /**
     * Editor copies are built as hg_edit_<map>.copying-<millis> and moved into place; isLeftover
     * treats any name containing it as debris.
     */
    private static final String COPYING_SUFFIX = ".copying";

    /** Prefix of the folder {@link #deleteMap} renames a map folder into before deleting it. */
    private static final String DELETING_PREFIX = "_deleting_";

    /** Marker file in an editor folder whose edits were saved back to the map. */
    private static final String SAVED_MARKER = ".hg-saved";

    /** Sibling name suffix of an editor folder moved aside for deletion. */
    private static final String SAVED_SUFFIX = ".saved-";

    /**
     * Extracts one zip into maps/<name>/ through a ".tmp" folder and on success moves the zip
     * into the _importados folder. Skipped when the map exists or is busy.
     */
    private void extractZip(File zip, File importedFolder, long[] diskCheck, long maxUnzippedMb) {
        // The last four characters are dropped as ".zip" and the rest sanitized, e.g. "My Map.zip"
        // gives map "my_map".
        String name = sanitize(zip.getName()
                .substring(0, zip.getName().length() - 4));
        if (name.isBlank() || isInternalFolder(name)) {
            plugin.getLogger().warning("Skipping " + zip.getName()
                    + ": not a valid map name.");
            return;
        }
        // Both a resolved match (case or sanitize variant) and the exact path count as existing,
        // so a zip never overwrites a map.
        if (resolveFolder(name) != null || new File(mapsFolder, name).exists()) {
            plugin.getLogger().warning("Map " + name + " already exists; not extracting "
                    + zip.getName());
            return;
        }
        // The busy entry is taken by hand here, not through lock, and released in the finally
        // below.
        if (!busy.add(name)) {
            plugin.getLogger().warning("Map " + name + " is busy; " + zip.getName()
                    + " will be extracted on the next scan.");
            return;
        }
        try {
            Path target = new File(mapsFolder, name).toPath();
            // Extracted into name.tmp and moved into place only once complete.
            Path tmp = new File(mapsFolder, name + ".tmp").toPath();
            try {
                // The declared sizes drive the space check; unzipWorld's own byte cap covers
                // entries whose size is unknown.
                ensureSpace(unzippedSize(zip.toPath()), mapsFolder, diskCheck, "extract " + zip.getName());
                deleteRecursive(tmp);
                unzipWorld(zip.toPath(), tmp, maxUnzippedMb);
                // Files.move without REPLACE_EXISTING refuses a target that appeared during
                // extraction.
                Files.move(tmp, target);
            } catch (Throwable ex) {
                try {
                    deleteRecursive(tmp);
                } catch (Throwable cleanup) {
                    plugin.getLogger().warning("Could not delete " + tmp + ": " + cleanup.getMessage());
                }
                String why = ex.getMessage() != null && !ex.getMessage().isBlank()
                        ? ex.getMessage() : ex.toString();
                plugin.getLogger().severe("Could not extract " + zip.getName() + ": " + why
                        + " (the zip was left in maps/).");
                notifyAdmins("map.error.zip", "zip", zip.getName(), "error", why);
                return;
            }
            plugin.getLogger().info("Map " + name + " extracted from " + zip.getName());
            try {
                Files.createDirectories(importedFolder.toPath());
                // Moved only after a successful extraction, so a failed zip stays in maps/ and is
                // tried again on the next scan; an older zip with the same name in the imported
                // folder is replaced.
                Files.move(zip.toPath(), importedFolder.toPath().resolve(zip.getName()),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | RuntimeException ex) {
                plugin.getLogger().warning("Map " + name + " was extracted but " + zip.getName()
                        + " could not be moved to maps/" + IMPORTED_FOLDER + ": " + ex.getMessage()
                        + ". Move or delete it by hand.");
            }
        } finally {
            busy.remove(name);
        }
    }

    /** Sum of the declared uncompressed entry sizes (unknown sizes count as 0). */
    private static long unzippedSize(Path zip) throws IOException {
        // Only declared sizes are added, so a zip can report less than it really holds.
        long total = 0;
        try (ZipFile file = new ZipFile(zip.toFile())) {
            for (var entries = file.entries(); entries.hasMoreElements();) {
                long size = entries.nextElement().getSize();
                if (size > 0) { // -1 = unknown: the bound in unzipWorld catches those
                    total += size;
                }
            }
        }
        return total;
    }

    /** macOS archive junk: __MACOSX/ entries and .DS_Store files. */
    private static boolean isMacJunk(String entryName) {
        // Matches a top-level __MACOSX folder and any .DS_Store file at any depth.
        return entryName.startsWith("__MACOSX/") || entryName.equals("__MACOSX")
                || entryName.equals(".DS_Store") || entryName.endsWith("/.DS_Store");
    }

    public File findWorldFolder(String name) {
        // Checks the copies' parent folder first, then the world container.
        for (File root : List.of(worldsParent(), Bukkit.getWorldContainer())) {
            File world = new File(root, name);
            if (world.isDirectory() && looksLikeWorld(world)) {
                return world;
            }
        }
        return null;
    }

    /** A world folder has region/, level.dat, or an overworld region/ under dimensions/. */
    private static boolean looksLikeWorld(File folder) {
        // Any one of the three is enough; an empty folder or one holding only other files does not
        // count.
        return new File(folder, "region").isDirectory() || new File(folder, "level.dat").isFile()
                || new File(folder, "dimensions/minecraft/overworld/region").isDirectory();
    }

    /**
     * Extracts a zip into {@code targetDir}, stripping a single common top-level folder. Entries
     * resolving outside {@code targetDir} are refused, session.lock and uid.dat are skipped, and
     * the extracted bytes are capped at {@code maxUnzippedMb} (no cap when not positive).
     */
    private static void unzipWorld(Path zip, Path targetDir, long maxUnzippedMb)
            throws IOException {
        // Byte budget for the extracted data: e.g. 4096 MB gives 4,294,967,296 bytes; 0 or less
        // means no limit.
        long remaining = maxUnzippedMb > 0 ? maxUnzippedMb * MB : Long.MAX_VALUE;
        byte[] buffer = new byte[64 * 1024];
        String strip = "";
        try (ZipFile file = new ZipFile(zip.toFile())) {
            // Strip only a single common enclosing folder, ignoring Mac junk when detecting it.
            String common = null;
            // First pass only decides what to strip. Example: "Arena/level.dat",
            // "Arena/region/r.0.0.mca" and "__MACOSX/x" give "Arena/"; a top-level "level.dat"
            // gives "" so nothing is stripped; "A/x" beside "B/y" also gives "".
            for (var entries = file.entries(); entries.hasMoreElements();) {
                String entryName = entries.nextElement().getName().replace('\\', '/');
                if (isMacJunk(entryName)) {
                    continue;
                }
                int slash = entryName.indexOf('/');
                String top = slash < 0 ? "" : entryName.substring(0, slash + 1);
                if (common == null) {
                    common = top;
                } else if (!common.equals(top)) {
                    common = ""; // several top-level folders -> take the zip as-is
                }
            }
            // An empty zip, or one with only Mac junk, leaves common null and nothing stripped.
            if (common != null && !common.isEmpty()) {
                strip = common;
            }
            Path base = targetDir.toAbsolutePath().normalize();
            for (var entries = file.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                String cleanName = entry.getName().replace('\\', '/');
                // Entries outside the stripped folder and Mac junk are not extracted.
                if (isMacJunk(cleanName) || !cleanName.startsWith(strip)) {
                    continue;
                }
                String relative = cleanName.substring(strip.length());
                // The stripped folder entry itself is skipped, and so is any path ending in
                // session.lock or uid.dat, at any depth.
                if (relative.isEmpty() || relative.endsWith("session.lock")
                        || relative.endsWith("uid.dat")) {
                    continue;
                }
                // normalize resolves ".." segments before the prefix check, so e.g. "../x" lands
                // outside base and fails the whole extraction; the caller then deletes the partial
                // folder.
                Path out = base.resolve(relative).normalize();
                if (!out.startsWith(base)) { // zip-slip: every entry must stay under targetDir
                    throw new IOException("Path not allowed in zip: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parent folders are created for every file because zips need not contain
                    // directory entries.
                    Files.createDirectories(out.getParent());
                    try (InputStream in = file.getInputStream(entry);
                         OutputStream output = Files.newOutputStream(out)) {
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            // Counts the bytes actually decompressed, so an entry that declares a
                            // false or unknown size still hits the cap.
                            remaining -= read;
                            if (remaining < 0) {
                                throw new LocalizedIOException("map.error.zip-too-big",
                                        "the extracted files are bigger than " + maxUnzippedMb
                                        + " MB (maps.import.max-unzipped-mb)", null,
                                        "max", maxUnzippedMb);
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                }
            }
        }
    }

    /** The message for the key when the plugin's messages know it, else the fallback. */
    private static String text(String key, String fallback, Object... args) {
        Msg m = Msg.get();
        // Uses the message only when the plugin's messages are loaded and know the key; otherwise
        // the fallback text.
        return m != null && m.has(key) ? m.raw(key, args) : fallback;
    }

    /**
     * The destination is created even when everything is skipped; skip matches top-level names
     * only, so nested folders of the same name are copied.
     */
    private static void copyWorld(Path src, Path dest, Set<String> skip) throws IOException {
        Files.createDirectories(dest);
        try (Stream<Path> roots = Files.list(src)) {
            for (Path root : (Iterable<Path>) roots::iterator) {
                if (skip.contains(root.getFileName().toString())) {
                    continue;
                }
                // Each top-level entry, file or folder, goes through copyRecursive.
                copyRecursive(root, dest.resolve(root.getFileName().toString()));
            }
        }
    }

    /**
     * Paths are relativized and resolved through strings so source and destination may use
     * different filesystem providers; existing files are replaced, so copying over a partial
     * folder works.
     */
    private static void copyRecursive(Path from, Path to) throws IOException {
        Files.walkFileTree(from, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // session.lock is skipped at any depth, not only at the top.
                if (file.getFileName().toString().equals("session.lock")) {
                    return FileVisitResult.CONTINUE;
                }
                Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Deletes a file tree; symbolic links are deleted, not followed. */
    static void deleteRecursive(Path target) throws IOException {
        // A missing target is not an error; a single file is deleted on its own, and the first
        // failure stops the walk with an IOException, leaving the rest in place.
        if (!Files.exists(target)) {
            return;
        }
        Files.walkFileTree(target, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException ex) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Selected by the generator name "void" in creator(); it adds nothing to ChunkGenerator.
     */
    public static final class VoidGenerator extends ChunkGenerator {
    }
}
