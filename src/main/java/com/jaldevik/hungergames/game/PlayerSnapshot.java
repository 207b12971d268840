package com.jaldevik.hungergames.game;

import com.jaldevik.hungergames.util.Compat;
import com.jaldevik.hungergames.world.MapWorlds;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A copy of a player's inventory, location and status that can be saved to
 * disk and restored later.
 */
public final class PlayerSnapshot {

    /** Timestamp appended to the name of a quarantined snapshot file. */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /**
     * A snapshot file exists but cannot be read. It is not the same as
     * "no file": the file may be the only remaining copy of the player's
     * inventory.
     */
    public static final class CorruptSnapshotException extends RuntimeException {
        public CorruptSnapshotException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The marker snapshots/&lt;uuid&gt;.shutdown of a snapshot given back at shutdown but kept on
     * disk: when that happened, a SHA-256 digest of the snapshot file it belongs to, the spot the
     * player was left at (none when it proves nothing) and whether a login already checked it.
     */
    public static final class ShutdownMark {
        private final String snapshot;
        private final long restoredAt;
        private final boolean loginChecked;
        private final String world;
        private final double x;
        private final double y;
        private final double z;

        private ShutdownMark(String snapshot, long restoredAt, boolean loginChecked,
                             String world, double x, double y, double z) {
            this.snapshot = snapshot;
            this.restoredAt = restoredAt;
            this.loginChecked = loginChecked;
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /** Marks the snapshot file as restored now; leftAt may be null (no trusted spot). */
        public static void write(File marker, File snapshotFile, Location leftAt) throws IOException {
            boolean spot = leftAt != null && leftAt.getWorld() != null;
            new ShutdownMark(digest(snapshotFile), System.currentTimeMillis(), false,
                    spot ? leftAt.getWorld().getName() : null, spot ? leftAt.getX() : 0,
                    spot ? leftAt.getY() : 0, spot ? leftAt.getZ() : 0).save(marker);
        }

        /** The marker, or null when it is missing, unreadable or belongs to another snapshot file. */
        public static ShutdownMark read(File marker, File snapshotFile) {
            if (!marker.isFile() || !snapshotFile.isFile()) return null;
            try {
                YamlConfiguration yml = new YamlConfiguration();
                yml.load(marker);
                String snapshot = yml.getString("snapshot");
                if (snapshot == null || !snapshot.equals(digest(snapshotFile))) return null;
                return new ShutdownMark(snapshot, yml.getLong("restored-at", 0L),
                        yml.getBoolean("login-checked", false), yml.getString("left-at.world"),
                        yml.getDouble("left-at.x", 0), yml.getDouble("left-at.y", 0), yml.getDouble("left-at.z", 0));
            } catch (IOException | org.bukkit.configuration.InvalidConfigurationException | RuntimeException e) {
                return null;
            }
        }

        public boolean loginChecked() {
            return loginChecked;
        }

        /** When the snapshot was given back, in epoch milliseconds. */
        public long restoredAt() {
            return restoredAt;
        }

        /** Writes the marker again, now checked at a login. */
        public void saveLoginChecked(File marker, File snapshotFile) throws IOException {
            new ShutdownMark(digest(snapshotFile), restoredAt, true, world, x, y, z).save(marker);
        }

        /** Whether the location is in the recorded world and within margin blocks of the recorded spot. */
        public boolean leftAt(Location now, double margin) {
            if (world == null || now == null || now.getWorld() == null
                    || !world.equals(now.getWorld().getName())) return false;
            double dx = now.getX() - x, dy = now.getY() - y, dz = now.getZ() - z;
            return dx * dx + dy * dy + dz * dz <= margin * margin;
        }

        private void save(File marker) throws IOException {
            YamlConfiguration yml = new YamlConfiguration();
            yml.set("snapshot", snapshot);
            yml.set("restored-at", restoredAt);
            yml.set("login-checked", loginChecked);
            if (world != null) {
                yml.set("left-at.world", world);
                yml.set("left-at.x", x);
                yml.set("left-at.y", y);
                yml.set("left-at.z", z);
            }
            yml.save(marker);
        }

        private static String digest(File file) throws IOException {
            try {
                return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256")
                        .digest(Files.readAllBytes(file.toPath())));
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * load() always sizes this to 36 slots and armor to 4, padding with nulls or dropping extras.
     */
    private final ItemStack[] contents;
    private final ItemStack[] armor;
    private final ItemStack offhand;
    private final String worldName;
    private final double[] coords;
    private final GameMode gameMode;
    private final double health;
    private final int food;
    private final float saturation;
    private final float exp;
    private final int level;
    private final boolean allowFlight;
    private final java.util.List<org.bukkit.potion.PotionEffect> effects;

    private PlayerSnapshot(ItemStack[] contents, ItemStack[] armor, ItemStack offhand,
                           String worldName, double[] coords, GameMode gameMode, double health, int food,
                           float saturation, float exp, int level, boolean allowFlight,
                           java.util.List<org.bukkit.potion.PotionEffect> effects) {
        this.contents = contents;
        this.armor = armor;
        this.offhand = offhand;
        this.worldName = worldName;
        this.coords = coords;
        this.gameMode = gameMode;
        this.health = health;
        this.food = food;
        this.saturation = saturation;
        this.exp = exp;
        this.level = level;
        this.allowFlight = allowFlight;
        this.effects = effects;
    }

    /**
     * Items and the effect list are copied, so later changes to the live player do not alter the
     * snapshot.
     */
    public static PlayerSnapshot capture(Player p) {
        Location l = p.getLocation();
        return new PlayerSnapshot(
                cloneAll(p.getInventory().getStorageContents()),
                cloneAll(p.getInventory().getArmorContents()),
                clone(p.getInventory().getItemInOffHand()),
                l.getWorld() == null ? null : l.getWorld().getName(),
                new double[]{l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch()},
                p.getGameMode(), p.getHealth(), p.getFoodLevel(), p.getSaturation(),
                p.getExp(), p.getLevel(), p.getAllowFlight(),
                new java.util.ArrayList<>(p.getActivePotionEffects()));
    }

    /**
     * Restores this state to the player. If the saved location is missing or
     * lies in a game/editor world, they are sent to the main world's spawn.
     */
    public void restore(Player p) {
        // The first loaded world is used as the main world.
        restore(p, Bukkit.getWorlds().get(0).getSpawnLocation(), true);
    }

    /**
     * Restores everything and returns the destination (the saved spot, else the fallback);
     * the player is teleported there only when teleport is true.
     */
    public Location restore(Player p, Location fallback, boolean teleport) {
        Location dest = savedLocation();
        if (dest == null) dest = fallback; // saved spot missing or in a game/editor world
        // Emptying the cursor and a crafting grid before the open view closes (the teleport closes
        // it too) keeps a held or crafting-grid item from surviving next to the restored inventory.
        discardLooseItems(p);
        // If there is no usable destination the player stays where they are, but everything else
        // is still restored.
        if (teleport && dest != null && dest.getWorld() != null) {
            // A mounted player may fail to teleport, so they are dismounted first.
            if (p.isInsideVehicle()) p.leaveVehicle();
            p.teleport(dest);
        }
        p.getInventory().clear();
        // Copies are handed out, so the same snapshot can be restored again with independent
        // items.
        p.getInventory().setStorageContents(cloneAll(contents));
        p.getInventory().setArmorContents(cloneAll(armor));
        p.getInventory().setItemInOffHand(clone(offhand));
        p.setGameMode(gameMode == null ? GameMode.SURVIVAL : gameMode);
        // Clamped to the range 0.5 to max health, e.g. saved 30 with max 20 gives 20, and saved 0
        // gives 0.5, so a restore never kills.
        p.setHealth(Math.max(0.5, Math.min(health, Compat.maxHealth(p))));
        p.setFoodLevel(food);
        p.setSaturation(saturation);
        p.setExp(exp);
        p.setLevel(level);
        p.setAllowFlight(allowFlight);
        p.setFireTicks(0);
        p.setFallDistance(0f);
        // Current effects are cleared first, so only the saved ones remain afterwards.
        for (org.bukkit.potion.PotionEffect e : p.getActivePotionEffects()) p.removePotionEffect(e.getType());
        for (org.bukkit.potion.PotionEffect e : effects) p.addPotionEffect(e);
        return dest;
    }

    /** Whether the player's inventory, armour, off-hand, game mode and level equal this snapshot. */
    public boolean matchesState(Player p) {
        return sameItems(p.getInventory().getStorageContents(), contents)
                && sameItems(p.getInventory().getArmorContents(), armor)
                && sameItems(new ItemStack[]{p.getInventory().getItemInOffHand()}, new ItemStack[]{offhand})
                && p.getGameMode() == (gameMode == null ? GameMode.SURVIVAL : gameMode)
                && p.getLevel() == level;
    }

    private static boolean sameItems(ItemStack[] live, ItemStack[] saved) {
        for (int i = 0; i < Math.max(live.length, saved.length); i++) {
            ItemStack a = i < live.length ? live[i] : null;
            ItemStack b = i < saved.length ? saved[i] : null;
            boolean emptyA = a == null || a.getType().isAir() || a.getAmount() <= 0;
            boolean emptyB = b == null || b.getType().isAir() || b.getAmount() <= 0;
            if (emptyA != emptyB || (!emptyA && !a.equals(b))) return false;
        }
        return true;
    }

    /**
     * Empties the cursor and a crafting grid and closes the open view, so no loose item survives
     * the inventory wipe that follows.
     */
    public static void discardLooseItems(Player p) {
        p.setItemOnCursor(null);
        org.bukkit.inventory.Inventory top = p.getOpenInventory().getTopInventory();
        if (top instanceof org.bukkit.inventory.CraftingInventory) top.clear();
        p.closeInventory();
        p.setItemOnCursor(null);
    }

    /** The pre-match location, or null if it points at a game/editor world. */
    private Location savedLocation() {
        if (worldName == null || coords == null) return null;
        World saved = Bukkit.getWorld(worldName);
        if (saved == null || MapWorlds.isGameWorld(saved) || MapWorlds.isEditorWorld(saved)) return null;
        return new Location(saved, coords[0], coords[1], coords[2], (float) coords[3], (float) coords[4]);
    }

    /** Persists this snapshot to the given file. */
    public void save(File file) throws IOException {
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("contents", toList(contents));
        yml.set("armor", toList(armor));
        yml.set("offhand", offhand);
        // The location is written only when both parts are known; load() reads it only if
        // location.x exists.
        if (worldName != null && coords != null) {
            yml.set("location.world", worldName);
            yml.set("location.x", coords[0]);
            yml.set("location.y", coords[1]);
            yml.set("location.z", coords[2]);
            yml.set("location.yaw", coords[3]);
            yml.set("location.pitch", coords[4]);
        }
        // gamemode is always written because load() rejects a file that lacks it.
        yml.set("gamemode", gameMode == null ? "SURVIVAL" : gameMode.name());
        yml.set("health", health);
        yml.set("food", food);
        yml.set("saturation", saturation);
        yml.set("exp", exp);
        yml.set("level", level);
        yml.set("allow-flight", allowFlight);
        yml.set("effects", new java.util.ArrayList<>(effects));
        // Write to a sibling file and rename it over the live one, so a crash
        // in the middle of the write can never leave the loader with half a
        // file for the one copy of a player's inventory.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        yml.save(tmp);
        try {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | UnsupportedOperationException e) {
            // A volume that cannot rename atomically still swaps the two
            // complete files, which never loses what was already written.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Loads a snapshot without ever handing back half of one: unreadable
     * potion effects are skipped and reported through {@code logger}, but a
     * file that does not parse, misses the inventory keys or holds an
     * unreadable item is treated as corrupt.
     *
     * @return the snapshot, or {@code null} when there is no file to load
     * @throws CorruptSnapshotException when the file exists but cannot be trusted
     */
    public static PlayerSnapshot load(File file, Logger logger) {
        // A missing path or a directory counts as "no snapshot", not as corrupt.
        if (!file.isFile()) return null;
        YamlConfiguration yml = new YamlConfiguration();
        try {
            yml.load(file);
        } catch (IOException | org.bukkit.configuration.InvalidConfigurationException
                 | RuntimeException e) {
            // YAML that does not parse stays on disk and is reported as corrupt.
            throw new CorruptSnapshotException("unreadable snapshot " + file.getName()
                    + ": " + e.getMessage(), e);
        }
        // gamemode must be present, but an unknown value still falls back to SURVIVAL below.
        if (!yml.isList("contents") || !yml.isList("armor") || !yml.contains("gamemode"))
            throw new CorruptSnapshotException("incomplete snapshot " + file.getName()
                    + " (missing contents/armor/gamemode)", null);
        // A null slot is an empty slot; any non-item entry, even past the slot count, makes the
        // file corrupt.
        ItemStack[] contents = fromList(yml.getList("contents"), 36, file);
        ItemStack[] armor = fromList(yml.getList("armor"), 4, file);
        Object rawOffhand = yml.get("offhand");
        // A missing off-hand is an empty hand; only a value of the wrong type is rejected.
        if (rawOffhand != null && !(rawOffhand instanceof ItemStack))
            throw new CorruptSnapshotException("snapshot " + file.getName()
                    + " has an unreadable off-hand item", null);
        ItemStack offhand = (ItemStack) rawOffhand;
        String world = null;
        double[] coords = null;
        if (yml.contains("location.x")) {
            // The world may be absent, in which case savedLocation() returns null and the fallback
            // is used.
            world = yml.getString("location.world");
            coords = new double[]{yml.getDouble("location.x"), yml.getDouble("location.y"),
                    yml.getDouble("location.z"), yml.getDouble("location.yaw"), yml.getDouble("location.pitch")};
        }
        GameMode mode;
        try {
            mode = GameMode.valueOf(yml.getString("gamemode", "SURVIVAL"));
        } catch (IllegalArgumentException e) {
            mode = GameMode.SURVIVAL;
        }
        java.util.List<org.bukkit.potion.PotionEffect> effects = new java.util.ArrayList<>();
        for (Object o : yml.getList("effects", java.util.List.of())) {
            if (o instanceof org.bukkit.potion.PotionEffect e) effects.add(e);
            else if (o != null && logger != null)
                logger.warning("Snapshot " + file.getName() + ": skipped an unreadable potion effect");
        }
        // Missing status values default to 20 health, 20 food, 5 saturation, no exp, level 0 and
        // no flight.
        return new PlayerSnapshot(contents, armor, offhand, world, coords, mode,
                yml.getDouble("health", 20), yml.getInt("food", 20), (float) yml.getDouble("saturation", 5),
                (float) yml.getDouble("exp", 0), yml.getInt("level", 0), yml.getBoolean("allow-flight", false), effects);
    }

    /**
     * Moves a corrupt snapshot out of the way so its bytes survive for manual
     * recovery and the next read does not trip over them again.
     */
    public static File quarantine(File file) throws IOException {
        // The stamp has one-second precision, so two quarantines of the same file in one second
        // replace each other.
        File dest = new File(file.getParentFile(),
                file.getName() + ".corrupt-" + LocalDateTime.now().format(STAMP));
        Files.move(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return dest;
    }

    public static File fileFor(File folder, java.util.UUID uuid) {
        // One file per player, named "<uuid>.yml".
        return new File(folder, uuid + ".yml");
    }

    private static java.util.List<ItemStack> toList(ItemStack[] arr) {
        java.util.List<ItemStack> out = new java.util.ArrayList<>();
        for (ItemStack it : arr) out.add(it == null ? null : it.clone());
        return out;
    }

    private static ItemStack[] fromList(java.util.List<?> list, int size, File source) {
        ItemStack[] out = new ItemStack[size];
        if (list == null) return out;
        for (int i = 0; i < list.size(); i++) {
            Object o = list.get(i);
            if (o == null) continue;
            if (!(o instanceof ItemStack it))
                throw new CorruptSnapshotException("snapshot " + source.getName()
                        + " has an unreadable item at slot " + i, null);
            // The type check runs before the bounds check, so a bad entry beyond size still fails
            // the load.
            if (i < size) out[i] = it;
        }
        return out;
    }

    private static ItemStack[] cloneAll(ItemStack[] arr) {
        ItemStack[] out = new ItemStack[arr.length];
        for (int i = 0; i < arr.length; i++) out[i] = clone(arr[i]);
        return out;
    }

    private static ItemStack clone(ItemStack it) {
        return it == null ? null : it.clone();
    }
}
