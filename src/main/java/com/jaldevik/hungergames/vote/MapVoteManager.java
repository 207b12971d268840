/*
 * Runs a per-pool map vote: players join a pool's queue, are staged with vote items and one shared
 * boss bar, and vote on a small shuffled rotation of available arenas. Membership is kept in two
 * maps that must change together, queues by pool and byPlayer by player, and every change that
 * alters what voters see ends in refresh, which redraws the bar and every open menu of that queue.
 * A once-per-second timer cleans each queue's membership, rerolls dead rotations and runs the
 * countdown. At zero, resolve opens the top available option for as many players as fit, keeping
 * parties whole, and the rest re-vote in the same queue. start must run before any tick, and
 * shutdown sends everyone home and clears all state.
 */
package com.jaldevik.hungergames.vote;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.arena.Arena;
import com.jaldevik.hungergames.game.GameManager;
import com.jaldevik.hungergames.game.PlayAgain;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.team.Teams;
import com.jaldevik.hungergames.util.Compat;
import com.jaldevik.hungergames.world.MapWorlds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitTask;

/**
 * The map vote: a pool of arenas shared by a queue of players. Once enough players wait, a
 * countdown runs (one boss bar for the whole queue, the {@code vote.bar.*} messages), the menu
 * shows the current arena options together with their vote counts, and when the countdown hits
 * zero the winner opens — up to its player capacity, with the overflow re-voting.
 * The per-second tick itself is in {@link #tick(MapVoteQueue)}.
 */
public final class MapVoteManager {

   /** The default pool's key: every playable arena. */
   static final String DEFAULT_POOL = "default";

   private final HungerGamesPlugin plugin;

   /** Pool name to its queue. A queue exists only while it has players — empty ones are removed. */
   private final Map<String, MapVoteQueue> queues = new LinkedHashMap<>();

   /**
    * Reverse index from player to their queue. join puts a player here and in the queue's players
    * together, and removeFromQueue takes them out of both, so every lookup of "which queue is this
    * player in" goes through this map.
    */
   private final Map<UUID, MapVoteQueue> byPlayer = new HashMap<>();
   /** Open menus keyed by viewer, so a vote re-renders every menu of the same queue. */
   private final Map<UUID, MapVoteMenu> menus = new HashMap<>();

   private final MapVoteSigns signs;
   /**
    * Handle of the repeating one-second timer; null before start and after shutdown.
    */
   private BukkitTask task;
   /**
    * Set after the first start so later start calls do not register the listeners again, which
    * would deliver every event to two listener instances.
    */
   private boolean listenersRegistered;

   public MapVoteManager(final HungerGamesPlugin plugin) {
      this.plugin = plugin;
      this.signs = new MapVoteSigns(plugin, this);
   }

   /** The vote signs and their pool counters. */
   public MapVoteSigns signs() {
      return signs;
   }

   /** Arms the per-second tick and the sign system; listeners register once. */
   public void start() {
      if (!listenersRegistered) {
         Bukkit.getPluginManager().registerEvents(new MapVoteListener(plugin, this), plugin);
         Bukkit.getPluginManager().registerEvents(signs, plugin);
         listenersRegistered = true;
      }
      // A second start (for example after a reload) cancels the earlier timer so the tick never
      // runs twice per second.
      if (task != null) {
         task.cancel();
      }
      // A 20-tick delay and period is one second at the server's normal 20 ticks per second; the
      // lambda calls the no-argument tick, which walks every queue.
      task = Bukkit.getScheduler().runTaskTimer(plugin, () -> tick(), 20L, 20L);
      signs.start();
   }

   /**
    * Restarts the sign system, re-normalizes every queue's options against the configured pools,
    * dissolves queues whose pool was deleted from config, and refreshes the open menus.
    */
   public void reload() {
      signs.stop();
      signs.start();
      // With voting off, every queue is dissolved. The values are copied because dissolve removes
      // entries from queues while the loop runs.
      if (!enabled()) {
         for (final MapVoteQueue queue : new ArrayList<>(queues.values())) {
            dissolve(queue, "vote.disabled");
         }
         return;
      }
      for (final MapVoteQueue queue : new ArrayList<>(queues.values())) {
         final List<Arena> pool = poolArenas(queue.pool);
         if (pool == null) { // The pool was deleted from config: nothing left to vote on.
            dissolve(queue, "vote.pool-removed");
            continue;
         }
         // Names are compared lower-cased, so an option still in the pool is kept even if the
         // configured name differs only in case.
         final List<String> allowed = new ArrayList<>();
         for (final Arena arena : pool) {
            allowed.add(arena.name().toLowerCase(Locale.ROOT));
         }
         // Options that left the pool are dropped. Example: options [a, b, c] against a reloaded
         // pool [b, c, d] leave [b, c], and votes for b and c survive.
         queue.options.removeIf(name -> !allowed.contains(name.toLowerCase(Locale.ROOT)));
         // If no option survived, reroll rolls a fresh rotation and also clears every vote.
         if (queue.options.isEmpty()) {
            reroll(queue);
         }
         // Votes store the option name, so a vote for a dropped option is removed and that voter
         // counts as not having voted.
         queue.votes.values().removeIf(name -> !queue.options.contains(name));
         refresh(queue);
      }
   }

   public void shutdown() {
      if (task != null) {
         // Each cleanup step is wrapped on its own so a failure here still lets the player returns
         // below run.
         try {
            task.cancel();
         } catch (final RuntimeException ignored) {
            // Best effort: the plugin is going away regardless.
         }
         task = null;
      }
      try {
         signs.stop();
      } catch (final RuntimeException ignored) {
         // Best effort: the plugin is going away regardless.
      }
      for (final MapVoteQueue queue : new ArrayList<>(queues.values())) {
         for (final UUID uuid : new ArrayList<>(queue.players)) {
            // The Player is fetched before removal so offline voters are still removed from the
            // maps, while only online ones are sent home.
            final Player player = Bukkit.getPlayer(uuid);
            removeFromQueue(uuid);
            if (player == null) {
               continue;
            }
            try {
               returnHome(player, queue.dedicated);
            } catch (final Throwable problem) {
               // One broken return must not strand the rest of the queue.
               plugin.getLogger().log(Level.SEVERE, "Could not return " + player.getName()
                                     + " from the map vote queue during shutdown (the snapshot stays on disk)", problem);
            }
         }
      }
      // The final clears leave no queue, index or menu entry behind, whatever the loop above
      // skipped.
      queues.clear();
      byPlayer.clear();
      menus.clear();
   }

   // ------------------------------------------------------------------------------------------
   // Config
   // ------------------------------------------------------------------------------------------

   private FileConfiguration config() {
      return plugin.getConfig();
   }

   public boolean enabled() {
      return config().getBoolean("voting.enabled", true);
   }

   /** Whether the arena menu shows the map vote button. */
   boolean arenaMenuButton() {
      return enabled() && config().getBoolean("voting.arena-menu-button", true);
   }

   private int countdownSeconds() {
      // Never below 5 seconds: a configured 2 becomes 5, and an unset value gives 30.
      return Math.max(5, config().getInt("voting.countdown", 30));
   }

   private int allVotedSeconds() {
      // Zero or less turns the all-voted shortcut off, because tick only shortens the countdown
      // when the grace is above zero.
      return Math.max(0, config().getInt("voting.all-voted-countdown", 5));
   }

   private int minPlayers() {
      // At least one player is always required; the unset default is 2.
      return Math.max(1, config().getInt("voting.min-players", 2));
   }

   private int optionCount() {
      // Clamped to 3..5 options per rotation: 7 becomes 5, 1 becomes 3, unset gives 4.
      return Math.max(3, Math.min(5, config().getInt("voting.options", 4)));
   }

   private boolean openMenuOnJoin() {
      return config().getBoolean("voting.open-menu-on-join", true);
   }

   /**
    * Every known pool: {@code default} (all playable arenas) plus the keys configured under
    * {@code voting.pools}, lower-cased and without duplicates.
    */
   public List<String> poolNames() {
      // The default pool is always listed first. A configured key such as "Default" lower-cases to
      // the same name and is skipped as a duplicate.
      final List<String> names = new ArrayList<>();
      names.add(DEFAULT_POOL);
      final ConfigurationSection pools = config().getConfigurationSection("voting.pools");
      if (pools != null) {
         for (final String key : pools.getKeys(false)) {
            final String name = key.toLowerCase(Locale.ROOT);
            if (!names.contains(name)) {
               names.add(name);
            }
         }
      }
      return names;
   }

   /**
    * The arenas of a pool: {@code default} is every playable arena, anything else reads
    * {@code voting.pools.<name>}. NULL means the pool does not exist — an existing but EMPTY list
    * is a real, if useless, pool.
    */
   List<Arena> poolArenas(final String pool) {
      // Config keys are matched case-insensitively and the first match wins; the pool argument is
      // expected lower-case already, since the default check below uses equals.
      final ConfigurationSection pools = config().getConfigurationSection("voting.pools");
      List<String> names = null;
      if (pools != null) {
         for (final String key : pools.getKeys(false)) {
            if (key.equalsIgnoreCase(pool)) {
               names = pools.getStringList(key);
               break;
            }
         }
      }
      // A non-empty configured list takes priority, even for the default pool. Names are sanitized
      // and looked up, and unknown names and repeats are skipped, so the result can be empty if no
      // listed name resolves.
      if (names != null && !names.isEmpty()) {
         final List<Arena> arenas = new ArrayList<>();
         for (final String name : names) {
            if (name == null) {
               continue;
            }
            final Arena arena = plugin.arenas().get(MapWorlds.sanitize(name));
            if (arena != null && !arenas.contains(arena)) {
               arenas.add(arena);
            }
         }
         return arenas;
      }
      // Reached with no list or an empty one: the default pool then always means every playable
      // arena, even if a "default" key lists nothing.
      if (DEFAULT_POOL.equals(pool)) {
         return new ArrayList<>(plugin.arenas().playable());
      }
      // For other pools, no key means the pool does not exist (null); a key with an empty list
      // gives an existing pool with no arenas.
      return names == null ? null : new ArrayList<>();
   }

   public boolean poolExists(final String pool) {
      // Lower-cased first so input such as "DEFAULT" reaches poolArenas in the form its default
      // check expects.
      return pool != null && poolArenas(pool.toLowerCase(Locale.ROOT)) != null;
   }

   /** The shown name of a pool — {@code default} has its own phrase; configured names are left alone. */
   String poolDisplay(final String pool) {
      return DEFAULT_POOL.equals(pool) ? plugin.msg().raw("vote.pool.default") : pool;
   }

   private static String normalizePool(final String pool) {
      // Null, empty or whitespace-only input means the default pool; anything else is trimmed and
      // lower-cased, so " Desert " and "desert" share one queue.
      return pool == null || pool.isBlank() ? DEFAULT_POOL : pool.trim().toLowerCase(Locale.ROOT);
   }

   /** Offered to a queue only if the arena is ready, its map exists and is not busy, and a room can open. */
   boolean available(final Arena arena) {
      // The null check comes first so callers can pass the result of an arena lookup for a name
      // that no longer exists. This test runs on roll, on vote, every tick and at resolve, because
      // a map can turn busy or disabled while players wait.
      return arena != null
            && arena.enabled()
            && arena.readinessProblem() == null
            && arena.capacity() >= 1
            && plugin.maps().mapExists(arena.name())
            && !plugin.maps().isMapBusy(arena.name())
            && plugin.games().canOpenRoom(arena);
   }

   // ------------------------------------------------------------------------------------------
   // Queries
   // ------------------------------------------------------------------------------------------

   public boolean isQueued(final UUID uuid) {
      return byPlayer.containsKey(uuid);
   }

   public int queued(final String pool) {
      final MapVoteQueue queue = queues.get(normalizePool(pool));
      return queue == null ? 0 : queue.players.size();
   }

   /** Seconds left on the pool's countdown, or -1 while none runs. */
   public int countdownOf(final String pool) {
      final MapVoteQueue queue = queues.get(normalizePool(pool));
      // Returns -1 both when the pool has no queue and when its queue is still waiting for
      // players.
      return queue == null ? -1 : queue.countdown;
   }

   public List<String> optionsOf(final UUID uuid) {
      final MapVoteQueue queue = byPlayer.get(uuid);
      // A copy, so callers cannot change the queue's rotation.
      return queue == null ? List.of() : new ArrayList<>(queue.options);
   }

   /**
    * The capacity shown for a queue: the {@code voting.max-players} override if set, else the
    * biggest capacity among the queue's available options, falling back to the pool's available
    * arenas.
    */
   public int maxPlayersFor(final String pool) {
      // Any positive override wins outright; zero or a negative value means compute from the
      // arenas.
      final int override = config().getInt("voting.max-players", 0);
      if (override > 0) {
         return override;
      }
      final String name = normalizePool(pool);
      int biggest = 0;
      final MapVoteQueue queue = queues.get(name);
      if (queue != null) {
         for (final String option : queue.options) {
            final Arena arena = plugin.arenas().get(option);
            if (available(arena)) {
               biggest = Math.max(biggest, arena.capacity());
            }
         }
      }
      // Example: options a (capacity 8) and b (12) with b busy give 8. Only when no option is
      // available, or there is no queue yet, does the whole pool decide.
      if (biggest == 0) {
         final List<Arena> poolList = poolArenas(name);
         if (poolList != null) {
            for (final Arena arena : poolList) {
               if (available(arena)) {
                  biggest = Math.max(biggest, arena.capacity());
               }
            }
         }
      }
      // Never below 1, so a pool with nothing available reports 1 rather than 0.
      return Math.max(1, biggest);
   }

   // ------------------------------------------------------------------------------------------
   // Membership
   // ------------------------------------------------------------------------------------------

   /**
    * Joins the named pool's queue, creating it when needed. The first joiner opens a fresh roll;
    * everyone after them votes on the same rotation. Joining another pool moves the player over.
    */
   public boolean join(final Player player, final String pool) {
      final UUID uuid = player.getUniqueId();
      if (!enabled()) {
         plugin.msg().send(player, "vote.disabled");
         return false;
      }
      final String name = normalizePool(pool);
      final List<Arena> poolList = poolArenas(name);
      if (poolList == null) {
         // The unknown-pool message shows the player's raw input when there is one, not the
         // normalized name.
         plugin.msg().send(player, "vote.unknown-pool", "pool", pool == null ? name : pool);
         return false;
      }
      final MapVoteQueue current = byPlayer.get(uuid);
      // Re-joining the same pool changes nothing: it reminds the player and reopens their menu.
      if (current != null && current.pool.equals(name)) {
         plugin.msg().send(player, "vote.already-queued", "pool", poolDisplay(name));
         openMenu(player);
         return false;
      }
      // A join needs at least one arena available right now; an empty pool and a pool whose arenas
      // are all unavailable get different messages.
      boolean anyFree = false;
      for (final Arena arena : poolList) {
         if (available(arena)) {
            anyFree = true;
            break;
         }
      }
      if (!anyFree) {
         plugin.msg().send(player, poolList.isEmpty() ? "vote.no-arenas" : "vote.no-free-arenas", "pool", poolDisplay(name));
         return false;
      }
      final MapVoteQueue existing = queues.get(name);
      // Only an existing queue can be full; a player moving in from another pool counts against
      // this pool's limit, never their old one.
      if (existing != null && existing.players.size() >= maxPlayersFor(name)) {
         plugin.msg().send(player, "vote.queue-full", "pool", poolDisplay(name), "max", maxPlayersFor(name));
         return false;
      }
      // Validation passed. Everything below MOVES the player from the old queue to the new one,
      // or stages them fresh — and the checks have no side effects, so a rejected join changed nothing.
      player.closeInventory();
      // A move leaves the player's staged state and items as they are: no prepare and no
      // returnHome, only the old queue's membership, menu and bar are dropped. The two-argument
      // remove deletes the pool entry only if it still maps to this queue.
      if (current != null) {
         current.remove(uuid);
         menus.remove(uuid);
         Platform.get().hideBossBar(player, current.bar);
         if (current.players.isEmpty()) {
            queues.remove(current.pool, current);
         } else {
            refresh(current); // The old queue lost a waiter; keep its countdown honest.
         }
      } else if (!plugin.games().enterQueue(player)) {
         return false;
      } else {
         prepare(player); // Staging for a fresh queue entry — never on a move.
      }
      MapVoteQueue queue = queues.get(name);
      if (queue == null) {
         // The node mode is fixed when the queue is created; tick dissolves the queue if the mode
         // later differs.
         queue = new MapVoteQueue(name, plugin.games().dedicated());
         queues.put(name, queue);
         // A new queue rolls its options at once, so the first refresh already shows a rotation.
         reroll(queue);
      }
      queue.players.add(uuid);
      // For a move, this replaces the player's old queue mapping.
      byPlayer.put(uuid, queue);
      Platform.get().showBossBar(player, queue.bar);
      plugin.msg().send(player, "vote.joined",
         "pool", poolDisplay(name), "count", queue.players.size(), "min", minPlayers());
      // Other members get the count after the new player was added.
      for (final UUID other : queue.players) {
         final Player otherPlayer = Bukkit.getPlayer(other);
         if (otherPlayer != null && !other.equals(uuid)) {
            plugin.msg().send(otherPlayer, "vote.joined-others",
               "player", player.getName(), "count", queue.players.size(), "max", maxPlayersFor(name));
         }
      }
      // refresh only redraws; the countdown, if enough players now wait, starts on the next tick.
      refresh(queue);
      if (openMenuOnJoin()) {
         openMenu(player);
      }
      // Remember the pool for a later play-again.
      PlayAgain.noteVote(plugin, uuid, name);
      return true;
   }

   /**
    * Stages a fresh voter: out of any vehicle, inventory cleared on a dedicated node or moved to
    * the lobby otherwise, healed, fed, effects removed, and given the vote items.
    */
   private void prepare(final Player player) {
      player.closeInventory();
      // Dismounted before any teleport to the lobby below.
      if (player.isInsideVehicle()) {
         player.leaveVehicle();
      }
      // On a dedicated node the inventory is cleared in place; otherwise nothing is cleared here
      // and the player is only moved, and only if a lobby with a loaded world is set.
      if (plugin.games().dedicated()) {
         player.getInventory().clear();
      } else {
         final Location lobby = plugin.games().lobbyLocation();
         if (lobby != null && lobby.getWorld() != null) {
            player.teleport(lobby);
         }
      }
      player.setGameMode(GameMode.ADVENTURE);
      // Full health, food at its maximum of 20, no burning and no fall distance carried into the
      // queue.
      player.setHealth(Compat.maxHealth(player));
      player.setFoodLevel(20);
      player.setFireTicks(0);
      player.setFallDistance(0f);
      for (final PotionEffect effect : player.getActivePotionEffects()) {
         player.removePotionEffect(effect.getType());
      }
      // The vote items are given last, after the dedicated inventory clear above.
      MapVoteItems.give(plugin, player);
   }

   /** Leaves the queue. False when there was no queue to leave. */
   public boolean leave(final Player player, final boolean silent) {
      final MapVoteQueue queue = byPlayer.get(player.getUniqueId());
      if (queue == null) {
         return false;
      }
      // The queue was captured before removal, so the players left behind still get a refreshed
      // bar and menus; if this was the last player, the refresh touches a queue already gone from
      // queues.
      removeFromQueue(player.getUniqueId());
      returnHome(player, queue.dedicated);
      if (!silent) {
         plugin.msg().send(player, "vote.left");
      }
      refresh(queue);
      return true;
   }

   /** Removes a quitting player from their queue and strips the vote items; no return home here. */
   void handleQuit(final Player player) {
      final MapVoteQueue queue = byPlayer.get(player.getUniqueId());
      if (queue == null) {
         return;
      }
      removeFromQueue(player.getUniqueId());
      // A quitting player loses only the items: no teleport, snapshot restore or message.
      MapVoteItems.remove(player);
      refresh(queue);
   }

   private void removeFromQueue(final UUID uuid) {
      // byPlayer decides which queue to leave; the menu entry is dropped even when the player was
      // not queued.
      final MapVoteQueue queue = byPlayer.remove(uuid);
      menus.remove(uuid);
      if (queue == null) {
         return;
      }
      queue.remove(uuid);
      final Player player = Bukkit.getPlayer(uuid);
      if (player != null) {
         // The bar is hidden only for online players.
         Platform.get().hideBossBar(player, queue.bar);
      }
      if (queue.players.isEmpty()) {
         // The two-argument remove deletes the pool entry only if it still maps to this queue
         // object.
         queues.remove(queue.pool, queue);
      }
   }

   /**
    * Puts a player home after they left a vote queue: remove the vote items, close the menu,
    * then either restore the pending snapshot or send them to the lobby (dedicated).
    * No-op beyond the items if the player is already in a game.
    */
   private void returnHome(final Player player, final boolean dedicated) {
      MapVoteItems.remove(player);
      final GameManager games = plugin.games();
      // A player already in a game keeps their place: only the vote items are removed.
      if (games.gameOf(player.getUniqueId()) != null) {
         return; // A game already owns the player.
      }
      player.closeInventory();
      // A pending snapshot always wins. Without one, the player goes to the lobby if the node is
      // dedicated now or was when the queue was made, and otherwise stays where they are.
      if (games.hasPendingSnapshot(player.getUniqueId())) {
         games.restoreSnapshot(player);
      } else if (games.dedicated() || dedicated) {
         games.sendToLobby(player);
      }
   }

   /** Everyone back home, the queue gone — the pool vanished, voting was disabled or the mode changed. */
   private void dissolve(final MapVoteQueue queue, final String messageKey) {
      for (final UUID uuid : new ArrayList<>(queue.players)) {
         final Player player = Bukkit.getPlayer(uuid);
         // Each player is removed first, then sent home and told why; offline players are just
         // removed.
         removeFromQueue(uuid);
         if (player == null) {
            continue;
         }
         returnHome(player, queue.dedicated);
         plugin.msg().send(player, messageKey);
      }
      // Also covers a queue whose players list was already empty.
      queues.remove(queue.pool, queue);
   }

   // ------------------------------------------------------------------------------------------
   // Menu and votes
   // ------------------------------------------------------------------------------------------

   public void openMenu(final Player player) {
      final MapVoteQueue queue = byPlayer.get(player.getUniqueId());
      if (queue == null) {
         plugin.msg().send(player, "vote.not-queued");
         return;
      }
      // A new menu replaces any earlier one for this viewer; renderMenus later redraws every menu
      // tied to the same queue.
      final MapVoteMenu menu = new MapVoteMenu(plugin, this, queue, player.getUniqueId());
      menus.put(player.getUniqueId(), menu);
      player.openInventory(menu.getInventory());
   }

   void menuClosed(final UUID uuid, final MapVoteMenu menu) {
      // The two-argument remove keeps a newer menu when an older one reports its close late.
      menus.remove(uuid, menu);
   }

   /** Casts (or re-casts) a vote for an option given by position or name. */
   public void vote(final Player player, final String input) {
      final UUID uuid = player.getUniqueId();
      final MapVoteQueue queue = byPlayer.get(uuid);
      if (queue == null) {
         plugin.msg().send(player, "vote.not-queued");
         return;
      }
      // match returns the option's stored name, which is also how votes are keyed.
      final String arena = match(queue, input);
      if (arena == null) {
         final List<String> names = new ArrayList<>();
         for (final String name : queue.options) {
            names.add(displayOf(name));
         }
         plugin.msg().send(player, "vote.unknown-option", "arena", input, "options", String.join(", ", names));
         return;
      }
      // Checked again at vote time, since the option may have become unavailable after the roll.
      if (!available(plugin.arenas().get(arena))) {
         plugin.msg().send(player, "vote.option-unavailable", "arena", displayOf(arena));
         return;
      }
      // put returns the previous vote: voting the same option twice only tells the player so,
      // while a different option replaces the old vote and is announced.
      if (arena.equals(queue.votes.put(uuid, arena))) {
         plugin.msg().send(player, "vote.already-voted", "arena", displayOf(arena));
         return;
      }
      // The count already includes this vote.
      plugin.msg().send(player, "vote.voted", "arena", displayOf(arena), "votes", queue.votesFor(arena));
      plugin.msg().playSound(player, "vote-cast", "ui.button.click 1 1.4");
      for (final UUID other : queue.players) {
         final Player otherPlayer = Bukkit.getPlayer(other);
         if (otherPlayer != null && !other.equals(uuid)) {
            plugin.msg().send(otherPlayer, "vote.voted-others",
               "player", player.getName(), "arena", displayOf(arena), "votes", queue.votesFor(arena));
         }
      }
      refresh(queue);
   }

   /** A button position (1-based), a map name, or a display name (stripped via MapVoteMenu.strip). */
   private String match(final MapVoteQueue queue, final String input) {
      if (input == null || input.isBlank()) {
         return null;
      }
      final String trimmed = input.trim();
      try {
         // Numeric input is only ever read as a 1-based position: with options [a, b, c], "2"
         // gives b and "4" gives null without trying the name forms.
         final int position = Integer.parseInt(trimmed);
         return position >= 1 && position <= queue.options.size() ? queue.options.get(position - 1) : null;
      } catch (final NumberFormatException ignored) {
         // Not a position — try the name forms below.
      }
      // Names are tried as typed and in sanitized form, before display names.
      final String sanitized = MapWorlds.sanitize(trimmed);
      for (final String name : queue.options) {
         if (name.equalsIgnoreCase(trimmed) || name.equalsIgnoreCase(sanitized)) {
            return name;
         }
      }
      for (final String name : queue.options) {
         // Display names are compared with formatting stripped and trimmed, case-insensitively.
         if (MapVoteMenu.strip(displayOf(name)).trim().equalsIgnoreCase(trimmed)) {
            return name;
         }
      }
      return null;
   }

   private String displayOf(final String name) {
      // An arena that no longer exists shows its raw name.
      final Arena arena = plugin.arenas().get(name);
      return arena == null ? name : arena.displayName();
   }

   /** Rolls fresh options for the queue and drops every vote cast on the previous rotation. */
   private void reroll(final MapVoteQueue queue) {
      // poolArenas always returns a new list, so the shuffle below leaves the arena registry's
      // order alone.
      final List<Arena> pool = poolArenas(queue.pool);
      final List<String> options = new ArrayList<>();
      if (pool != null) {
         Collections.shuffle(pool);
         for (final Arena arena : pool) {
            // Takes the first available arenas in shuffled order up to optionCount: with 6 of 10
            // available and 4 options, 4 random available ones; with only 2 available, just those
            // 2.
            if (options.size() >= optionCount()) {
               break;
            }
            if (available(arena)) {
               options.add(arena.name());
            }
         }
      }
      // The options list is refilled in place rather than replaced.
      queue.options.clear();
      queue.options.addAll(options);
      // Votes name options of the old rotation, so all are dropped; the all-voted flag resets so
      // the next shortcut is announced again.
      queue.votes.clear();
      queue.allVotedNotice = false;
   }

   // ------------------------------------------------------------------------------------------
   // The per-second tick
   // ------------------------------------------------------------------------------------------

   private void tick() {
      if (queues.isEmpty()) {
         return;
      }
      for (final MapVoteQueue queue : new ArrayList<>(queues.values())) {
         // Each queue is guarded on its own so one failing queue does not skip the others this
         // second.
         try {
            tick(queue);
         } catch (final RuntimeException problem) {
            plugin.getLogger().log(Level.SEVERE, "Error in the map vote queue '" + queue.pool + "'", problem);
         }
      }
   }

   private void tick(final MapVoteQueue queue) {
      final GameManager games = plugin.games();
      // Membership hygiene first: offline players and players already in a game leave the queue.
      for (final UUID uuid : new ArrayList<>(queue.players)) {
         final Player player = Bukkit.getPlayer(uuid);
         if (player == null || !player.isOnline()) {
            removeFromQueue(uuid);
            continue;
         }
         if (games.gameOf(uuid) != null) {
            removeFromQueue(uuid);
            // removeFromQueue does not touch items, so players who reached a game lose them here.
            MapVoteItems.remove(player);
         }
      }
      // removeFromQueue drops an emptied queue from the map, but this object is still held here.
      if (!queues.containsKey(queue.pool)) { // Emptied by the membership hygiene above.
         return;
      }
      if (queue.dedicated != games.dedicated()) {
         dissolve(queue, "vote.mode-changed");
         return;
      }
      if (!enabled()) {
         dissolve(queue, "vote.disabled");
         return;
      }
      // A map can become unavailable while queued: when no option is left, roll new ones.
      boolean anyFree = false;
      // If no option in the rotation is still available, a reroll replaces it and clears every
      // vote.
      for (final String option : queue.options) {
         if (available(plugin.arenas().get(option))) {
            anyFree = true;
            break;
         }
      }
      if (!anyFree) {
         reroll(queue);
         anyFree = !queue.options.isEmpty();
         renderMenus(queue);
      }
      // A countdown needs at least one option and enough players; dropping below either cancels
      // it, announced only if one was running.
      if (!anyFree || queue.players.size() < minPlayers()) {
         if (queue.countdown >= 0) {
            broadcast(queue, "vote.countdown-cancelled");
         }
         queue.countdown = -1;
         updateBar(queue);
         return;
      }
      // On start, total keeps the full length for the bar's progress; the first second shows the
      // full value and counting down begins on the next tick.
      if (queue.countdown < 0) {
         queue.total = countdownSeconds();
         queue.countdown = queue.total;
         broadcast(queue, "vote.countdown-started", "seconds", queue.countdown);
      } else {
         queue.countdown--;
      }
      // Everyone voted: shorten the rest of the countdown to the grace period.
      final int grace = allVotedSeconds();
      // Example: with grace 5, when all 4 players have voted at 22 seconds left, the countdown
      // jumps to 5; the notice is sent once per rotation.
      if (grace > 0 && queue.votes.size() >= queue.players.size() && queue.countdown > grace) {
         queue.countdown = grace;
         if (!queue.allVotedNotice) {
            broadcast(queue, "vote.all-voted", "seconds", grace);
         }
         queue.allVotedNotice = true;
      }
      if (queue.countdown <= 0) {
         resolve(queue);
         return;
      }
      // A tick sound plays at 10 seconds and at 5, 4, 3, 2 and 1.
      if (queue.countdown <= 5 || queue.countdown == 10) { // the vote clock, not the game one
         for (final UUID uuid : queue.players) {
            final Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
               plugin.msg().playSound(player, "vote-countdown", "block.note_block.hat 1 1.2");
            }
         }
      }
      updateBar(queue);
   }

   private void resolve(final MapVoteQueue queue) {
      final List<String> order = new ArrayList<>(queue.options);
      // Shuffle first, then the sort, which keeps equal elements in their order, so ties end up
      // random: a:2, b:2, c:0 puts a or b first with equal chance and c last.
      Collections.shuffle(order); // The vote tie-break: no preference for the roll order.
      order.sort((a, b) -> Integer.compare(queue.votesFor(b), queue.votesFor(a)));
      Arena winner = null;
      for (final String name : order) {
         final Arena arena = plugin.arenas().get(name);
         // The most-voted available option wins; a leader that became unavailable passes to the
         // next, and with no votes at all a random available option wins.
         if (available(arena)) {
            winner = arena;
            break;
         }
      }
      if (winner == null) { // No option is available any more: fresh roll.
         broadcast(queue, "vote.no-winner");
         reroll(queue);
         queue.countdown = -1;
         refresh(queue);
         return;
      }
      final GameManager games = plugin.games();
      final int votes = queue.votesFor(winner.name());
      broadcast(queue, "vote.winner", "arena", winner.displayName(), "votes", votes);
      // One room is picked for all players moved by this resolve.
      final int room = games.freeRoom(winner);
      final int max = winner.capacity();
      for (final UUID uuid : firstThatFit(queue, max)) {
         final Player player = Bukkit.getPlayer(uuid);
         // Every selected player leaves the queue first, even if offline or already in a game.
         removeFromQueue(uuid);
         if (player == null || games.gameOf(uuid) != null) {
            continue;
         }
         MapVoteItems.remove(player);
         player.closeInventory();
         plugin.msg().playSound(player, "vote-winner", "entity.player.levelup 0.7 1.2");
         if (!games.dedicated() && !games.hasPendingSnapshot(uuid)) {
            continue; // Not dedicated and no pending snapshot: this player is not moved.
         }
         boolean joined;
         try {
            // An exception counts as a failed join.
            joined = games.joinFromQueue(player, winner.name(), room);
         } catch (final RuntimeException problem) {
            plugin.getLogger().log(Level.SEVERE, "Could not move " + player.getName()
               + " from the map vote to " + winner.name() + " #" + room, problem);
            joined = false;
         }
         // Failed and still in no game: the player is sent home and told.
         if (!joined && games.gameOf(uuid) == null) {
            returnHome(player, queue.dedicated);
            plugin.msg().send(player, "vote.join-failed", "arena", winner.displayName());
         }
      }
      // Called once after all moves, not per player.
      plugin.membershipChanged();
      // removeFromQueue deleted the queue when its last player was moved.
      if (!queues.containsKey(queue.pool)) {
         return; // Every voter was moved: the queue is already gone.
      }
      // Overflow re-votes: the rest keep waiting with a fresh rotation.
      reroll(queue);
      // Reset so the next tick starts a new countdown if enough players remain.
      queue.countdown = -1;
      broadcast(queue, "vote.overflow", "arena", winner.displayName(), "max", max);
      refresh(queue);
   }

   /**
    * Fill under the room cap: walk the queue in join order and take each player together with
    * their queued party members while the group still fits — a party that does not fit stays
    * waiting as a whole instead of splitting across two arenas.
    */
   private List<UUID> firstThatFit(final MapVoteQueue queue, final int max) {
      final Teams teams = Teams.get();
      final List<UUID> moved = new ArrayList<>();
      final Set<UUID> taken = new HashSet<>();
      for (final UUID uuid : queue.players) {
         // Stops as soon as the room is full.
         if (moved.size() >= max) {
            break;
         }
         // Skips a player already taken as part of an earlier player's party.
         if (!taken.add(uuid)) {
            continue; // Already handled as another voter's party member.
         }
         final List<UUID> group = new ArrayList<>();
         group.add(uuid);
         if (teams != null) {
            // Only party members waiting in this same queue join the group; without Teams,
            // everyone is taken solo.
            for (final UUID ally : teams.parties().membersOf(uuid)) {
               if (!ally.equals(uuid) && queue.players.contains(ally) && taken.add(ally)) {
                  group.add(ally);
               }
            }
         }
         // Example: with max 4 and 1 already moved, a party of 6 adds its first 3; the members
         // left over are still marked taken, so they stay queued.
         if (group.size() > max) {
            // A party bigger than the entire room: take as many as fit, the rest re-vote.
            for (final UUID member : group) {
               if (moved.size() < max) {
                  moved.add(member);
               }
            }
         } else if (moved.size() + group.size() <= max) {
            moved.addAll(group);
         }
      }
      return moved;
   }

   // ------------------------------------------------------------------------------------------
   // Feedback
   // ------------------------------------------------------------------------------------------

   private void broadcast(final MapVoteQueue queue, final String key, final Object... args) {
      for (final UUID uuid : queue.players) {
         final Player player = Bukkit.getPlayer(uuid);
         if (player != null) {
            plugin.msg().send(player, key, args);
         }
      }
   }

   private void refresh(final MapVoteQueue queue) {
      updateBar(queue);
      renderMenus(queue);
   }

   /**
    * ONE boss bar for the whole queue: red without options, blue while waiting for players,
    * green during the countdown.
    */
   private void updateBar(final MapVoteQueue queue) {
      final int players = queue.players.size();
      // Red and full when the rotation is empty.
      if (queue.options.isEmpty()) {
         // Nothing rolls: an empty pool or only unavailable maps.
         queue.bar.name(plugin.msg().component("vote.bar.no-arenas",
            "count", players, "pool", poolDisplay(queue.pool)));
         queue.bar.progress(1f);
         queue.bar.color(BossBar.Color.RED);
         return;
      }
      if (queue.countdown < 0) {
         final int min = minPlayers();
         queue.bar.name(plugin.msg().component("vote.bar.waiting",
            "count", players, "min", min, "max", maxPlayersFor(queue.pool), "pool", poolDisplay(queue.pool)));
         // Fills toward the minimum: 1 player of a required 2 gives 0.5, clamped to 0..1.
         queue.bar.progress(Math.max(0f, Math.min(1f, (float) players / Math.max(1, min))));
         queue.bar.color(BossBar.Color.BLUE);
         return;
      }
      // With no votes yet, the bar shows the no-votes phrase and 0 votes.
      final String leader = queue.leader();
      final String name = leader == null ? plugin.msg().raw("vote.bar.no-votes") : displayOf(leader);
      queue.bar.name(plugin.msg().component("vote.bar.countdown",
         "seconds", queue.countdown, "arena", name,
         "votes", leader == null ? 0 : queue.votesFor(leader),
         "count", players, "voted", queue.votes.size(), "pool", poolDisplay(queue.pool)));
      // Remaining share of the full countdown: 15 of 30 gives 0.5; a grace-shortened 5 of 30 gives
      // about 0.17.
      queue.bar.progress(Math.max(0f, Math.min(1f, (float) queue.countdown / Math.max(1, queue.total))));
      queue.bar.color(BossBar.Color.GREEN);
   }

   private void renderMenus(final MapVoteQueue queue) {
      // Copied because stale entries are removed during the loop.
      for (final Map.Entry<UUID, MapVoteMenu> entry : new ArrayList<>(menus.entrySet())) {
         final MapVoteMenu menu = entry.getValue();
         // Menus are matched by queue identity, not by pool name.
         if (menu.queue != queue) {
            continue;
         }
         final Player viewer = Bukkit.getPlayer(entry.getKey());
         // A menu no longer shown to its player is dropped rather than redrawn.
         if (viewer == null || !menu.getInventory().getViewers().contains(viewer)) {
            menus.remove(entry.getKey(), menu);
            continue;
         }
         menu.render();
      }
   }
}
