/*
 * Runs the optional round modifiers for each game. While a game is waiting, its players vote
 * through a hotbar item and an inventory menu, and votes are kept per game and per voter. When the
 * game starts, start(Game) picks the modifiers from an admin's forced set, from a random roll or
 * from the vote tally, then applies max health, starting powers and fixed time, and announces the
 * result. A timer started by start() calls tick every second to drop state for games that have
 * ended, keep the time fixed and refresh a short speed effect. resetPlayer and stop undo the
 * health and speed changes, using a persistent-data tag and the sped set to know what this class
 * changed.
 */
package com.jaldevik.hungergames.rules;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.game.GamePhase;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.util.Compat;
import com.jaldevik.hungergames.util.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public final class ModifierManager implements Listener {
    /**
     * Speed length in ticks. The timer refreshes the effect every 20 ticks, so it never runs out
     * during combat. resetPlayer uses this same bound to tell this class's speed apart from longer
     * speed effects from other sources.
     */
    private static final int SPEED_TICKS = 60;
    private final HungerGamesPlugin plugin;
    private final NamespacedKey itemKey;
    /**
     * Holds the player's original base max health in their persistent data, so restoreHealth can
     * undo applyHealth even on a later join.
     */
    private final NamespacedKey healthKey;
    private BukkitTask task;
    /**
     * Last invalid slot value that was warned about. It keeps the log to one warning per distinct
     * bad value instead of one on every call.
     */
    private Integer warnedVoteSlot;
    /**
     * Each voter's picks, per game, in insertion order, so toggleVote can evict the oldest pick
     * when a voter goes over count().
     */
    private final Map<Game, Map<UUID, LinkedHashSet<Modifier>>> votes = new HashMap<>();
    /**
     * Override sets keyed by the admin who forced them. choose consumes them only when that admin
     * is a living tribute. An empty set means no modifiers.
     */
    private final Map<UUID, Set<Modifier>> forced = new HashMap<>();
    /**
     * Open voting menus keyed by viewer. refresh re-renders them after any vote change in their
     * game.
     */
    private final Map<UUID, ModifierMenu> open = new HashMap<>();
    /**
     * Players who were given speed by tickGame, so resetPlayer only removes speed this class
     * applied.
     */
    private final Set<UUID> sped = new HashSet<>();

    public ModifierManager(HungerGamesPlugin plugin) {
        this.plugin = plugin;
        this.itemKey = new NamespacedKey(plugin, "modifier_vote");
        this.healthKey = new NamespacedKey(plugin, "modifier_base_health");
    }

    /**
     * Cancels any earlier timer first, so calling this twice does not run tick twice per second.
     * The first run comes after a 20-tick delay, then one every 20 ticks.
     */
    public void start() {
        if (this.task != null) {
            this.task.cancel();
        }
        this.task = Bukkit.getScheduler().runTaskTimer(this.plugin, this::tick, 20L, 20L);
    }

    /**
     * Closing an inventory can fire onClose, which edits open, so the loop walks a copy of the
     * keys. Every online player is then reset, which restores any changed max health.
     */
    public void stop() {
        if (this.task != null) {
            this.task.cancel();
        }
        this.task = null;
        for (UUID viewerId : new ArrayList<>(this.open.keySet())) {
            Player viewer = Bukkit.getPlayer(viewerId);
            if (viewer != null) {
                viewer.closeInventory();
            }
        }
        this.open.clear();
        this.votes.clear();
        this.forced.clear();
        for (Player player : Bukkit.getOnlinePlayers()) {
            resetPlayer(player);
        }
        this.sped.clear();
    }

    Msg msg() {
        return this.plugin.msg();
    }

    FileConfiguration config() {
        return this.plugin.getConfig();
    }

    public boolean enabled() {
        return config().getBoolean("modifiers.enabled", true);
    }

    boolean randomMode() {
        return "random".equalsIgnoreCase(config().getString("modifiers.selection", "vote").trim());
    }

    /**
     * Clamped to 1 through the number of modifiers. A configured 0 gives 1, and a value above the
     * modifier count gives that count.
     */
    int count() {
        return Math.max(1, Math.min(Modifier.values().length, config().getInt("modifiers.count", 1)));
    }

    int minVotes() {
        return Math.max(1, config().getInt("modifiers.min-votes", 1));
    }

    /**
     * Clamped to 0 through 100. choose skips modifiers when nextInt(100) >= this value, so 100
     * always rolls modifiers and 0 never does.
     */
    int randomChance() {
        return Math.max(0, Math.min(100, config().getInt("modifiers.random-chance", 100)));
    }

    /**
     * Empty when the feature is off. Otherwise it holds each modifier whose own enabled flag is
     * set and that usable allows, in enum order.
     */
    List<Modifier> available() {
        List<Modifier> out = new ArrayList<>();
        if (!enabled()) {
            return out;
        }
        for (Modifier modifier : Modifier.values()) {
            if (usable(modifier) && config().getBoolean(modifier.configPath() + ".enabled", true)) {
                out.add(modifier);
            }
        }
        return out;
    }

    /**
     * DOUBLE_POWERS needs the powers system to be on. Every other modifier is always usable.
     */
    private boolean usable(Modifier modifier) {
        if (modifier == Modifier.DOUBLE_POWERS) {
            return config().getBoolean("powers.enabled", true);
        }
        return true;
    }

    Material icon(Modifier modifier) {
        return Compat.material(config().getString(modifier.configPath() + ".icon"), modifier.defaultIcon());
    }

    /**
     * Builds the vote item with a tag under itemKey. isVoteItem checks only that the tag exists,
     * so the stored value is never read.
     */
    public ItemStack voteItem() {
        ItemStack it = new ItemStack(Compat.material(config().getString("modifiers.vote-item.material"), Material.NETHER_STAR));
        ItemMeta meta = it.getItemMeta();
        Platform.get().displayName(meta, plain(msg().component("modifier.item.name")));
        List<Component> lore = new ArrayList<>();
        for (String line : msg().list("modifier.item.lore", "count", Integer.valueOf(count()))) {
            lore.add(plain(Msg.color(line)));
        }
        // Skips the lore when the message list is empty or is a single empty line, so an empty
        // language entry adds no blank lore line.
        if (!lore.isEmpty() && (lore.size() != 1 || !lore.get(0).equals(plain(Component.empty())))) {
            Platform.get().lore(meta, lore);
        }
        meta.getPersistentDataContainer().set(this.itemKey, PersistentDataType.STRING, "vote");
        it.setItemMeta(meta);
        return it;
    }

    public boolean isVoteItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        return item.getItemMeta().getPersistentDataContainer().has(this.itemKey, PersistentDataType.STRING);
    }

    /**
     * Gives the item only in vote mode, outside test mode, with at least one modifier to vote on
     * and with the item enabled. Any runtime error is logged and not passed to the caller.
     */
    public void giveVoteItem(Game game, Player player) {
        try {
            if (game != null && !game.testMode() && !randomMode() && !available().isEmpty() && config().getBoolean("modifiers.vote-item.enabled", true)) {
                player.getInventory().setItem(voteItemSlot(), voteItem());
            }
        } catch (RuntimeException ex) {
            this.plugin.getLogger().log(Level.WARNING, "Could not give the modifier vote item to " + player.getName(), ex);
        }
    }

    /**
     * Hotbar slots are 0 to 8, and 0, 4 and 8 are reserved, as the warning text says. For example,
     * 4 logs one warning and returns 6; a later 4 returns 6 silently; a 9 after that warns again.
     */
    private int voteItemSlot() {
        int slot = config().getInt("modifiers.vote-item.slot", 6);
        if (slot < 0 || slot > 8 || slot == 0 || slot == 4 || slot == 8) {
            if (this.warnedVoteSlot == null || this.warnedVoteSlot.intValue() != slot) {
                this.warnedVoteSlot = Integer.valueOf(slot);
                this.plugin.getLogger().warning("modifiers.vote-item.slot is " + slot + " (must be 0-8 and not 0, 4 or 8: kits, ready and leave items); slot 6 is used instead.");
            }
            return 6;
        }
        return slot;
    }

    /**
     * Returns a read-only view, or an empty set when the game or the voter has no votes.
     */
    Set<Modifier> votesOf(Game game, UUID uuid) {
        Set<Modifier> set;
        Map<UUID, LinkedHashSet<Modifier>> map = this.votes.get(game);
        if (map == null) {
            set = null;
        } else {
            set = map.get(uuid);
        }
        return set == null ? Set.of() : Collections.unmodifiableSet(set);
    }

    /**
     * Counts only voters who are still waiting or alive. A player who left keeps an entry in the
     * map, but their votes stop counting.
     */
    int votes(Game game, Modifier modifier) {
        Map<UUID, LinkedHashSet<Modifier>> map = this.votes.get(game);
        if (map == null) {
            return 0;
        }
        int count = 0;
        for (Map.Entry<UUID, LinkedHashSet<Modifier>> entry : map.entrySet()) {
            UUID voter = entry.getKey();
            if ((game.isWaiting(voter) || game.isAlive(voter)) && entry.getValue().contains(modifier)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Checks run in order: feature on, player waiting in a waiting game, vote mode, modifier
     * available. The first check that fails sends its message, and the vote is not changed.
     */
    void toggleVote(Player player, Modifier modifier) {
        UUID uuid = player.getUniqueId();
        Game game = this.plugin.games().gameOf(uuid);
        if (!enabled()) {
            msg().send(player, "modifier.disabled", new Object[0]);
        } else if (game == null || game.phase() != GamePhase.WAITING || !game.isWaiting(uuid)) {
            msg().send(player, "modifier.vote.not-waiting", new Object[0]);
        } else if (randomMode()) {
            msg().send(player, "modifier.vote.random-mode", new Object[0]);
        } else if (!available().contains(modifier)) {
            msg().send(player, "modifier.vote.unavailable", new Object[0]);
        } else {
            LinkedHashSet<Modifier> set = this.votes.computeIfAbsent(game, g -> new HashMap<>()).computeIfAbsent(uuid, u -> new LinkedHashSet<>());
            String name = msg().raw(modifier.langKey("name"));
            if (set.remove(modifier)) {
                msg().send(player, "modifier.vote.removed", "modifier", name);
            } else {
                set.add(modifier);
                // Evicts the oldest picks until the set fits. With count 2 and picks [A, B],
                // adding C gives [A, B, C], and then A is removed, leaving [B, C].
                while (set.size() > count()) {
                    set.remove(set.iterator().next());
                }
                // Only a vote that was added is broadcast to the other waiting players. Removing a
                // vote notifies only the voter.
                int now = votes(game, modifier);
                msg().send(player, "modifier.vote.added", "modifier", name, "votes", Integer.valueOf(now));
                for (Player other : game.players()) {
                    if (!other.equals(player) && game.isWaiting(other.getUniqueId())) {
                        msg().send(other, "modifier.vote.broadcast", "player", player.getName(), "modifier", name, "votes", Integer.valueOf(now));
                    }
                }
            }
            msg().playSound(player, "menu-click", "ui.button.click 1 1");
            refresh(game);
        }
    }

    /**
     * Re-renders every open menu of this game on a snapshot of the entries. A failing render is
     * logged, so the other viewers' menus still update.
     */
    private void refresh(Game game) {
        for (Map.Entry<UUID, ModifierMenu> entry : new ArrayList<>(this.open.entrySet())) {
            if (entry.getValue().game() == game) {
                try {
                    entry.getValue().render();
                } catch (RuntimeException ex) {
                    this.plugin.getLogger().log(Level.WARNING, "Could not refresh a modifier menu", ex);
                }
            }
        }
    }

    /**
     * Waiting players get the voting menu, the loading phase is refused, and any later phase lists
     * the active modifiers in chat instead.
     */
    public void openMenu(Player player) {
        UUID uuid = player.getUniqueId();
        if (!enabled()) {
            msg().send(player, "modifier.disabled", new Object[0]);
            return;
        }
        Game game = this.plugin.games().gameOf(uuid);
        if (game == null) {
            msg().send(player, "modifier.vote.not-waiting", new Object[0]);
        } else if (game.phase() == GamePhase.WAITING && game.isWaiting(uuid)) {
            if (available().isEmpty()) {
                msg().send(player, "modifier.vote.none-available", new Object[0]);
                return;
            }
            ModifierMenu menu = new ModifierMenu(this, game, player);
            player.openInventory(menu.getInventory());
            // The menu is stored after the inventory opens. onClose removes an entry only when it
            // is the same menu object, so a replaced older menu cannot unregister this one.
            this.open.put(uuid, menu);
            msg().playSound(player, "modifier-menu", "ui.button.click 0.6 1.4");
        } else if (game.phase() == GamePhase.LOADING) {
            msg().send(player, "modifier.vote.not-waiting", new Object[0]);
        } else {
            showActive(player, game.rules());
        }
    }

    /**
     * Classic rules send a single message. Otherwise one summary line is followed by one entry per
     * active modifier, with its description.
     */
    private void showActive(CommandSender sender, GameRules rules) {
        if (rules.isClassic()) {
            msg().send(sender, "modifier.info.classic", new Object[0]);
            return;
        }
        msg().send(sender, "modifier.info.active", "modifiers", names(rules.active(), "name", "modifier.announce.separator"));
        for (Modifier modifier : rules.active()) {
            msg().sendRaw(sender, "modifier.announce.entry", "name", msg().raw(modifier.langKey("name")), "description", description(modifier));
        }
    }

    /**
     * Called when a game starts. Whether anyone voted is worked out before the game's votes are
     * discarded, so apply can tell voters that no modifier won. If picking fails, the game falls
     * back to GameRules.NONE.
     */
    public GameRules start(Game game) {
        GameRules rules;
        boolean anyVote = false;
        try {
            for (Modifier m : Modifier.values()) {
                anyVote |= votes(game, m) > 0;
            }
            rules = GameRules.of(choose(game), config());
        } catch (RuntimeException ex) {
            this.plugin.getLogger().log(Level.WARNING, "Could not pick the modifiers of " + game.arena().name(), ex);
            rules = GameRules.NONE;
        }
        // Votes and menu entries for this game are dropped whether or not picking worked, so they
        // cannot affect a later game.
        this.votes.remove(game);
        this.open.values().removeIf(menu -> {
            return menu.game() == game;
        });
        try {
            apply(game, rules, anyVote);
        } catch (RuntimeException ex) {
            this.plugin.getLogger().log(Level.WARNING, "Could not apply the modifiers of " + game.arena().name(), ex);
        }
        return rules;
    }

    /**
     * Only players the game counts as alive, so eliminated players and spectators are left out.
     */
    private List<Player> tributes(Game game) {
        List<Player> out = new ArrayList<>();
        for (Player player : game.players()) {
            if (game.isAlive(player.getUniqueId())) {
                out.add(player);
            }
        }
        return out;
    }

    /**
     * Every living tribute's forced set is removed, even though only the first one found is used,
     * so stale overrides do not carry into a later game. This draining also happens when the
     * feature is off.
     */
    private List<Modifier> choose(Game game) {
        Set<Modifier> override = null;
        for (Player player : tributes(game)) {
            Set<Modifier> set = this.forced.remove(player.getUniqueId());
            if (set != null && override == null) {
                override = set;
            }
        }
        if (!enabled()) {
            return List.of();
        }
        // A forced set skips the per-modifier enabled flags, count() and the vote, and is filtered
        // only by usable. An empty set yields classic rules.
        if (override != null) {
            List<Modifier> out = new ArrayList<>();
            for (Modifier m : override) {
                if (usable(m)) {
                    out.add(m);
                }
            }
            return out;
        }
        List<Modifier> candidates = available();
        if (candidates.isEmpty()) {
            return List.of();
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int maxPicks = count();
        // Random mode rolls the chance first, then shuffles the available modifiers and takes the
        // first count() of them.
        if (randomMode()) {
            if (random.nextInt(100) >= randomChance()) {
                return List.of();
            }
            Collections.shuffle(candidates, random);
            return new ArrayList(candidates.subList(0, Math.min(maxPicks, candidates.size())));
        }
        Map<Modifier, Integer> tally = new LinkedHashMap<>();
        for (Modifier modifier : candidates) {
            int votes = votes(game, modifier);
            // Modifiers with fewer than minVotes() votes are left out of the tally entirely.
            if (votes >= minVotes()) {
                tally.put(modifier, Integer.valueOf(votes));
            }
        }
        List<Modifier> winners = new ArrayList<>(tally.keySet());
        // Shuffle first so that ties in the vote count end up in random order
        Collections.shuffle(winners, random);
        // List.sort is stable, so the shuffled order is kept among equal counts while higher
        // counts move to the front. For example, with count 1, min 2 and votes A=3, B=3, C=1, C is
        // left out and A or B wins at random.
        winners.sort((a, b) -> {
            return Integer.compare(tally.get(b).intValue(), tally.get(a).intValue());
        });
        return new ArrayList(winners.subList(0, Math.min(maxPicks, winners.size())));
    }

    /**
     * For classic rules, players hear about it only if someone voted. Health and powers go to
     * living tributes only, while every player in the game gets the announcement, title and sound.
     */
    private void apply(Game game, GameRules rules, boolean anyVote) {
        if (rules.isClassic()) {
            if (anyVote) {
                for (Player player : game.players()) {
                    msg().send(player, "modifier.announce.none", new Object[0]);
                }
                return;
            }
            return;
        }
        this.plugin.getLogger().info("Game on " + game.arena().name() + " #" + game.instance() + " modifiers: " + String.join(", ", rules.active().stream().map((modifier) -> {
            return modifier.id();
        }).toList()));
        List<Player> players = tributes(game);
        if (rules.maxHealth() > 0.0d) {
            for (Player tribute : players) {
                applyHealth(tribute, rules.maxHealth());
            }
        }
        if (rules.startingPowers() > 0 && this.plugin.powers() != null) {
            for (Player tribute : players) {
                giveStartingPowers(tribute, rules.startingPowers());
            }
        }
        World world = game.world();
        if (world != null && rules.eternalNight()) {
            // Sets the time right away. tickGame then sets it again every second while the game
            // runs.
            world.setTime(rules.fixedTime());
        }
        String listed = names(rules.active(), "name", "modifier.announce.separator");
        for (Player player : game.players()) {
            msg().sendRaw(player, "modifier.announce.header", "modifiers", listed);
            for (Modifier modifier : rules.active()) {
                msg().sendRaw(player, "modifier.announce.entry", "name", msg().raw(modifier.langKey("name")), "description", description(modifier));
            }
            msg().showTitle(player, "modifier.announce.title", "modifier.announce.subtitle", 10, 50, 10, "modifiers", listed);
            msg().playSound(player, "modifiers", "block.beacon.activate 1 1.2");
        }
    }

    /**
     * Gives up to the given number of distinct powers in random order. Ids for which create
     * returns null are skipped, so fewer are given when not enough powers can be created.
     */
    private void giveStartingPowers(Player player, int amount) {
        List<String> ids = new ArrayList<>(this.plugin.powers().ids());
        Collections.shuffle(ids, ThreadLocalRandom.current());
        int given = 0;
        for (String id : ids) {
            if (given >= amount) {
                return;
            }
            ItemStack item = this.plugin.powers().create(id);
            if (item != null) {
                player.getInventory().addItem(new ItemStack[]{item});
                given++;
            }
        }
    }

    /**
     * Drops the player's menu entry, restores the saved max health and removes speed. Speed is
     * removed only when this class applied it and the current effect is ambient and no longer than
     * SPEED_TICKS, so a longer speed effect from elsewhere stays.
     */
    public void resetPlayer(Player player) {
        if (player == null) {
            return;
        }
        UUID uuid = player.getUniqueId();
        this.open.remove(uuid);
        try {
            restoreHealth(player);
        } catch (RuntimeException ex) {
            this.plugin.getLogger().log(Level.WARNING, "Could not restore the max health of " + player.getName(), ex);
        }
        if (this.sped.remove(uuid)) {
            PotionEffect effect = player.getPotionEffect(PotionEffectType.SPEED);
            if (effect != null && effect.isAmbient() && effect.getDuration() <= SPEED_TICKS) {
                player.removePotionEffect(PotionEffectType.SPEED);
            }
        }
    }

    /**
     * Returns null when the attribute cannot be resolved, and then both applyHealth and
     * restoreHealth do nothing.
     */
    private AttributeInstance maxHealthAttribute(Player player) {
        Attribute attribute = Compat.attribute("max_health");
        if (attribute == null) {
            return null;
        }
        return player.getAttribute(attribute);
    }

    /**
     * The original base value is saved only when no value is stored yet. Applying twice therefore
     * keeps the true original instead of saving the modified value. A living player is then healed
     * to the new maximum.
     */
    private void applyHealth(Player player, double value) {
        AttributeInstance instance = maxHealthAttribute(player);
        if (instance == null) {
            return;
        }
        PersistentDataContainer data = player.getPersistentDataContainer();
        if (!data.has(this.healthKey, PersistentDataType.DOUBLE)) {
            data.set(this.healthKey, PersistentDataType.DOUBLE, Double.valueOf(instance.getBaseValue()));
        }
        instance.setBaseValue(value);
        if (!player.isDead()) {
            player.setHealth(Compat.maxHealth(player));
        }
    }

    /**
     * The tag is removed before the attribute lookup, so each saved value is restored at most
     * once. Current health is lowered when it is above the restored maximum.
     */
    private void restoreHealth(Player player) {
        PersistentDataContainer data = player.getPersistentDataContainer();
        Double original = data.get(this.healthKey, PersistentDataType.DOUBLE);
        if (original == null) {
            return;
        }
        data.remove(this.healthKey);
        AttributeInstance instance = maxHealthAttribute(player);
        if (instance == null) {
            return;
        }
        instance.setBaseValue(original.doubleValue());
        double max = Compat.maxHealth(player);
        if (!player.isDead() && player.getHealth() > max) {
            player.setHealth(max);
        }
    }

    /**
     * Inserts the line before the last one: [a, b, c] becomes [a, b, text, c], and an empty list
     * becomes [text]. An empty message adds nothing, which lets the language file turn the line
     * off.
     */
    public void addHudLines(GameRules rules, List<String> lines) {
        if (rules == null || rules.isClassic()) {
            return;
        }
        String text = msg().raw("modifier.scoreboard.line", "modifiers", names(rules.active(), "short", "modifier.scoreboard.separator"));
        if (text.isEmpty()) {
            return;
        }
        lines.add(lines.isEmpty() ? 0 : lines.size() - 1, text);
    }

    /**
     * Joins each modifier's language entry for the given key, using the separator message between
     * them.
     */
    private String names(Collection<Modifier> modifiers, String key, String separatorPath) {
        List<String> parts = new ArrayList<>();
        for (Modifier modifier : modifiers) {
            parts.add(msg().raw(modifier.langKey(key)));
        }
        return String.join(msg().raw(separatorPath), parts);
    }

    /**
     * A multi-line description becomes one line with single spaces between the parts.
     */
    private String description(Modifier modifier) {
        return String.join(" ", msg().list(modifier.langKey("description")));
    }

    /**
     * The live set compares by reference, matching the == checks on games elsewhere. Votes and
     * menus of games that are no longer listed are dropped. Each game ticks separately, so one
     * failure does not stop the others.
     */
    private void tick() {
        Collection<Game> games = this.plugin.games().games();
        Set<Game> live = Collections.newSetFromMap(new IdentityHashMap());
        live.addAll(games);
        this.votes.keySet().removeIf(game -> {
            return !live.contains(game);
        });
        this.open.values().removeIf(menu -> {
            return !live.contains(menu.game());
        });
        for (Game game : games) {
            try {
                tickGame(game);
            } catch (RuntimeException ex) {
                this.plugin.getLogger().log(Level.WARNING, "Modifier tick failed on " + game.arena().name(), ex);
            }
        }
    }

    /**
     * Does nothing for classic rules, for a missing world, or while loading or waiting. Speed goes
     * only to living, non-spectator players in the game world during combat phases.
     */
    private void tickGame(Game game) {
        GameRules rules = game.rules();
        if (rules == null || rules.isClassic()) {
            return;
        }
        World world = game.world();
        GamePhase phase = game.phase();
        if (world == null || phase == GamePhase.LOADING || phase == GamePhase.WAITING) {
            return;
        }
        if (rules.eternalNight()) {
            world.setTime(rules.fixedTime());
        }
        if (rules.speedLevel() > 0 && phase.isCombat()) {
            for (Player player : game.players()) {
                UUID uuid = player.getUniqueId();
                if (game.isAlive(uuid) && player.getGameMode() != GameMode.SPECTATOR && player.getWorld() == world) {
                    // The amplifier is the level minus one: speedLevel 2 gives amplifier 1, which
                    // is Speed II. The effect is ambient with no particles, and resetPlayer checks
                    // that ambient flag.
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, SPEED_TICKS, rules.speedLevel() - 1, true, false, true));
                    this.sped.add(uuid);
                }
            }
        }
    }

    /**
     * The second argument "force" goes to the admin override. Any other use opens the menu for a
     * player, and the console gets the players-only message.
     */
    public void command(CommandSender sender, String[] args) {
        if (args.length > 1 && args[1].equalsIgnoreCase("force")) {
            force(sender, args);
        } else if (sender instanceof Player) {
            Player player = (Player) sender;
            openMenu(player);
        } else {
            msg().send(sender, "players-only", new Object[0]);
        }
    }

    /**
     * Needs a player sender because the override is stored under that admin's own UUID and used
     * only when they are a tribute. "clear" removes it, and "none" stores an empty set, which
     * forces classic rules.
     */
    private void force(CommandSender sender, String[] args) {
        if (!sender.hasPermission("hg.admin.game")) {
            msg().send(sender, "no-permission", new Object[0]);
        } else if (sender instanceof Player) {
            Player player = (Player) sender;
            if (!enabled()) {
                msg().send(sender, "modifier.disabled", new Object[0]);
                return;
            }
            String listAll = String.join(", ", Arrays.stream(Modifier.values()).map((modifier) -> {
                return modifier.id();
            }).toList());
            if (args.length < 3) {
                msg().send(sender, "modifier.force.usage", "list", listAll);
                return;
            }
            String first = args[2].toLowerCase(Locale.ROOT);
            if (first.equals("clear")) {
                this.forced.remove(player.getUniqueId());
                msg().send(sender, "modifier.force.cleared", new Object[0]);
                return;
            }
            if (first.equals("none")) {
                this.forced.put(player.getUniqueId(), EnumSet.noneOf(Modifier.class));
                msg().send(sender, "modifier.force.classic", new Object[0]);
                return;
            }
            Set<Modifier> picked = EnumSet.noneOf(Modifier.class);
            // Ids can be split across arguments and by commas, so "a,b c" gives {a, b, c}. The
            // EnumSet removes duplicates. One unknown id stops the command and leaves any earlier
            // override as it was.
            for (int index = 2; index < args.length; index++) {
                for (String part : args[index].split(",")) {
                    if (!part.isBlank()) {
                        Modifier modifier = Modifier.byId(part);
                        if (modifier == null) {
                            msg().send(sender, "modifier.force.unknown", "id", part, "list", listAll);
                            return;
                        }
                        picked.add(modifier);
                    }
                }
            }
            if (picked.isEmpty()) {
                msg().send(sender, "modifier.force.usage", "list", listAll);
                return;
            }
            this.forced.put(player.getUniqueId(), picked);
            msg().send(sender, "modifier.force.set", "modifiers", names(picked, "name", "modifier.announce.separator"));
        } else {
            msg().send(sender, "players-only", new Object[0]);
        }
    }

    /**
     * The third and later arguments always get every modifier id. "none" and "clear" are offered
     * only at the third argument, because they must be used on their own.
     */
    public void complete(CommandSender sender, String[] args, List<String> out) {
        boolean admin = sender.hasPermission("hg.admin.game");
        if (args.length == 2) {
            if (admin) {
                out.add("force");
            }
        } else if (args.length >= 3 && admin && args[1].equalsIgnoreCase("force")) {
            for (Modifier modifier : Modifier.values()) {
                out.add(modifier.id());
            }
            if (args.length == 3) {
                out.add("none");
                out.add("clear");
            }
        }
    }

    /**
     * Cancels every non-physical use of the vote item so it is never placed or used up. Only the
     * main-hand event opens the menu, so one click does not open it twice.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.PHYSICAL && isVoteItem(event.getItem())) {
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) {
                return;
            }
            openMenu(event.getPlayer());
        }
    }

    /**
     * Every click in the menu is cancelled. A double click arrives as an extra event after the
     * single clicks and is ignored so it does not toggle again. Raw slots outside the top
     * inventory, such as the player's own inventory, are ignored.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getWhoClicked();
        Object holder = Platform.get().holder(event.getInventory());
        if (holder instanceof ModifierMenu) {
            ModifierMenu menu = (ModifierMenu) holder;
            event.setCancelled(true);
            if (event.getClick() == ClickType.DOUBLE_CLICK) {
                return;
            }
            int raw = event.getRawSlot();
            if (raw < 0 || raw >= event.getInventory().getSize()) {
                return;
            }
            Modifier modifier = menu.at(raw);
            if (modifier == null) {
                return;
            }
            // The toggle and re-render run on the next tick instead of inside the click event, and
            // only if the player is still online.
            Bukkit.getScheduler().runTask(this.plugin, () -> {
                if (player.isOnline()) {
                    toggleVote(player, modifier);
                }
            });
            return;
        }
        // Clicking the vote item in the player's own inventory also opens the menu, after the
        // current inventory closes on the next tick.
        if (event.getClickedInventory() == player.getInventory() && isVoteItem(event.getCurrentItem())) {
            event.setCancelled(true);
            Bukkit.getScheduler().runTask(this.plugin, () -> {
                if (player.isOnline()) {
                    player.closeInventory();
                    openMenu(player);
                }
            });
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onDrag(InventoryDragEvent event) {
        if (Platform.get().holder(event.getInventory()) instanceof ModifierMenu) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        Object holder = Platform.get().holder(event.getInventory());
        if (holder instanceof ModifierMenu) {
            ModifierMenu menu = (ModifierMenu) holder;
            // Removes the entry only when it maps to this exact menu, so a newer menu for the same
            // viewer stays registered.
            this.open.remove(menu.viewer(), menu);
        }
    }

    /**
     * Runs early on join. Players who are not in a game get back any max health or speed that this
     * class changed and did not undo.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (this.plugin.games().gameOf(player.getUniqueId()) != null) {
            return;
        }
        resetPlayer(player);
    }

    /**
     * Only drops the menu entry. Changed max health stays tagged until resetPlayer runs, for
     * example on a later join outside a game.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        this.open.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Item names and lore show in italic unless told otherwise, so this turns italic off wherever
     * the text does not set it.
     */
    private static Component plain(Component component) {
        return component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
