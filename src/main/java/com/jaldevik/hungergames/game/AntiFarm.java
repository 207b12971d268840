package com.jaldevik.hungergames.game;

import com.jaldevik.hungergames.HungerGamesPlugin;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Soft fair play for points, configured under points.anti-farm.
 * Players from the same real connection cannot fight each other for points
 * or rewards. Repeated killing of the same player pays a shrinking share of
 * the value inside a time window (12 hours by default). Games with fewer
 * distinct connections than a minimum are left unranked.
 * Limits:
 * - Optional daily points and/or rewards cap per player (resets at
 *   midnight, host's clock).
 * - Private, local and loopback addresses are ignored.
 *
 * <p> Counters are kept in the data folder file anti-farm-data.yml (player
 * UUIDs, numbers, times) and written in the background. No IP address is
 * ever saved or logged.
 */
public final class AntiFarm {

    private static final String FILE = "anti-farm-data.yml";
    // Shares by number of previous kills of the same target in the window:
    // first kill 100%, second 50%, third 25%, from then on 0% (reward
    // included).
    private static final List<Integer> DEFAULT_PAIR_PERCENT = List.of(100, 50, 25, 0);
    private static final long SAVE_TICKS = 6000L; // every 5 minutes

    private final HungerGamesPlugin plugin;
    private final File file;

    /**
     * Snapshot of the connections of the game's players, as counted by the
     * anti-farm: same address key, same group. Built by {@link #group}; its
     * values never leave memory.
     */
    public static final class Groups {

        static final Groups NONE = new Groups(Map.of(), 0);

        private final Map<UUID, Integer> group;
        private final int distinct;

        private Groups(Map<UUID, Integer> group, int distinct) {
            this.group = group;
            this.distinct = distinct;
        }

        /** How many distinct connections the players count as (IP-less). */
        public int distinct() {
            return distinct;
        }

        /** True when both are players from the same connection. */
        public boolean sameConnection(UUID a, UUID b) {
            // Unknown players (null) never share a connection.
            Integer ga = a == null ? null : group.get(a);
            return ga != null && b != null && !a.equals(b) && ga.equals(group.get(b));
        }

        /** Players whose connection is shared with at least one other player. */
        List<UUID> sharing() {
            Map<Integer, Integer> sizes = new HashMap<>();
            for (int id : group.values()) sizes.merge(id, 1, Integer::sum);
            List<UUID> out = new ArrayList<>();
            for (Map.Entry<UUID, Integer> e : group.entrySet()) {
                if (sizes.get(e.getValue()) > 1) out.add(e.getKey());
            }
            return out;
        }
    }

    /**
     * Verdict for the points of a kill ({@link #judgeKill}): share in
     * percent (100 = full value) and, when the kill was limited or denied,
     * the reason to show the killer (message key, translated by the caller;
     * none when unchanged).
     */
    public record KillVerdict(int percent, String messageKey) {

        static final KillVerdict FULL = new KillVerdict(100, null);
    }

    // Day of the daily counters (host's clock).
    private LocalDate day = LocalDate.now();
    private final Map<UUID, Integer> pointsToday = new HashMap<>();
    private final Map<UUID, Integer> rewardsToday = new HashMap<>();
    // Players whose daily CAP has been reached (they cannot receive more
    // points today) and who have already been informed of it: one message
    // carrying the reason, per day and per reason.
    private final Set<UUID> pointsCapHit = new HashSet<>();
    private final Set<UUID> pointsCapTold = new HashSet<>();
    private final Set<UUID> rewardsCapTold = new HashSet<>();
    // "killer UUID_victim UUID" -> times of the kills still inside the window.
    private final Map<String, Deque<Long>> pairs = new HashMap<>();
    private boolean dirty;

    private final Object fileLock = new Object();
    private long writeSeq;   // last snapshot queued (on the main thread)
    private long writtenSeq; // last snapshot written to disk

    public AntiFarm(HungerGamesPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), FILE);
        load();
        if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTaskTimer(plugin, this::saveLater, SAVE_TICKS, SAVE_TICKS);
        }
    }

    private FileConfiguration config() {
        return plugin.getConfig();
    }

    // ------------------------------------------------------------------
    // Configuration (points.anti-farm in config.yml)
    // ------------------------------------------------------------------

    /**
     * Minimum distinct connections (IP-less) a game needs for the fair play
     * to apply; games with fewer are unranked.
     * Default 2; set to 0 to always enable.
     */
    public int minDistinctPlayers() {
        return Math.max(0, config().getInt("points.anti-farm.min-distinct-players", 2));
    }

    private boolean blockSameConnectionKills() {
        return config().getBoolean("points.anti-farm.block-same-ip-kills", true);
    }

    /** Length (hours) of the "farm window". 0 disables the pair limit. */
    public int pairWindowHours() {
        return Math.max(0, config().getInt("points.anti-farm.pair-window-hours", 12));
    }

    private List<Integer> pairPercent() {
        if (!config().contains("points.anti-farm.pair-percent")) return DEFAULT_PAIR_PERCENT;
        List<Integer> out = new ArrayList<>();
        for (Integer p : config().getIntegerList("points.anti-farm.pair-percent")) {
            if (p != null) out.add(Math.max(0, Math.min(100, p)));
        }
        return out;
    }

    /**
     * Maximum points a player can earn per day. 0 = unlimited (default).
     */
    public int dailyPointsCap() {
        return Math.max(0, config().getInt("points.anti-farm.daily-points-cap", 0));
    }

    /**
     * Maximum reward activations a player can receive per day. 0 =
     * unlimited (default).
     */
    public int dailyRewardsCap() {
        return Math.max(0, config().getInt("points.anti-farm.daily-rewards-cap", 0));
    }

    private boolean logSuspicious() {
        return config().getBoolean("points.anti-farm.log-suspicious", true);
    }

    // ------------------------------------------------------------------
    // Connection snapshot (per game)
    // ------------------------------------------------------------------

    /** Groups the players by the anti-farm connection key, never keeping raw addresses. */
    static Groups group(Collection<Player> players) {
        Map<String, Integer> byHost = new HashMap<>();
        Map<UUID, Integer> group = new HashMap<>();
        int next = 0;
        for (Player p : players) {
            String host = publicAddress(p);
            Integer id = host == null ? null : byHost.get(host);
            if (id == null) {
                id = next++;
                if (host != null) byHost.put(host, id);
            }
            group.put(p.getUniqueId(), id);
        }
        return new Groups(Map.copyOf(group), next);
    }

    /**
     * The only network fact used by the anti-farm is "same real public
     * address". Ignore private or local addresses so they do not merge
     * strangers by accident.
     */
    private static String publicAddress(Player p) {
        try {
            InetSocketAddress a = p.getAddress();
            InetAddress addr = a == null ? null : a.getAddress();
            if (addr == null
                    || addr.isLoopbackAddress()
                    || addr.isAnyLocalAddress()
                    || addr.isSiteLocalAddress()
                    || addr.isLinkLocalAddress()) {
                return null;
            }
            byte[] bytes = addr.getAddress();
            if (addr instanceof Inet4Address
                    && (bytes[0] & 0xFF) == 100
                    && (bytes[1] & 0xC0) == 64) {
                // 100.64.0.0/10 is carrier/tailnet space, not a public IP.
                return null;
            }
            if (addr instanceof Inet6Address && (bytes[0] & 0xFE) == 0xFC) {
                // IPv6 unique-local (`fc00::/7`) is the private equivalent.
                return null;
            }
            return addr.getHostAddress();
        } catch (RuntimeException ignored) {
            // Any failure means no usable address.
            return null;
        }
    }

    /**
     * True when the game has too few distinct connections for the anti-farm
     * to apply ({@link #minDistinctPlayers}).
     */
    public boolean tooFewPlayers(Groups groups) {
        int min = minDistinctPlayers();
        return min > 0 && groups.distinct() < min;
    }

    /**
     * Logs the anti-farm's reading of a game in the console (player names
     * and connection counts, no address): useful to tune
     * {@link #minDistinctPlayers}, and to notice when the proxy does not
     * forward real addresses (all players look the same).
     */
    void logGame(String map, Groups groups, int players, Function<UUID, String> name) {
        if (!logSuspicious()) return;
        List<UUID> sharing = groups.sharing();
        if (sharing.isEmpty()) return;
        List<String> names = new ArrayList<>();
        for (UUID u : sharing) names.add(name.apply(u));
        plugin.getLogger().info("Anti-farm: game on " + map + " has " + players
                + " players on " + groups.distinct() + " connection(s); same connection: "
                + String.join(", ", names) + ".");
        if (players >= 3 && groups.distinct() == 1 && minDistinctPlayers() > 1) {
            plugin.getLogger().warning("Anti-farm: every player of that game has the same address."
                    + " If your proxy does not forward the real IP of the players, set"
                    + " points.anti-farm.min-distinct-players: 0 (or enable IP forwarding).");
        }
    }

    // ------------------------------------------------------------------
    // Kill and pair-window limits
    // ------------------------------------------------------------------

    /**
     * Verdict for the points of a kill: none when the game has too few
     * distinct connections or both are from the same real connection (same
     * address), and otherwise the per-pair farm window share.
     */
    public KillVerdict judgeKill(UUID killer, UUID victim, Groups groups, String killerName, String victimName) {
        if (tooFewPlayers(groups)) return new KillVerdict(0, "fairplay.kill.unranked");
        if (blockSameConnectionKills() && groups.sameConnection(killer, victim)) {
            if (logSuspicious()) {
                plugin.getLogger().info("Anti-farm: " + killerName + " killed " + victimName
                        + " from the same connection (no points, no rewards).");
            }
            return new KillVerdict(0, "fairplay.kill.same-ip");
        }
        int percent = recordPair(killer, victim);
        if (percent >= 100) return KillVerdict.FULL;
        if (percent <= 0) {
            if (logSuspicious()) {
                plugin.getLogger().info("Anti-farm: " + killerName + " keeps killing " + victimName
                        + " (more than " + (pairPercent().size() - 1) + " times in "
                        + pairWindowHours() + " h): no points, no rewards.");
            }
            return new KillVerdict(0, "fairplay.kill.repeated-none");
        }
        return new KillVerdict(percent, "fairplay.kill.repeated");
    }

    /**
     * Looks up the pair's share (how many times the killer has already
     * killed the victim in the window) and records this kill. 100 when the
     * window is disabled.
     */
    private int recordPair(UUID killer, UUID victim) {
        List<Integer> shares = pairPercent();
        long windowMs = pairWindowHours() * 3_600_000L;
        if (shares.isEmpty() || windowMs <= 0L) return 100;

        long now = System.currentTimeMillis();
        Deque<Long> times = pairs.computeIfAbsent(killer + "_" + victim, k -> new ArrayDeque<>());
        long cutoff = now - windowMs;
        while (!times.isEmpty() && times.peekFirst() < cutoff) times.pollFirst();
        int share = shares.get(Math.min(times.size(), shares.size() - 1));
        times.addLast(now);
        // The share no longer depends on times past the last tier.
        while (times.size() > shares.size()) times.pollFirst();
        dirty = true;
        return share;
    }

    // ------------------------------------------------------------------
    // Daily caps on points and rewards
    // ------------------------------------------------------------------

    private void rollDay() {
        LocalDate today = LocalDate.now();
        if (today.equals(day)) return;
        day = today;
        pointsToday.clear();
        rewardsToday.clear();
        pointsCapHit.clear();
        pointsCapTold.clear();
        rewardsCapTold.clear();
        dirty = true;
    }

    /**
     * Portion of the awarded points that still fits the player's daily cap,
     * given the points already counted today. 0 when the cap is reached.
     * Points are only counted once applied through {@link #pointsGiven}.
     */
    public int allowPoints(UUID player, int amount) {
        if (amount <= 0) return 0;
        int cap = dailyPointsCap();
        if (cap <= 0 || player == null) return amount;
        rollDay();
        int remaining = Math.max(0, cap - pointsToday.getOrDefault(player, 0));
        if (remaining < amount) pointsCapHit.add(player);
        return Math.min(amount, remaining);
    }

    /**
     * Counts points given to the player against the daily cap. Only counted
     * when the cap is enabled.
     */
    public void pointsGiven(UUID player, int amount) {
        if (player == null || amount <= 0 || dailyPointsCap() <= 0) return;
        rollDay();
        pointsToday.merge(player, amount, Integer::sum);
        dirty = true;
    }

    /**
     * True once per day when the player's points were trimmed by the daily
     * cap: the caller then warns them with one single message carrying the
     * reason.
     */
    public boolean pollPointsCapNotice(UUID player) {
        return pointsCapHit.remove(player) && pointsCapTold.add(player);
    }

    /**
     * True if the player can receive one more reward activation today, and
     * counts it. Always true when the cap is disabled.
     */
    public boolean allowReward(UUID player) {
        int cap = dailyRewardsCap();
        if (cap <= 0 || player == null) return true;
        rollDay();
        int used = rewardsToday.getOrDefault(player, 0);
        if (used >= cap) {
            return false;
        }
        rewardsToday.put(player, used + 1);
        dirty = true;
        return true;
    }

    /**
     * True (once per day) to inform the player that the reward has been
     * cancelled due to the daily cap.
     */
    public boolean firstRewardsCapNotice(UUID player) {
        return rewardsCapTold.add(player);
    }

    // ------------------------------------------------------------------
    // anti-farm-data.yml
    // ------------------------------------------------------------------

    private void load() {
        if (!file.isFile()) return;
        YamlConfiguration cfg = new YamlConfiguration();
        try {
            cfg.load(file);
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Could not read " + FILE + " (anti-farm counters start empty)", ex);
            return;
        }
        // Daily counters only survive the same day: otherwise they start
        // empty.
        if (day.toString().equals(cfg.getString("day"))) {
            readCounts(cfg.getConfigurationSection("points"), pointsToday);
            readCounts(cfg.getConfigurationSection("rewards"), rewardsToday);
        }
        ConfigurationSection pairSection = cfg.getConfigurationSection("pairs");
        if (pairSection != null) {
            for (String key : pairSection.getKeys(false)) {
                Deque<Long> times = new ArrayDeque<>();
                for (Long time : pairSection.getLongList(key)) {
                    if (time != null) times.addLast(time);
                }
                if (!times.isEmpty()) pairs.put(key, times);
            }
        }
        prunePairs();
    }

    private static void readCounts(ConfigurationSection section, Map<UUID, Integer> target) {
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            try {
                int value = section.getInt(key);
                if (value > 0) target.put(UUID.fromString(key), value);
            } catch (IllegalArgumentException ignored) {
                // garbage key: ignore
            }
        }
    }

    private void prunePairs() {
        long windowMs = pairWindowHours() * 3_600_000L;
        long now = System.currentTimeMillis();
        long cutoff = now - windowMs;
        for (Iterator<Deque<Long>> it = pairs.values().iterator(); it.hasNext(); ) {
            Deque<Long> times = it.next();
            while (!times.isEmpty() && (windowMs <= 0L || times.peekFirst() < cutoff)) times.pollFirst();
            if (times.isEmpty()) it.remove();
        }
    }

    /** Snapshot of the counters as YAML text (main thread). */
    private String snapshot() {
        rollDay();
        prunePairs();
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.options().setHeader(List.of(
                "TwoCHungerGames anti-farm counters (points.anti-farm). Generated file: do not edit.",
                "Player UUIDs, numbers and times only (no IP addresses)."));
        cfg.set("day", day.toString());
        for (Map.Entry<UUID, Integer> e : pointsToday.entrySet()) {
            cfg.set("points." + e.getKey(), e.getValue());
        }
        for (Map.Entry<UUID, Integer> e : rewardsToday.entrySet()) {
            cfg.set("rewards." + e.getKey(), e.getValue());
        }
        for (Map.Entry<String, Deque<Long>> e : pairs.entrySet()) {
            cfg.set("pairs." + e.getKey(), new ArrayList<>(e.getValue()));
        }
        return cfg.saveToString();
    }

    // ------------------------------------------------------------------
    // Background saving
    // ------------------------------------------------------------------

    private void saveLater() {
        if (!dirty || !plugin.isEnabled()) return;
        dirty = false;
        final String data = snapshot();
        final long seq;
        synchronized (fileLock) {
            seq = ++writeSeq;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> write(data, seq));
    }

    /** Saves pending changes synchronously. */
    public void save() {
        if (!dirty) return;
        dirty = false;
        final String data = snapshot();
        final long seq;
        synchronized (fileLock) {
            seq = ++writeSeq;
        }
        write(data, seq);
    }

    private void write(String data, long seq) {
        synchronized (fileLock) {
            if (seq <= writtenSeq) return;
            try {
                File parent = file.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                File tmp = new File(parent, FILE + ".tmp");
                Files.write(tmp.toPath(), data.getBytes(StandardCharsets.UTF_8));
                try {
                    Files.move(tmp.toPath(), file.toPath(),
                            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException atomicFailed) {
                    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                writtenSeq = seq;
            } catch (IOException ex) {
                plugin.getLogger().log(Level.WARNING, "Could not save " + FILE, ex);
            }
        }
    }
}
