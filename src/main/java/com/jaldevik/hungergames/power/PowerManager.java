/*
 * Turns registered power IDs into tagged items and runs the matching effect when a player
 * right-clicks one during a combat phase. create stores the power ID and a clamped strength in the
 * item's persistent data, and onUse reads them back. onUse then checks the game state, enablement,
 * PvP and the cooldown before activate dispatches on the ID. activate returns whether the power
 * took effect, so only a successful use starts the cooldown, consumes an item and is broadcast.
 * Scaled multiplies every configured number by the strength. Three maps hold runtime state
 * (double-jump deadlines, last-use times, temporary cobwebs); start must run for double jumps to
 * expire, and stop undoes everything.
 */
package com.jaldevik.hungergames.power;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.game.GamePhase;
import com.jaldevik.hungergames.game.SpigotCompat;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.util.Compat;
import com.jaldevik.hungergames.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Manages special survival powers delivered as items during gameplay. Players right-click the
 * item to activate; powers scale with the item's strength and are denied outside combat phases
 * or, for offensive powers, while PvP is not allowed.
 */
public final class PowerManager implements Listener {

    // ----- DEFINITIONS -----------------------------------------------------------------------

    private record Def(String id, Material material, boolean offensive) {}

    /**
     * Keys are lowercase IDs. Insertion order is kept, so ids() lists powers in the order the
     * static block registers them.
     */
    private static final Map<String, Def> DEFS = new LinkedHashMap<>();

    /**
     * Registering an existing ID again replaces its earlier definition.
     */
    private static void add(String id, Material material, boolean offensive) {
        DEFS.put(id, new Def(id, material, offensive));
    }

    static {
        // The third argument marks a power as offensive, which makes onUse refuse it while the
        // game disallows PvP.
        add("lightning_storm", Material.BLAZE_ROD, true);
        add("speed_escape", Material.FEATHER, false);
        add("shadow_cloak", Material.INK_SAC, false);
        add("divine_shield", Material.GOLDEN_CARROT, false);
        add("smoke_bomb", Material.GUNPOWDER, true);
        add("web_trap", Material.COBWEB, true);
        add("capitol_aid", Material.GLISTERING_MELON_SLICE, false);
        add("swap", Material.ENDER_EYE, true);
        add("tracker_pulse", Material.GLOW_INK_SAC, true);
        add("decoy", Material.ARMOR_STAND, false);
    }

    /** Ticks between successive lightning strikes of the burst. */
    private static final long STRIKE_INTERVAL = 6L;

    public static final String PULSE_GLOW_META = "hg_pulse_glow_until";

    private final HungerGamesPlugin plugin;
    private final NamespacedKey key;
    private final NamespacedKey strengthKey;
    /**
     * Epoch-millisecond deadline per player. An entry means a double jump is currently granted; it
     * is removed by the expiry task, by onToggleFlight after the deadline, by resetPlayer and by
     * stop.
     */
    private final Map<UUID, Long> doubleJumpUntil = new HashMap<>();
    /**
     * One timestamp per player shared by every power, so using any power starts the cooldown for
     * all of them. The cooldown length comes from the power being attempted next.
     */
    private final Map<UUID, Long> lastUse = new HashMap<>();
    /**
     * Each block currently turned into a trap cobweb, with the mark holding what it replaced. The
     * scheduled restore compares mark identity to tell whether a newer trap has taken the block
     * over.
     */
    private final Map<Block, WebMark> activeWebs = new HashMap<>();

    /**
     * Null until canHoldWeb first reaches the tag checks, then cached for the manager's lifetime.
     */
    private List<Tag<Material>> webTags;

    /**
     * The repeating expiry task, or null before start and after stop.
     */
    private BukkitTask task;

    private final ExtraPowers extraPowers;

    /** Records an original block state before a power temporarily changes it. */
    private static final class WebMark {
        /**
         * For overlapping traps this stays the block data from before the first web, so a restore
         * never puts back a cobweb.
         */
        final BlockData original;
        WebMark(BlockData original) { this.original = original; }
    }

    /** Block tags whose members can be replaced by a cobweb. */
    private static final List<String> WEB_REPLACEABLE_TAGS = List.of(
        "replaceable", "replaceable_by_trees", "flowers", "small_flowers", "tall_flowers", "saplings");

    public PowerManager(HungerGamesPlugin plugin) {
        this.plugin = plugin;
        // Both keys are namespaced by this plugin, so only items this class created are recognised
        // as powers.
        this.key = new NamespacedKey(plugin, "hg_power");
        this.strengthKey = new NamespacedKey(plugin, "hg_power_strength");
        this.extraPowers = new ExtraPowers(plugin);
    }

    /** MAIN THREAD. Starts the double-jump expiry task. */
    public void start() {
        // Cancelling any earlier timer means calling start twice never leaves two expiry tasks
        // running.
        if (task != null) task.cancel();
        // Runs every 10 ticks, after an initial 10-tick delay.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::expireDoubleJumps, 10L, 10L);
    }

    /** MAIN THREAD. Clears state for a single player. */
    public void resetPlayer(Player player) {
        if (player == null) return;
        UUID id = player.getUniqueId();
        if (doubleJumpUntil.remove(id) != null) endDoubleJump(player);
        lastUse.remove(id);
        // Extra powers keep their own per-player state, so it must be cleared here as well.
        extraPowers.resetPlayer(player);
    }

    /** MAIN THREAD. Stops the task, restores flight and cobwebs, clears all state. */
    public void stop() {
        if (task != null) task.cancel();
        task = null;
        // getPlayer returns null for offline players, and endDoubleJump ignores null, so only
        // online players have flight revoked.
        for (UUID id : new ArrayList<>(doubleJumpUntil.keySet())) endDoubleJump(Bukkit.getPlayer(id));
        doubleJumpUntil.clear();
        lastUse.clear();
        // Restores every outstanding web at once. Once activeWebs is cleared, any still-scheduled
        // restore task finds no matching mark and leaves the block alone.
        for (Map.Entry<Block, WebMark> entry : new ArrayList<>(activeWebs.entrySet())) {
            restoreWeb(entry.getKey(), entry.getValue().original);
        }
        activeWebs.clear();
        extraPowers.stop();
    }

    // ----- ITEMS -----------------------------------------------------------------------------

    /** All registered power IDs. */
    public List<String> ids() {
        // Returns a copy, so callers cannot change the registry.
        return new ArrayList<>(DEFS.keySet());
    }

    /**
     * A missing section is created in the loaded config, so callers always get a section and their
     * reads fall back to the given defaults.
     */
    private ConfigurationSection config(String id) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("powers." + id);
        return section != null ? section : plugin.getConfig().createSection("powers." + id);
    }

    private boolean enabled(String id) {
        // The global switch and the per-power switch both default to true, and both must be true.
        return plugin.getConfig().getBoolean("powers.enabled", true)
            && config(id).getBoolean("enabled", true);
    }

    /** Builds a power item at full strength, or {@code null} if unknown/disabled. */
    public ItemStack create(String id) {
        return create(id, 1.0);
    }

    /** Builds a power item at the given strength (0.1..1.0) scaling its effect. */
    public ItemStack create(String id, double strength) {
        // Lookup ignores case. A null, unknown or disabled ID yields null.
        Def def = id == null ? null : DEFS.get(id.toLowerCase(Locale.ROOT));
        if (def == null || !enabled(def.id())) return null;
        // For example, 1.5 becomes 1.0 and 0 becomes 0.1.
        double str = clamp(strength);

        ItemStack item = new ItemStack(def.material());
        ItemMeta meta = item.getItemMeta();
        Platform.get().displayName(meta, noItalic(Msg.color(displayName(def.id(), str))));
        List<Component> lore = new ArrayList<>();
        // Lore placeholders are computed at the item's stored strength, so the lore shows the
        // scaled numbers.
        for (String line : plugin.msg().list("power." + def.id() + ".lore",
                placeholders(def.id(), str))) {
            lore.add(noItalic(Msg.color(line)));
        }
        for (String line : plugin.msg().list("power.use-hint")) {
            lore.add(noItalic(Msg.color(line)));
        }
        Platform.get().lore(meta, lore);
        // Only these two persistent values are read back on use; the display name and lore are
        // never consulted.
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, def.id());
        meta.getPersistentDataContainer().set(strengthKey, PersistentDataType.DOUBLE, str);
        // Wrapped so that a server API lacking this call leaves the item without glint instead of
        // failing item creation.
        try { meta.setEnchantmentGlintOverride(true); } catch (Throwable ignored) { }
        item.setItemMeta(meta);
        return item;
    }

    /** Reads the power ID from an item, or {@code null} if it is not a power item. */
    public String powerOf(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    /** Reads the embedded strength; items without a stored strength count as full (1.0). */
    private double strengthOf(ItemStack item) {
        // Callers reach this only after powerOf found an ID, which requires item meta to be
        // present.
        Double stored = item.getItemMeta().getPersistentDataContainer()
            .get(strengthKey, PersistentDataType.DOUBLE);
        // A stored value is clamped again, so an edited item cannot exceed the 0.1 to 1.0 range.
        return stored == null ? 1.0 : clamp(stored);
    }

    private static double clamp(double strength) {
        // Keeps strength within 0.1 to 1.0: 0.05 gives 0.1, 0.7 stays 0.7, 2.0 gives 1.0.
        return Math.max(0.1, Math.min(1.0, strength));
    }

    private String displayName(String id, double strength) {
        String base = plugin.msg().raw("power." + id + ".name");
        // The 0.999 threshold keeps full-strength items free of a suffix. At 0.5 the suffix
        // receives percent 50, and at 0.25 it receives 25.
        if (strength < 0.999) base += plugin.msg().raw("power.kit-suffix",
            "percent", Math.round(strength * 100));
        return base;
    }

    /** Marks a component as non-italic unless italic is already set explicitly. */
    private static Component noItalic(Component component) {
        return component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    /** Placeholders for a power's effect lore, computed at the given strength. */
    private Object[] placeholders(String id, double strength) {
        // Uses the same config keys and defaults as activate, but applied to the item's stored
        // strength rather than the game-adjusted strength.
        Scaled c = new Scaled(config(id), strength);
        return switch (id) {
            // Hearts are half the damage: damage 8 at strength 0.5 gives "4" damage and "2"
            // hearts.
            case "lightning_storm" -> new Object[]{
                "damage", fmt(c.getDouble("damage", 8)),
                "hearts", fmt(c.getDouble("damage", 8) / 2.0),
                "strikes", c.getInt("strikes", 5),
                "range", c.range("max-range", 80),
                "seconds", c.getInt("slow-seconds", 5),
                "level", roman(c.level("slow-level", 1))};
            case "speed_escape" -> new Object[]{
                "seconds", c.getInt("seconds", 8),
                "level", roman(c.level("speed-level", 3))};
            case "shadow_cloak" -> new Object[]{"seconds", c.getInt("seconds", 10)};
            case "divine_shield" -> new Object[]{
                "seconds", c.getInt("seconds", 5),
                "level", roman(c.level("resistance-level", 4)),
                "absorption", c.level("absorption-level", 2) * 2,
                "absorption_seconds", c.getInt("absorption-seconds", 20)};
            case "smoke_bomb" -> new Object[]{
                "radius", fmt(c.getDouble("radius", 7)),
                "seconds", c.getInt("seconds", 6)};
            case "web_trap" -> new Object[]{
                "range", c.range("range", 25),
                "seconds", c.getInt("seconds", 8)};
            case "capitol_aid" -> new Object[]{
                "heal", fmt(c.getDouble("heal", 8) / 2.0),
                "seconds", c.getInt("regeneration-seconds", 6)};
            case "swap" -> new Object[]{"range", c.range("max-range", 25)};
            case "tracker_pulse" -> new Object[]{
                "radius", c.range("radius", 30), "seconds", c.getInt("seconds", 6)};
            case "decoy" -> new Object[]{
                "seconds", c.getInt("seconds", 8),
                "invisible", c.getInt("invisibility-seconds", 6)};
            // An unregistered ID supplies no placeholders.
            default -> new Object[0];
        };
    }

    // ----- ACTIVATION ------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onUse(PlayerInteractEvent event) {
        Action action = event.getAction();
        // Left-clicks and physical actions never trigger a power.
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;
        ItemStack item = event.getItem();
        String id = powerOf(item);
        if (id == null) return;

        Player player = event.getPlayer();

        // Do not steal normal use from interactive blocks: doors, containers, switches, and tables.
        if (action == Action.RIGHT_CLICK_BLOCK && !player.isSneaking()
                && isUsableBlock(event.getClickedBlock())) {
            // Only the item use is denied; the block interaction itself still goes ahead.
            event.setUseItemInHand(Event.Result.DENY);
            return;
        }
        // Cancellation comes before the hand check so the off-hand event is blocked too. A power
        // held only in the off hand is therefore never activated.
        event.setCancelled(true); // never place/use the item
        if (event.getHand() != EquipmentSlot.HAND) return; // fire once per interaction

        Def def = DEFS.get(id);
        // An item whose stored ID is no longer registered is silently ignored.
        if (def == null) return;

        // The order of checks decides which denial message the player sees.
        Game game = plugin.games().gameOf(player.getUniqueId());
        if (game == null || !game.isAlive(player.getUniqueId())
                || game.isSpectator(player.getUniqueId())
                || !game.phase().isCombat()
                || player.getGameMode() == GameMode.SPECTATOR) {
            deny(player, "power.not-now");
            return;
        }
        if (!enabled(id)) {
            deny(player, "power.disabled");
            return;
        }
        if (def.offensive() && !game.pvpAllowed()) {
            deny(player, "power.grace");
            return;
        }
        long waitMs = cooldownLeft(player.getUniqueId(), id, game.rules().powerCooldownMultiplier());
        if (waitMs > 0) {
            // Rounds up to whole seconds: 1500 ms shows 2, and 1 ms shows 1.
            deny(player, "power.cooldown", "seconds", (waitMs + 999) / 1000);
            return;
        }

        double strength = strengthOf(item);
        // The game's rules map the item's strength to the effective power strength.
        boolean used = activate(id, player, game, game.rules().powerStrength(strength));
        // A failed activation has already sent its own denial. It costs no cooldown and no item.
        if (!used) return;

        lastUse.put(player.getUniqueId(), System.currentTimeMillis());
        // Reduces the stack in the player's hand by one.
        item.setAmount(item.getAmount() - 1);

        // The broadcast name uses the item's own strength, not the rule-adjusted strength.
        String name = displayName(id, strength);
        for (Player p : game.players()) {
            if (!p.equals(player)) {
                plugin.msg().send(p, "power.broadcast",
                    "player", player.getName(), "power", name);
            }
        }
    }

    /** Blocks whose interactive behavior should remain available when clicked with a power. */
    private static boolean isUsableBlock(Block block) {
        if (block == null) return false;
        Material type = block.getType();
        if (type == Material.ENDER_CHEST || type == Material.LEVER
                || type == Material.CRAFTING_TABLE) {
            return true;
        }
        if (Tag.DOORS.isTagged(type) || Tag.TRAPDOORS.isTagged(type)
                || Tag.FENCE_GATES.isTagged(type) || Tag.BUTTONS.isTagged(type)) {
            // Iron doors and iron trapdoors do not open on right-click, so a power still fires on
            // them.
            return type != Material.IRON_DOOR && type != Material.IRON_TRAPDOOR;
        }
        try {
            // Containers expose inventory-holding states. A failure while reading the state counts
            // as not interactive.
            return block.getState() instanceof InventoryHolder;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void deny(Player player, String msgPath, Object... placeholders) {
        plugin.msg().send(player, msgPath, placeholders);
        plugin.msg().playSound(player, "power-denied", "block.note_block.bass 0.6 0.6");
    }

    /**
     * Returns the remaining milliseconds, or 0 when the player has no recorded use.
     */
    private long cooldownLeft(UUID player, String id, double cooldownMultiplier) {
        Long last = lastUse.get(player);
        if (last == null) return 0;
        ConfigurationSection section = config(id);
        // A per-power cooldown-seconds replaces the global default of 2 seconds.
        double seconds = section.contains("cooldown-seconds")
            ? section.getDouble("cooldown-seconds", 0)
            : plugin.getConfig().getDouble("powers.cooldown-seconds", 2);
        // The cooldown multiplier comes from the game's rules.
        seconds *= Math.max(0.0, cooldownMultiplier);
        // A multiplier of zero or less, or a non-positive configured cooldown, disables the
        // cooldown. Example: 2 s times 1.5 is 3 s, so a use 1000 ms ago leaves 2000 ms.
        if (seconds <= 0) return 0;
        long until = last + (long) (seconds * 1000.0);
        return Math.max(0, until - System.currentTimeMillis());
    }

    private boolean activate(String id, Player player, Game game, double str) {
        ConfigurationSection section = config(id);
        Scaled s = new Scaled(section, str);
        switch (id) {
            case "lightning_storm":
                return lightningStorm(player, game, section, s);

            case "speed_escape":
                int seconds = s.getInt("seconds", 8);
                Effects.apply(player, "speed", seconds, s.level("speed-level", 3), true);
                // Double jump is granted only in survival or adventure mode, where flight is not
                // already normal.
                boolean doubleJump = section.getBoolean("double-jump", true) && canFly(player);
                if (doubleJump) {
                    // The deadline matches the speed duration.
                    doubleJumpUntil.put(player.getUniqueId(), System.currentTimeMillis() + seconds * 1000L);
                    // Allowing flight makes the jump key fire PlayerToggleFlightEvent, which
                    // onToggleFlight turns into a boost.
                    player.setAllowFlight(true);
                }
                plugin.msg().send(player, doubleJump ? "power.speed_escape.used-double-jump"
                        : "power.speed_escape.used", "seconds", seconds);
                plugin.msg().playSound(player, "power-speed", "entity.bat.takeoff 1 1.2");
                return true;

            case "shadow_cloak":
                int cloakSeconds = s.getInt("seconds", 10);
                // The invisibility level is fixed at 1 and does not scale with strength.
                Effects.apply(player, "invisibility", cloakSeconds, 1, false);
                plugin.msg().send(player, "power.shadow_cloak.used", "seconds", cloakSeconds);
                plugin.msg().playSound(player, "power-cloak", "entity.illusioner.mirror_move 1 1");
                return true;

            case "divine_shield":
                int shieldSeconds = s.getInt("seconds", 5);
                int absLevel = s.level("absorption-level", 2);
                Effects.apply(player, "resistance", shieldSeconds, s.level("resistance-level", 4), true);
                Effects.apply(player, "absorption", s.getInt("absorption-seconds", 20), absLevel, true);
                plugin.msg().send(player, "power.divine_shield.used",
                    "seconds", shieldSeconds, "absorption", absLevel * 2);
                plugin.msg().playSound(player, "power-shield", "item.totem.use 0.6 1.4");
                return true;

            case "smoke_bomb":
                double radius = s.getDouble("radius", 7);
                int smokeSeconds = s.getInt("seconds", 6);
                int slowness = s.level("slowness-level", 2);
                int affected = 0;
                // Collects the caster and every affected player so that they all hear the sound.
                List<Player> noticed = new ArrayList<>(List.of(player));
                for (LivingEntity enemy : game.enemiesOf(player)) {
                    // Entities in another world are skipped, because measuring distance across
                    // worlds is not possible.
                    if (enemy.getWorld() != player.getWorld()) continue;
                    // Compares squared distances, so a radius of 7 means a squared limit of 49.
                    if (enemy.getLocation().distanceSquared(player.getLocation()) > radius * radius) continue;
                    Effects.apply(enemy, "blindness", smokeSeconds, 1, true);
                    Effects.apply(enemy, "slowness", smokeSeconds, slowness, true);
                    affected++;
                    if (enemy instanceof Player p) {
                        plugin.msg().send(p, "power.smoke_bomb.target",
                            "player", player.getName(), "seconds", smokeSeconds);
                        noticed.add(p);
                    }
                }
                if (affected == 0) {
                    deny(player, "power.smoke_bomb.no-target", "radius", fmt(radius));
                    // No enemy was in range.
                    return false; // no cooldown, no consumption
                }
                plugin.msg().send(player, "power.smoke_bomb.used",
                    "count", affected, "seconds", smokeSeconds);
                plugin.msg().playSound(noticed, "power-smoke", "entity.generic.extinguish_fire 1 0.6");
                return true;

            case "web_trap":
                int webRange = s.range("range", 25);
                LivingEntity webTarget = game.nearestEnemy(player, webRange);
                if (webTarget == null) {
                    deny(player, "power.no-target", "range", webRange);
                    return false;
                }
                int webSeconds = s.getInt("seconds", 8);
                // trapInWebs returns how many blocks it turned into cobwebs; 0 means nothing fit
                // around the target.
                boolean trapped = trapInWebs(webTarget, webSeconds) != 0;
                if (!trapped) {
                    deny(player, "power.web_trap.no-space", "target", name(webTarget));
                    return false;
                }
                plugin.msg().send(player, "power.web_trap.used",
                    "target", name(webTarget), "seconds", webSeconds);
                if (webTarget instanceof Player webPlayer) {
                    plugin.msg().send(webPlayer, "power.web_trap.target",
                        "player", player.getName(), "seconds", webSeconds);
                    plugin.msg().playSound(webPlayer, "power-web", "entity.spider.ambient 1 0.8");
                }
                plugin.msg().playSound(player, "power-web", "entity.spider.ambient 1 0.8");
                return true;

            case "capitol_aid":
                double heal = s.getDouble("heal", 8);
                int regenSeconds = s.getInt("regeneration-seconds", 6);
                // Health within 0.01 of the maximum counts as full, so the item is not wasted.
                if (player.getHealth() >= Compat.maxHealth(player) - 0.01) {
                    deny(player, "power.capitol_aid.full-health");
                    return false;
                }
                // The heal is capped at maximum health: 15 of 20 health plus 8 gives 20.
                player.setHealth(Math.min(Compat.maxHealth(player),
                    player.getHealth() + heal));
                Effects.apply(player, "regeneration", regenSeconds, s.level("regeneration-level", 2), true);
                plugin.msg().send(player, "power.capitol_aid.used",
                    "heal", fmt(heal / 2.0), "seconds", regenSeconds);
                plugin.msg().playSound(player, "power-aid", "entity.player.levelup 0.7 1.6");
                return true;

            case "swap":
                return swap(player, game, section, s);

            case "tracker_pulse":
                return extraPowers.trackerPulse(player, game, s.range("radius", 30),
                    s.getInt("seconds", 6));

            case "decoy":
                return extraPowers.decoy(player, game, section, s.getInt("seconds", 8),
                    s.getInt("invisibility-seconds", 6));

            default:
                return false;
        }
    }

    private boolean lightningStorm(Player player, Game game, ConfigurationSection section, Scaled s) {
        int range = s.range("max-range", 80);
        // Prefers the game's most-wanted enemy, but only if it is in the same world and within
        // range; otherwise it takes the nearest enemy within range.
        LivingEntity target = game.mostWanted(player);
        if (target == null || target.getWorld() != player.getWorld()
                || target.getLocation().distanceSquared(player.getLocation())
                > (double) range * range) {
            target = game.nearestEnemy(player, range);
        }
        if (target == null) {
            deny(player, "power.no-target", "range", range);
            return false; // no cooldown, no consumption
        }

        int strikes = s.getInt("strikes", 5);
        // Total damage is split evenly across the strikes: 8 over 5 strikes is 1.6 each. getInt
        // never returns less than 1, so this never divides by zero.
        double damagePerStrike = Math.max(0, s.getDouble("damage", 8)) / strikes;
        boolean canKill = section.getBoolean("can-kill", false);
        // The non-lethal floor is never below half a health point.
        double minHealth = Math.max(0.5, section.getDouble("min-health", 2));
        int slowSeconds = s.getInt("slow-seconds", 5);
        int slowLevel = s.level("slow-level", 1);
        UUID casterId = player.getUniqueId();
        final LivingEntity strikeTarget = target;

        // With the 6-tick interval, five strikes land at delays 0, 6, 12, 18 and 24 ticks.
        // Slowness is applied only with the first strike.
        for (int i = 0; i < strikes; i++) {
            final boolean first = i == 0;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Each strike rechecks its target. A strike skipped this way is lost, not
                // deferred.
                if (!stillPlaying(game, strikeTarget)) return;
                strikeTarget.getWorld().strikeLightningEffect(strikeTarget.getLocation());
                strike(game, casterId, strikeTarget, damagePerStrike, canKill, minHealth);
                if (first) Effects.apply(strikeTarget, "slowness", slowSeconds, slowLevel, true);
            }, i * STRIKE_INTERVAL);
        }

        // The distance is measured at cast time, before any strike lands.
        int distance = (int) Math.round(target.getLocation().distance(player.getLocation()));
        plugin.msg().send(player, "power.lightning_storm.used", "target", name(target),
            "distance", distance);
        plugin.msg().playSound(player, "power-lightning", "entity.lightning_bolt.thunder 0.5 1.4");
        if (target instanceof Player p) {
            plugin.msg().send(p, "power.lightning_storm.target", "player", player.getName());
        }
        return true;
    }

    /** Lands one strike of a lightning burst, crediting the caster when possible. */
    private void strike(Game game, UUID casterId, LivingEntity target,
                        double damage, boolean canKill, double minHealth) {
        if (damage <= 0) return;
        // In non-lethal mode only health plus absorption above minHealth can be taken. With 5
        // health, 0 absorption and a minimum of 2, a 1.6 strike lands in full; with 3 health it is
        // cut to 1; at 2 or less the strike does nothing.
        if (!canKill) {
            double free = target.getHealth() + target.getAbsorptionAmount() - minHealth;
            if (free <= 0) return;
            damage = Math.min(damage, free);
        }
        Player caster = Bukkit.getPlayer(casterId);
        Vector velocity = target.getVelocity();
        // Clearing the invulnerability window lets strikes only 6 ticks apart still deal damage.
        target.setNoDamageTicks(0);
        // The caster is credited only while online, alive in the game and in the target's world;
        // otherwise the damage has no source.
        if (caster != null && caster.isOnline() && game.isAlive(casterId)
                && caster.getWorld() == target.getWorld()) {
            target.damage(damage, caster);
        } else {
            target.damage(damage);
        }
        // Restore the previous velocity so the strike causes no knockback.
        if (target.isValid() && !target.isDead()) target.setVelocity(velocity);
    }

    /**
     * Fails once the target is gone or dead, the combat phase has ended, or a player target is no
     * longer alive in the game.
     */
    private static boolean stillPlaying(Game game, LivingEntity target) {
        if (!target.isValid() || target.isDead() || !game.phase().isCombat()) return false;
        return !(target instanceof Player p) || game.isAlive(p.getUniqueId());
    }

    private boolean swap(Player player, Game game, ConfigurationSection section, Scaled s) {
        GamePhase phase = game.phase();
        // Swap can be turned off in both pre-deathmatch and deathmatch through
        // disabled-in-deathmatch, which defaults to true.
        if ((phase == GamePhase.PRE_DEATHMATCH || phase == GamePhase.DEATHMATCH)
                && section.getBoolean("disabled-in-deathmatch", true)) {
            deny(player, "power.swap.deathmatch");
            return false;
        }
        int range = s.range("max-range", 25);
        LivingEntity target = game.nearestEnemy(player, range);
        if (target == null) {
            deny(player, "power.no-target", "range", range);
            return false;
        }
        Location myLoc = SafeSpot.find(player.getLocation());
        Location theirLoc = SafeSpot.find(target.getLocation());
        // A null from SafeSpot.find means no usable spot, so the swap is refused before anyone
        // moves.
        if (myLoc == null || theirLoc == null) {
            deny(player, "power.swap.unsafe", "target", name(target));
            return false;
        }
        // Each side arrives at the other's spot but keeps its own facing.
        theirLoc.setYaw(player.getLocation().getYaw());
        theirLoc.setPitch(player.getLocation().getPitch());
        myLoc.setYaw(target.getLocation().getYaw());
        myLoc.setPitch(target.getLocation().getPitch());

        // Copy before teleporting so rollback uses the true original location.
        Location originalPlayer = player.getLocation().clone();
        // Both dismount first, so neither is riding anything when teleported.
        player.leaveVehicle();
        target.leaveVehicle();

        if (!player.teleport(theirLoc)) {
            deny(player, "power.swap.unsafe", "target", name(target));
            return false;
        }
        if (!target.teleport(myLoc)) {
            // If only the caster has moved, the caster is sent back, so the swap is all or
            // nothing.
            player.teleport(originalPlayer);
            deny(player, "power.swap.unsafe", "target", name(target));
            return false;
        }
        // Fall distance built up before the swap must not turn into damage after arriving.
        player.setFallDistance(0);
        target.setFallDistance(0);
        plugin.msg().send(player, "power.swap.used", "target", name(target));
        plugin.msg().playSound(player, "power-swap", "entity.enderman.teleport 1 1");
        if (target instanceof Player p) {
            plugin.msg().send(p, "power.swap.target", "player", player.getName());
            plugin.msg().playSound(p, "power-swap", "entity.enderman.teleport 1 1");
        }
        return true;
    }

    /** Config reader applying a power-strength multiplier. */
    private static final class Scaled {
        private final ConfigurationSection section;
        private final double strength;

        Scaled(ConfigurationSection section, double strength) {
            this.section = section;
            // Strength is clamped again here, so any value from the game rules is bounded to 0.1
            // to 1.0.
            this.strength = PowerManager.clamp(strength);
        }

        /** Integers (durations, strike counts, levels) scale and round, never below 1. */
        int getInt(String path, int def) {
            // Example: 8 seconds at 0.5 gives 4, and at 0.1 gives round(0.8) = 1. A configured 1
            // at 0.1 rounds to 0 and is raised to 1.
            return Math.max(1, (int) Math.round(section.getInt(path, def) * strength));
        }

        double getDouble(String path, double def) {
            // Not floored, so a configured 0 stays 0.
            return section.getDouble(path, def) * strength;
        }

        /** Ranges scale but are floored to whole blocks for display and checks. */
        int range(String path, double def) {
            // Floors instead of rounding: 25 at 0.5 gives 12.5, which becomes 12.
            return Math.max(1, (int) Math.floor(section.getDouble(path, def) * strength));
        }

        int level(String path, int def) {
            return Math.max(1, (int) Math.round(section.getInt(path, def) * strength));
        }
    }

    /**
     * Tries ten blocks: the target's feet and head blocks and the four horizontal neighbours of
     * each.
     */
    private int trapInWebs(LivingEntity target, int seconds) {
        Map<Block, WebMark> changed = new LinkedHashMap<>();
        Block center = target.getLocation().getBlock();
        List<Block> candidates = new ArrayList<>(List.of(center, center.getRelative(BlockFace.UP)));
        for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
            candidates.add(center.getRelative(face));
            candidates.add(center.getRelative(face).getRelative(BlockFace.UP));
        }
        for (Block block : candidates) {
            if (!canHoldWeb(block)) continue;
            WebMark prior = activeWebs.get(block);
            // If this spot is still tracked from an earlier web that has since been broken, the
            // earliest original is kept, so the restore puts back the real block.
            WebMark mark = new WebMark(prior != null ? prior.original : block.getBlockData());
            // Set without physics, so neighbouring blocks are not updated by the swap.
            block.setType(Material.COBWEB, false);
            changed.put(block, mark);
            // Replacing the mark makes any older pending restore for this block skip it.
            activeWebs.put(block, mark);
        }
        if (changed.isEmpty()) return 0;

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (Map.Entry<Block, WebMark> entry : changed.entrySet()) {
                // A newer trap or player block owns the location; do not undo it.
                if (activeWebs.get(entry.getKey()) != entry.getValue()) continue;
                restoreWeb(entry.getKey(), entry.getValue().original);
                activeWebs.remove(entry.getKey());
            }
        }, seconds * 20L);
        return changed.size();
    }

    private boolean canHoldWeb(Block block) {
        Material type = block.getType();
        if (type.isAir()) return true;
        // Existing cobwebs, including ones from an active trap, are never reclaimed or extended.
        if (type == Material.COBWEB) return false;
        if (block.isLiquid() || type.isSolid()) return false;
        // Waterlogged blocks are refused, since the cobweb would replace them and their water.
        if (block.getBlockData() instanceof Waterlogged waterlogged && waterlogged.isWaterlogged()) {
            return false;
        }
        // Underwater plants and fire are excluded even if a tag below would allow them.
        if (type == Material.SEAGRASS || type == Material.TALL_SEAGRASS
                || type == Material.KELP || type == Material.KELP_PLANT
                || type == Material.FIRE || type == Material.SOUL_FIRE) {
            return false;
        }
        // Doors, containers and other interactive blocks are never covered.
        if (isUsableBlock(block)) return false;
        if (SpigotCompat.isReplaceable(block)) return true;
        for (Tag<Material> tag : webTags()) {
            if (tag.isTagged(type)) return true;
        }
        return false;
    }

    /** Resolves the replaceable block tags lazily, skipping any the server does not know. */
    private List<Tag<Material>> webTags() {
        if (webTags == null) {
            List<Tag<Material>> tags = new ArrayList<>();
            for (String name : WEB_REPLACEABLE_TAGS) {
                try {
                    Tag<Material> tag = Bukkit.getTag(Tag.REGISTRY_BLOCKS,
                        NamespacedKey.minecraft(name), Material.class);
                    // A tag the server does not provide is left out instead of failing.
                    if (tag != null) tags.add(tag);
                } catch (Throwable ignored) {
                    // The key does not exist on this version; skip it.
                }
            }
            webTags = tags;
        }
        return webTags;
    }

    /** Removes one temporary cobweb and restores only its original block data. */
    private static void restoreWeb(Block block, BlockData original) {
        // Only a block that is still a cobweb is restored, so whatever replaced the web stays; any
        // error while restoring is swallowed.
        try {
            if (block.getType() == Material.COBWEB) {
                block.setBlockData(original, false);
            }
        } catch (Throwable ignored) {
        }
    }

    private String name(LivingEntity entity) {
        if (entity instanceof Player p) return p.getName();
        Component custom = Platform.get().customName(entity);
        // A non-player without a custom name gets the configured unknown-target text.
        return custom == null ? plugin.msg().raw("power.unknown-target")
                              : PlainTextComponentSerializer.plainText().serialize(custom);
    }

    private static String fmt(double value) {
        // Rounds to one decimal and drops a trailing ".0": 4.0 gives "4", 3.5 gives "3.5", 1.64
        // gives "1.6".
        double rounded = Math.round(value * 10.0) / 10.0;
        return rounded == Math.rint(rounded) ? String.valueOf((long) rounded) : String.valueOf(rounded);
    }

    private static String roman(int level) {
        String[] r = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        // Numerals cover 1 to 10; other values, such as 0 or 11, print as plain digits.
        return level >= 1 && level <= r.length ? r[level - 1] : String.valueOf(level);
    }

    private static boolean canFly(Player player) {
        // Creative and spectator players are excluded, so their normal flight is never altered.
        return player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE;
    }

    /** A block placed by a player at a web location must not be overwritten on restore. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWebPlace(BlockPlaceEvent event) {
        // MONITOR with ignoreCancelled sees only placements that went through. Dropping the entry
        // makes the pending restore skip this block.
        activeWebs.remove(event.getBlock());
    }

    // ----- DOUBLE JUMP -----------------------------------------------------------------------

    @EventHandler(ignoreCancelled = true)
    public void onToggleFlight(PlayerToggleFlightEvent event) {
        Player player = event.getPlayer();
        Long end = doubleJumpUntil.get(player.getUniqueId());
        // Players without a granted double jump, or outside survival and adventure, fly normally.
        if (end == null || !canFly(player)) return;
        event.setCancelled(true);          // do not actually enter flight
        player.setFlying(false);
        // Flight stays disabled until onLand re-arms it, so each jump needs a landing in between.
        player.setAllowFlight(false);
        if (System.currentTimeMillis() >= end) {
            // A deadline that has passed consumes the request without a boost.
            doubleJumpUntil.remove(player.getUniqueId());
            return;
        }
        Vector forward = player.getLocation().getDirection().setY(0);
        // Looking straight up or down leaves almost no horizontal direction, so the boost is then
        // purely vertical.
        Vector lift = forward.lengthSquared() < 1.0E-4
                ? new Vector(0, 0, 0) : forward.normalize().multiply(0.6);
        // Gives 0.6 blocks per tick horizontally in the facing direction and 0.85 upward.
        player.setVelocity(lift.setY(0.85));
        plugin.msg().playSound(player, "power-double-jump", "entity.ender_dragon.flap 0.6 1.6");
    }

    @EventHandler(ignoreCancelled = true)
    public void onLand(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Long end = doubleJumpUntil.get(player.getUniqueId());
        // Allowed flight means the jump is already armed.
        if (end == null || player.getAllowFlight()) return;   // already charged
        if (player.isOnGround() && System.currentTimeMillis() < end && canFly(player)) {
            Game game = plugin.games().gameOf(player.getUniqueId());
            // Re-arms only while the player is alive in the game and a combat phase is running.
            if (game != null && game.isAlive(player.getUniqueId()) && game.phase().isCombat()) {
                player.setAllowFlight(true);
            }
        }
    }

    private void expireDoubleJumps() {
        long now = System.currentTimeMillis();
        // Iterates over a copy because entries are removed inside the loop.
        for (Map.Entry<UUID, Long> entry : new ArrayList<>(doubleJumpUntil.entrySet())) {
            Player player = Bukkit.getPlayer(entry.getKey());
            Game game = player == null ? null : plugin.games().gameOf(player.getUniqueId());
            boolean active = game != null && game.isAlive(player.getUniqueId())
                && game.phase().isCombat();
            // Ends the grant when its deadline passes, or once the player is offline, out of the
            // game, dead or outside a combat phase.
            if (entry.getValue() <= now || !active) {
                doubleJumpUntil.remove(entry.getKey());
                endDoubleJump(player);
            }
        }
        // Cooldowns of players who went offline are dropped, so rejoining starts with no cooldown.
        lastUse.keySet().removeIf(id -> Bukkit.getPlayer(id) == null);
    }

    private void endDoubleJump(Player player) {
        if (player == null || !player.isOnline()) return;
        // Only survival and adventure players lose flight, so a player who switched to creative
        // keeps it.
        if (canFly(player)) {
            player.setFlying(false);
            player.setAllowFlight(false);
        }
    }
}
