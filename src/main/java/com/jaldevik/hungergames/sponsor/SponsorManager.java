/*
 * Loads sponsor packages from the sponsor YAML file and runs the flow by which a spectator sends a
 * package of items to a living player in the same match. A send goes through validate, which runs
 * sponsorDenial, then targetDenial, then the package checks. Next it takes the points, either
 * directly or through an async charge whose callback runs afterCharge. Only deliver updates the
 * per-game counters and the cooldown map that the checks read. The charging set links send to that
 * callback, and reload swaps the packages map that validate checks again after the charge.
 */
package com.jaldevik.hungergames.sponsor;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.game.GamePhase;
import com.jaldevik.hungergames.stats.PlayerStats;
import com.jaldevik.hungergames.stats.StatsStore;
import com.jaldevik.hungergames.util.ConfigUpdater;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Owns the packages from {@code sponsors.yml} and the whole send
 * pipeline.
 *
 * There are three separate pieces of state, with separate lifetimes:
 *   - packages ({@code packages} map)  — the config, replaced in one step on {@link #reload()};
 *   - counters ({@code counters} map, keyed by Game via a WeakHashMap) — exist
 *     as long as the match does;
 *   - cooldowns ({@code lastGift} map, keyed by sponsor) — NOT tied to a match.
 *
 * With MySQL points the check runs once BEFORE the debit and once AFTER it, on the
 * main thread — between the debit and the delivery every condition can have changed.
 * If the re-check fails after a successful debit, the points are credited back.
 */
public final class SponsorManager {

    private static final String FILE = "sponsors.yml";

    /**
     * "Do these two players play on the same team?" — registered from outside
     * via {@link #setTeamCheck}; may be unset.
     */
    private static volatile BiPredicate<UUID, UUID> teamCheck;

    private final HungerGamesPlugin plugin;

    /** id (lower case) -> package, in {@code sponsors.yml} order for the menu. */
    private final Map<String, SponsorPackage> packages = new LinkedHashMap<>();

    /** Weak keys: the entry dies with the Game, no cleanup hook needed. */
    private final Map<Game, Counters> counters = new WeakHashMap<>();

    /** Last gift (System.currentTimeMillis) per sponsor — across match changes. */
    private final Map<UUID, Long> lastGift = new HashMap<>();

    /** Sponsors whose points are currently being debited (MySQL roundtrip). */
    private final Set<UUID> charging = new HashSet<>();

    /**
     * Per-match tallies. They are only ever incremented, in deliver, and are read by
     * sponsorDenial, targetDenial and giftsLeft; a missing entry means no gift has been delivered
     * in that game yet.
     */
    private static final class Counters {
        int total;
        final Map<UUID, Integer> bySponsor = new HashMap<>();
        final Map<UUID, Integer> byTribute = new HashMap<>();
    }

    public SponsorManager(HungerGamesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The field is static, so one check is shared by every manager instance; passing null turns
     * the same-team rule off.
     */
    public static void setTeamCheck(BiPredicate<UUID, UUID> check) {
        teamCheck = check;
    }

    /**
     * Packages are loaded before the listener is registered, so no listener event can find an
     * empty package map because of start-up order.
     */
    public void enable() {
        File file = new File(plugin.getDataFolder(), FILE);
        if (!file.exists()) {
            plugin.saveResource(FILE, false);
        } else {
            ConfigUpdater.update(plugin, FILE);
        }
        reload();
        Bukkit.getPluginManager().registerEvents(new SponsorListener(plugin), plugin);
    }

    /**
     * Clearing charging means a charge callback that arrives later only removes an id that is
     * already gone, which does no harm.
     */
    public void disable() {
        counters.clear();
        lastGift.clear();
        charging.clear();
    }

    /**
     * Reload counted as one transaction: keep the old packages unless the new
     * config can actually be read.
     */
    public void reload() {
        // Restores the default file if it was deleted after enable, so a reload after that
        // deletion still loads the defaults.
        File file = new File(plugin.getDataFolder(), FILE);
        if (!file.exists()) {
            plugin.saveResource(FILE, false);
        }
        YamlConfiguration config = new YamlConfiguration();
        try {
            // On failure the method returns before packages is touched, so the previous set stays
            // in use.
            config.load(file);
        } catch (Exception e) {
            plugin.getLogger().severe("sponsors.yml could NOT be loaded (" + e.getMessage()
                    + "). " + (packages.isEmpty()
                    ? "No sponsor packages are available" : "The packages loaded before are kept")
                    + " until it is fixed (then /hg reload).");
            return;
        }
        // Build the NEW map first; entries that are not loadable are skipped on their
        // own and must not take down the good ones — then swap in one step.
        Map<String, SponsorPackage> loaded = new LinkedHashMap<>();
        // A file with no packages section yields an empty map, and the swap below then removes
        // every package.
        ConfigurationSection root = config.getConfigurationSection("packages");
        if (root != null) {
            for (String key : root.getKeys(false)) {
                try {
                    SponsorPackage sp = parse(key, root.getConfigurationSection(key));
                    // Ids are lower-cased, so keys such as Food and food collide; the later one
                    // wins but keeps the first one's menu position, because LinkedHashMap keeps
                    // insertion order when a key is put again.
                    if (sp != null) loaded.put(sp.id(), sp);
                } catch (RuntimeException e) {
                    plugin.getLogger().warning("sponsors.yml: the package '" + key
                            + "' could not be loaded and was skipped: " + e);
                }
            }
        }
        packages.clear();
        packages.putAll(loaded);
        plugin.getLogger().info("Sponsor packages loaded: " + packages.size());
    }

    /**
     * Returns null, and so skips the package, for a non-section entry, for enabled: false, or when
     * no item line parses; single bad item lines are dropped with a warning while the rest are
     * kept.
     */
    private SponsorPackage parse(String key, ConfigurationSection s) {
        String id = key.toLowerCase(Locale.ROOT);
        String where = "sponsors.yml '" + key + "'";
        if (s == null) {
            plugin.getLogger().warning(where + " is not a section, skipped.");
            return null;
        }
        if (!s.getBoolean("enabled", true)) {
            return null;
        }
        List<ItemStack> items = new ArrayList<>();
        for (String line : s.getStringList("items")) {
            ItemStack item = plugin.kits().parseItem(line);
            if (item != null) {
                items.add(item);
            } else {
                plugin.getLogger().warning(where + ": item line '" + line + "' skipped.");
            }
        }
        if (items.isEmpty()) {
            plugin.getLogger().warning(where + " has no valid items, skipped.");
            return null;
        }
        Material icon = Material.matchMaterial(s.getString("icon", ""));
        // unusable icon — fall back to the first item
        if (icon == null || !icon.isItem() || icon.isAir()) {
            icon = items.get(0).getType();
        }
        // A null permission is turned into an empty string and surrounding spaces are trimmed
        // before the value is stored.
        String permission = s.getString("permission", "");
        // A missing price defaults to 50 and a negative one is clamped to 0, which send treats as
        // free; a missing name falls back to the lower-cased id.
        return new SponsorPackage(id, s.getString("name", id), s.getString("description", ""),
                icon, Math.max(0, s.getInt("price", 50)),
                List.copyOf(items), permission == null ? "" : permission.trim());
    }

    // --- configuration ----------------------------------------------------

    public boolean featureEnabled() {
        return plugin.getConfig().getBoolean("sponsor.enabled", true);
    }

    public List<SponsorPackage> packages() {
        // Returns a copy, so callers can neither change the live map nor see a later reload
        // through the returned list.
        return new ArrayList<>(packages.values());
    }

    public SponsorPackage get(String id) {
        // Lower-cases the id the same way parse does, so lookups ignore case.
        return id == null ? null : packages.get(id.toLowerCase(Locale.ROOT));
    }

    /** Alive players of the match — the only legitimate gift targets. */
    public List<Player> tributes(Game game) {
        List<Player> out = new ArrayList<>();
        if (game == null) return out;
        for (Player player : game.players()) {
            if (game.isAlive(player.getUniqueId())) out.add(player);
        }
        return out;
    }

    /** Gifts the sponsor may still send this match (-1 = unlimited). Pure read. */
    public int giftsLeft(Player sponsor, Game game) {
        // With the default 2 and one gift already sent, the result is 1; a limit of 0 (or a
        // negative one, which config clamps to 0) or a null game gives -1.
        int perSponsor = config("max-per-sponsor", 2);
        if (perSponsor <= 0 || game == null) return -1;
        Counters c = counters.get(game);
        return Math.max(0, perSponsor - (c == null ? 0 : c.bySponsor.getOrDefault(sponsor.getUniqueId(), 0)));
    }

    // --- check ------------------------------------------------------------

    /**
     * The sponsor-side part of the check — everything except the target.
     * Fills {@code vars} with whatever the message needs.
     * Main thread only.
     */
    public String sponsorDenial(Player sponsor, Game game, Map<String, Object> vars) {
        if (!featureEnabled()) {
            return "disabled";
        }
        // The sponsor must be a spectator of this very game and not alive in it; a null game is
        // rejected here, which lets every later step use game safely.
        if (game == null || !game.isSpectator(sponsor.getUniqueId()) || game.isAlive(sponsor.getUniqueId())) {
            return "not-spectator";
        }
        // Checked before the phase: a test game never allows sponsoring.
        if (game.testMode()) {
            return "test-mode";
        }
        GamePhase phase = game.phase();
        if (!phase.isCombat()) {
            return "not-now";
        }
        // With min-game-seconds 60 and 45 elapsed, the seconds placeholder becomes 15; this rule
        // only applies in the LIVE phase.
        if (phase == GamePhase.LIVE && game.elapsed() < config("min-game-seconds", 60)) {
            vars.put("seconds", config("min-game-seconds", 60) - game.elapsed());
            return "too-early";
        }
        // Deathmatch phases only when the config allows it.
        if ((phase == GamePhase.PRE_DEATHMATCH || phase == GamePhase.DEATHMATCH)
                && !plugin.getConfig().getBoolean("sponsor.allow-in-deathmatch", false)) {
            return "deathmatch";
        }
        // A null entry means nothing has been delivered in this game yet, so every count-based
        // limit passes.
        Counters c = counters.get(game);
        int perGame = config("max-per-game", 10);
        if (perGame > 0 && c != null && c.total >= perGame) {
            vars.put("max", perGame);
            return "game-limit";
        }
        int perSponsor = config("max-per-sponsor", 2);
        if (perSponsor > 0 && c != null && c.bySponsor.getOrDefault(sponsor.getUniqueId(), 0) >= perSponsor) {
            vars.put("max", perSponsor);
            return "sponsor-limit";
        }
        Long last = lastGift.get(sponsor.getUniqueId());
        // A cooldown of 0 makes the comparison below always false, which switches the cooldown
        // off.
        long cooldownMs = config("cooldown-seconds", 30) * 1000L;
        if (last != null && System.currentTimeMillis() - last < cooldownMs) {
            // Round UP: truncating would tell the player "wait 0 seconds" while the cooldown still holds.
            vars.put("seconds", (cooldownMs - (System.currentTimeMillis() - last) + 999) / 1000);
            return "cooldown";
        }
        return null;
    }

    /**
     * The target-side part of the check on its own. Fills {@code vars} with
     * whatever the message needs. Main thread only.
     */
    public String targetDenial(Player sponsor, Game game, Player target, Map<String, Object> vars) {
        // game is dereferenced without a null check; validate only gets here after sponsorDenial
        // has already rejected a null game.
        if (target == null || !target.isOnline() || !game.isAlive(target.getUniqueId())) {
            return "not-tribute";
        }
        if (target.equals(sponsor)) {
            return "self";
        }
        // The volatile field is read once into a local, so the null test and the call use the same
        // predicate even if setTeamCheck runs in between.
        BiPredicate<UUID, UUID> check = teamCheck;
        if (check != null && plugin.getConfig().getBoolean("sponsor.block-same-team", true)) {
            try {
                // A check that throws is logged and treated as not the same team, so the send goes
                // on.
                if (check.test(sponsor.getUniqueId(), target.getUniqueId())) return "same-team";
            } catch (RuntimeException e) {
                plugin.getLogger().warning("Sponsor team check failed: " + e);
            }
        }
        if (plugin.getConfig().getBoolean("sponsor.block-same-ip", true)) {
            String ip = ip(sponsor);
            // ip returns null for unknown or private addresses, so two players on the same local
            // network are never blocked by this rule.
            if (ip != null && ip.equals(ip(target))) return "same-ip";
        }
        Counters c = counters.get(game);
        int perTribute = config("max-per-tribute", 3);
        if (perTribute > 0 && c != null && c.byTribute.getOrDefault(target.getUniqueId(), 0) >= perTribute) {
            vars.put("max", perTribute);
            return "tribute-limit";
        }
        return null;
    }

    /**
     * Sending a package:
     *   validate → charge points → validate again → deliver.
     * With points not on MySQL the points are spent directly and the second
     * check is skipped.
     */
    public boolean send(Player sponsor, Player target, SponsorPackage sp) {
        // The game is found from the sponsor alone; the target's game is covered by the isAlive
        // test in targetDenial.
        Game game = plugin.games().gameOf(sponsor.getUniqueId());
        Map<String, Object> vars = new LinkedHashMap<>();
        // The spending lock gets an answer of its own.
        String denial = charging.contains(sponsor.getUniqueId())
                ? "pending" : validate(sponsor, game, target, sp, vars);
        if (denial != null) {
            deny(sponsor, denial, vars, target == null ? "" : target.getName());
            return false;
        }
        int price = sp.price();
        // Free packages skip the stats lookup entirely and are delivered at once.
        if (price <= 0) {
            deliver(sponsor, target, sp, game, price);
            return true;
        }
        // Without cached stats the points cannot be checked, so the send is refused as loading
        // rather than charged.
        PlayerStats stats = plugin.stats().cached(sponsor.getUniqueId());
        if (stats == null) {
            deny(sponsor, "loading", vars, target.getName());
            return false;
        }
        if (!plugin.stats().isMySql()) {
            // Spent synchronously, so there is no window to re-check.
            if (!plugin.stats().spendPoints(sponsor.getUniqueId(), price)) {
                vars.put("price", price);
                vars.put("points", stats.getPoints());
                deny(sponsor, "no-points", vars, target.getName());
                return false;
            }
            deliver(sponsor, target, sp, game, price);
            return true;
        }
        // Lock against double spending: two clicks within the roundtrip would
        // otherwise both be charged.
        UUID sponsorId = sponsor.getUniqueId();
        UUID targetId = target.getUniqueId();
        String targetName = target.getName();
        charging.add(sponsorId);
        plugin.stats().chargePoints(sponsorId, price, result -> {
            // The lock is released before afterCharge, whatever the result, so a failed charge
            // never leaves the sponsor stuck on pending.
            charging.remove(sponsorId);
            afterCharge(result, sponsorId, targetId, targetName, sp, game, price);
        });
        // true here means the request was accepted and the charge started, not that anything was
        // delivered.
        return true;
    }

    /** Combined check — sponsor-side rules first. */
    private String validate(Player sponsor, Game game, Player target, SponsorPackage sp,
                            Map<String, Object> vars) {
        String denial = sponsorDenial(sponsor, game, vars);
        if (denial == null) denial = targetDenial(sponsor, game, target, vars);
        // Checking get(sp.id()) catches a package removed by a reload during the charge; because
        // only the id is compared, the sp instance passed in is still the one delivered.
        if (denial == null && (sp == null || get(sp.id()) == null)) denial = "unknown-package";
        if (denial == null && !sp.allowed(sponsor)) denial = "no-permission";
        return denial;
    }

    /** Callback of the debit (MySQL) — re-checks and delivers, or credits back. */
    private void afterCharge(StatsStore.Result result, UUID sponsorId, UUID targetId,
                             String targetName, SponsorPackage sp, Game game, int price) {
        Player sponsor = Bukkit.getPlayer(sponsorId);
        Map<String, Object> vars = new LinkedHashMap<>();
        if (result != StatsStore.Result.SUCCESS) {
            // Covers the case where the charge failed and the sponsor has gone offline: no message
            // can be sent, and no points were taken.
            if (sponsor == null) return;   // never charged -> nothing to give back
            if (result == StatsStore.Result.NO_POINTS) {
                PlayerStats stats = plugin.stats().cached(sponsorId);
                vars.put("price", price);
                vars.put("points", stats == null ? 0 : stats.getPoints());
                deny(sponsor, "no-points", vars, targetName);
            } else {
                deny(sponsor, result == StatsStore.Result.NOT_LOADED ? "loading" : "database-down",
                        vars, targetName);
            }
            return;
        }
        // Points charged — states may have changed in the meantime.
        Player target = Bukkit.getPlayer(targetId);
        String denial;
        // A sponsor who went offline, or who is now in a different game, fails before validate is
        // called, since validate needs a live Player.
        if (sponsor == null || plugin.games().gameOf(sponsorId) != game) {
            denial = "not-spectator";
        } else {
            // A target who logged off is null here, and targetDenial turns that into not-tribute,
            // which leads to a refund.
            denial = validate(sponsor, game, target, sp, vars);
        }
        if (denial != null) {
            // The refund runs even when the sponsor is offline; only the messages need the player
            // object.
            plugin.stats().refundPoints(sponsorId, price);
            if (sponsor != null) {
                deny(sponsor, denial, vars, targetName);
                plugin.msg().send(sponsor, "sponsor.message.refunded", "price", price, "player", targetName);
            }
            return;
        }
        deliver(sponsor, target, sp, game, price);
    }

    /** Count the gift and put it on the tribute before any message is sent. */
    private void deliver(Player sponsor, Player target, SponsorPackage sp, Game game, int price) {
        // The counters and the cooldown are updated before the items and messages, so a later
        // check always sees this gift.
        Counters c = counters.computeIfAbsent(game, k -> new Counters());
        c.total++;
        c.bySponsor.merge(sponsor.getUniqueId(), 1, Integer::sum);
        c.byTribute.merge(target.getUniqueId(), 1, Integer::sum);
        lastGift.put(sponsor.getUniqueId(), System.currentTimeMillis());
        // bound the map: drop entries older than an hour (or the cooldown, if longer)
        if (lastGift.size() > 500) {
            // Pruning only starts above 500 entries; with cooldown 30 s the horizon is one hour
            // back, while with cooldown 7,200 s it is 7,200,000 ms back, so an active cooldown is
            // never pruned.
            long horizon = System.currentTimeMillis() - Math.max(3_600_000L, config("cooldown-seconds", 30) * 1000L);
            lastGift.values().removeIf(t -> t < horizon);
        }
        // prefer the inventory, overflow drops near the target
        Location at = target.getLocation();
        for (ItemStack stack : sp.copies()) {
            // addItem returns the stacks that did not fit, and each of them is dropped at the
            // target's location.
            for (ItemStack rest : target.getInventory().addItem(stack).values()) {
                target.getWorld().dropItemNaturally(at, rest);
            }
        }
        try {
            target.getWorld().spawnParticle(Particle.HAPPY_VILLAGER,
                    at.clone().add(0, 1, 0), 20, 0.5, 0.8, 0.5, 0);
        } catch (RuntimeException | LinkageError ignored) {
            // A missing particle type must not skip the message
        }
        // Name/value pairs shared by every message and title below.
        Object[] vars = {"sponsor", sponsor.getName(), "player", target.getName(),
                "package", sp.name(), "price", price};
        plugin.msg().send(target, "sponsor.message.received", vars);
        plugin.msg().showTitle(target, "sponsor.title.received", "sponsor.title.received-sub",
                5, 40, 10, vars);
        plugin.msg().playSound(target, "sponsor-received", "entity.player.levelup 1 1.6");
        plugin.msg().send(sponsor, "sponsor.message.sent", vars);
        plugin.msg().playSound(sponsor, "sponsor-sent", "entity.experience_orb.pickup 1 1");
        // Everyone else in the match, living or spectating, gets the broadcast; the sponsor and
        // the target already got their own messages.
        for (Player p : game.players()) {
            if (!p.equals(sponsor) && !p.equals(target)) {
                plugin.msg().send(p, "sponsor.message.broadcast", vars);
            }
        }
    }

    /**
     * Example: vars {max=2} with target name Steve produces the arguments max, 2, player, Steve
     * for the key sponsor.deny.sponsor-limit.
     */
    private void deny(Player sponsor, String key, Map<String, Object> vars, String targetName) {
        // Flatten the placeholders into name/value pairs, plus the target name.
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> e : vars.entrySet()) {
            args.add(e.getKey());
            args.add(e.getValue());
        }
        args.add("player");
        args.add(targetName == null ? "" : targetName);
        plugin.msg().send(sponsor, "sponsor.deny." + key, args.toArray());
        plugin.msg().playSound(sponsor, "sponsor-deny", "entity.villager.no 1 1");
    }

    /** Drop the cooldown record once it has expired. */
    void forget(UUID uuid) {
        Long last = lastGift.get(uuid);
        if (last != null && System.currentTimeMillis() - last >= config("cooldown-seconds", 30) * 1_000L) {
            lastGift.remove(uuid);
        }
    }

    /**
     * Negative config values are clamped to 0, and every limit and cooldown reads 0 as off, so
     * max-per-game -5 behaves like no limit.
     */
    private int config(String key, int def) {
        return Math.max(0, plugin.getConfig().getInt("sponsor." + key, def));
    }

    /** The player's public address, or null when unknown or not public. */
    private static String ip(Player player) {
        try {
            InetSocketAddress address = player.getAddress();
            InetAddress ip = address == null ? null : address.getAddress();
            // Loopback, wildcard, site-local and link-local addresses are never treated as shared.
            if (ip == null || ip.isLoopbackAddress() || ip.isAnyLocalAddress()
                    || ip.isSiteLocalAddress() || ip.isLinkLocalAddress()) {
                return null;
            }
            return ip.getHostAddress();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
