/*
 * Holds one arena's settings and moves them between a YAML file and memory. Load reads every key
 * with a default, then clamps the numeric values into range and logs each value it had to change;
 * save writes every field back, leaving out unset positions and an empty loot profile. The
 * readiness methods check the current state: problems stop the arena from being playable, while
 * warnings only flag risky setups. Most setters clamp the same way loading does, so values set
 * later stay within the same limits.
 */
package com.jaldevik.hungergames.arena;

import com.jaldevik.hungergames.util.Locs.Pos;
import com.jaldevik.hungergames.util.Msg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

public final class Arena {

    /**
     * Upper limits used both when loading and in the setters; values above them are cut down to
     * the limit rather than rejected.
     */
    public static final int MAX_BORDER_SIZE = 59_999_968;
    public static final int MAX_DEATHMATCH_RADIUS = 29_999_984;
    public static final int MAX_REFILL_SECONDS = 24 * 60 * 60;

    private final String name;
    private String displayName;
    private boolean enabled;
    private String generator = "normal";
    private final List<Pos> pedestals = new ArrayList<>();
    private Pos center;
    private Pos spectatorSpawn;
    private Pos waitingSpawn;
    private int deathmatchRadius = 20;
    private int borderStart;
    private int borderEnd;
    private int minPlayers = 2;
    private int maxPlayers = 24;
    private int tier2Radius = 12;
    /**
     * A LinkedHashSet keeps chest entries in insertion order and drops duplicates, so the order
     * saved matches the order read.
     */
    private final Set<String> tier2Chests = new LinkedHashSet<>();
    private int refillSeconds;
    private int domeRadius;
    private String lootProfile = "";
    private int teamSize;
    public static final int MAX_TEAM_SIZE = 64;

    public Arena(String name) {
        this.name = name;
        this.displayName = name;
    }

    public static Arena load(File file, String name) {
        return load(file, name, null);
    }

    /**
     * When log is null the values are still clamped, but nothing is reported.
     */
    public static Arena load(File file, String name, Logger log) {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        Arena a = new Arena(name);
        a.displayName = yml.getString("display-name", name);
        a.enabled = yml.getBoolean("enabled", false);
        a.generator = yml.getString("generator", "normal");
        for (String s : yml.getStringList("pedestals")) {
            Pos p = Pos.parse(s);
            if (p != null) a.pedestals.add(p);
        }
        a.center = Pos.parse(yml.getString("center"));
        a.spectatorSpawn = Pos.parse(yml.getString("spectator-spawn"));
        a.waitingSpawn = Pos.parse(yml.getString("waiting-spawn"));
        a.deathmatchRadius = yml.getInt("deathmatch-radius", 20);
        a.borderStart = yml.getInt("border.start", 0);
        a.borderEnd = yml.getInt("border.end", 0);
        a.minPlayers = yml.getInt("players.min", 2);
        a.maxPlayers = yml.getInt("players.max", 24);
        a.tier2Radius = yml.getInt("tier2-radius", 12);
        a.tier2Chests.addAll(yml.getStringList("tier2-chests"));
        a.refillSeconds = yml.getInt("refill-seconds", 0);
        a.domeRadius = yml.getInt("dome-radius", 0);
        a.lootProfile = yml.getString("loot-profile", "");
        // Team size is clamped to 0..MAX_TEAM_SIZE here, before clampLoaded, so a changed team
        // size is never logged.
        a.teamSize = Math.max(0, Math.min(MAX_TEAM_SIZE, yml.getInt("team-size", 0)));
        // Runs after every field is read, so the clamps and range checks see the file's values
        // rather than the defaults.
        a.clampLoaded(file, log);
        return a;
    }

    // Brings loaded values into their valid ranges and reports every value that had to change.
    private void clampLoaded(File file, Logger log) {
        // Snapshots the raw loaded values so that each one can be compared with its clamped value
        // once all clamping is done.
        int borderStart = this.borderStart;
        int borderEnd = this.borderEnd;
        int deathmatchRadius = this.deathmatchRadius;
        int minPlayers = this.minPlayers;
        int maxPlayers = this.maxPlayers;
        int refillSeconds = this.refillSeconds;
        this.refillSeconds = Math.max(0, Math.min(MAX_REFILL_SECONDS, this.refillSeconds));
        this.borderStart = Math.max(0, Math.min(MAX_BORDER_SIZE, this.borderStart));
        this.borderEnd = Math.max(0, Math.min(MAX_BORDER_SIZE, this.borderEnd));
        this.deathmatchRadius = Math.max(5, Math.min(MAX_DEATHMATCH_RADIUS, this.deathmatchRadius));
        // max is fixed first because min is capped by it: min 30 / max 24 gives max 24, then
        // min(30, 24) = 24, and max 1 becomes 2 so min also ends at 2.
        this.maxPlayers = Math.max(2, this.maxPlayers);
        this.minPlayers = Math.max(2, Math.min(this.minPlayers, this.maxPlayers));
        if (log == null) return;
        // Names the file in the messages, or the arena name when no file was given.
        String src = file == null ? name : file.getName();
        if (borderStart != this.borderStart || borderEnd != this.borderEnd)
            log.warning(src + ": border.start/border.end (" + borderStart + "/" + borderEnd + ") out of range 0.."
                    + MAX_BORDER_SIZE + ", using " + this.borderStart + "/" + this.borderEnd + ".");
        if (deathmatchRadius != this.deathmatchRadius)
            log.warning(src + ": deathmatch-radius " + deathmatchRadius + " out of range 5.."
                    + MAX_DEATHMATCH_RADIUS + ", using " + this.deathmatchRadius + ".");
        if (minPlayers != this.minPlayers || maxPlayers != this.maxPlayers)
            log.warning(src + ": players.min/players.max (" + minPlayers + "/" + maxPlayers + ") invalid, using "
                    + this.minPlayers + "/" + this.maxPlayers + " (max >= 2, 2 <= min <= max).");
        if (refillSeconds != this.refillSeconds)
            log.warning(src + ": refill-seconds " + refillSeconds + " out of range 0.." + MAX_REFILL_SECONDS
                    + ", using " + this.refillSeconds + ".");
    }

    /**
     * Bukkit's set with a null value removes the key, so unset positions and an empty loot profile
     * are left out of the file.
     */
    public void save(File file) throws IOException {
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("display-name", displayName);
        yml.set("enabled", enabled);
        yml.set("generator", generator);
        List<String> ped = new ArrayList<>();
        for (Pos p : pedestals) ped.add(p.serialize());
        yml.set("pedestals", ped);
        yml.set("center", center == null ? null : center.serialize());
        yml.set("spectator-spawn", spectatorSpawn == null ? null : spectatorSpawn.serialize());
        yml.set("waiting-spawn", waitingSpawn == null ? null : waitingSpawn.serialize());
        yml.set("deathmatch-radius", deathmatchRadius);
        yml.set("border.start", borderStart);
        yml.set("border.end", borderEnd);
        yml.set("players.min", minPlayers);
        yml.set("players.max", maxPlayers);
        yml.set("tier2-radius", tier2Radius);
        yml.set("tier2-chests", new ArrayList<>(tier2Chests));
        yml.set("refill-seconds", refillSeconds);
        yml.set("dome-radius", domeRadius);
        yml.set("loot-profile", lootProfile == null || lootProfile.isEmpty() ? null : lootProfile);
        yml.set("team-size", teamSize);
        yml.save(file);
    }

    /**
     * Each entry is a localized message; an empty list means the arena passes every check here.
     */
    public List<String> readinessProblems() {
        List<String> problems = new ArrayList<>();
        if (pedestals.size() < 2) problems.add(text("arena.problem.pedestals",
                "count", pedestals.size(), "min", 2));
        if (center == null) problems.add(text("arena.problem.center"));
        // A start of 0 counts as no border. Otherwise the end must not be larger than the start;
        // for example start 500 with end 600 is reported.
        if (borderStart <= 0) problems.add(text("arena.problem.border"));
        else if (borderEnd > borderStart) problems.add(text("arena.problem.border-order",
                "start", borderStart, "end", borderEnd));
        // Only checked once there are at least two pedestals, so an arena with no pedestals is not
        // reported twice.
        if (pedestals.size() >= 2 && minPlayers > pedestals.size()) problems.add(text("arena.problem.min-players",
                "min", minPlayers, "count", pedestals.size()));
        return problems;
    }

    /**
     * lobbyMinPlayers comes from the caller; warnings never make the arena unplayable.
     */
    public List<String> readinessWarnings(int lobbyMinPlayers) {
        List<String> warnings = new ArrayList<>();
        int capacity = capacity();
        if (pedestals.size() >= 2 && capacity < lobbyMinPlayers)
            warnings.add(text("arena.warning.capacity-below-lobby-min",
                    "capacity", capacity, "min", lobbyMinPlayers));
        if (center != null && !pedestals.isEmpty()) {
            int outside = 0;
            double farthest = 0;
            for (Pos pedestal : pedestals) {
                // The distance is the larger of the x and z offsets, so the deathmatch area is a
                // square; y is ignored. With center (0,0) and a pedestal at (23,-10) the distance
                // is 23, which is past the default radius of 20.
                double distance = Math.max(Math.abs(pedestal.x() - center.x()),
                        Math.abs(pedestal.z() - center.z()));
                farthest = Math.max(farthest, distance);
                if (distance > deathmatchRadius) outside++;
            }
            if (outside > 0) warnings.add(text("arena.warning.pedestals-outside-deathmatch",
                    "count", outside, "radius", deathmatchRadius, "needed", (int) Math.ceil(farthest) + 2));
        }
        return warnings;
    }

    /**
     * Returns the bare key when Msg.get() gives null, so the checks still produce text.
     */
    private static String text(String key, Object... placeholders) {
        Msg m = Msg.get();
        return m == null ? key : m.raw(key, placeholders);
    }

    /**
     * Joins all problems with "; " and returns null when there are none; callers test for null to
     * decide whether the arena is ready.
     */
    public String readinessProblem() {
        List<String> problems = readinessProblems();
        return problems.isEmpty() ? null : String.join("; ", problems);
    }

    /**
     * The smaller of the player cap and the pedestal count; for example max 24 with 12 pedestals
     * gives 12.
     */
    public int capacity() {
        return Math.min(maxPlayers, pedestals.size());
    }

    public String name() {
        return name;
    }

    public String displayName() {
        return displayName;
    }

    public void displayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean enabled() {
        return enabled;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String generator() {
        return generator;
    }

    public void generator(String generator) {
        this.generator = generator;
    }

    /**
     * Returns the live list, so callers add and remove pedestals on it directly.
     */
    public List<Pos> pedestals() {
        return pedestals;
    }

    public Pos center() {
        return center;
    }

    public void center(Pos center) {
        this.center = center;
    }

    public Pos spectatorSpawn() {
        // Falls back to the center, and can return null when neither position is set.
        return spectatorSpawn != null ? spectatorSpawn : center;
    }

    public void spectatorSpawn(Pos spectatorSpawn) {
        this.spectatorSpawn = spectatorSpawn;
    }

    public Pos waitingSpawn() {
        // Falls back through spectatorSpawn(), so the chain is waiting spawn, then spectator
        // spawn, then center.
        return waitingSpawn != null ? waitingSpawn : spectatorSpawn();
    }

    public boolean hasWaitingSpawn() {
        return waitingSpawn != null;
    }

    public void waitingSpawn(Pos waitingSpawn) {
        this.waitingSpawn = waitingSpawn;
    }

    public int deathmatchRadius() {
        return deathmatchRadius;
    }

    public void deathmatchRadius(int r) {
        this.deathmatchRadius = Math.max(5, Math.min(MAX_DEATHMATCH_RADIUS, r));
    }

    public int borderStart() {
        return borderStart;
    }

    public int borderEnd() {
        return borderEnd;
    }

    /**
     * Each value is clamped to 0..MAX_BORDER_SIZE on its own; the order between start and end is
     * only checked by readinessProblems.
     */
    public void border(int start, int end) {
        this.borderStart = Math.max(0, Math.min(MAX_BORDER_SIZE, start));
        this.borderEnd = Math.max(0, Math.min(MAX_BORDER_SIZE, end));
    }

    public int minPlayers() {
        return minPlayers;
    }

    public int maxPlayers() {
        return maxPlayers;
    }

    /**
     * min is at least 2 and max is at least min: players(1, 0) stores 2/2.
     */
    public void players(int min, int max) {
        this.minPlayers = Math.max(2, min);
        this.maxPlayers = Math.max(this.minPlayers, max);
    }

    public int tier2Radius() {
        return tier2Radius;
    }

    public Set<String> tier2Chests() {
        return tier2Chests;
    }

    public int refillSeconds() {
        return refillSeconds;
    }

    /**
     * Clamped to 0..MAX_REFILL_SECONDS, the same range used when loading.
     */
    public void refillSeconds(int seconds) {
        this.refillSeconds = Math.max(0, Math.min(MAX_REFILL_SECONDS, seconds));
    }

    public int domeRadius() {
        return domeRadius;
    }

    public void domeRadius(int r) {
        this.domeRadius = Math.max(0, r);
    }

    public String lootProfile() {
        // Never returns null; an empty string means no profile is set.
        return lootProfile == null ? "" : lootProfile;
    }

    public void lootProfile(String profile) {
        this.lootProfile = profile == null ? "" : profile;
    }

    public int teamSize() {
        return teamSize;
    }

    public void teamSize(int size) {
        this.teamSize = Math.max(0, Math.min(MAX_TEAM_SIZE, size));
    }

}
