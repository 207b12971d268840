/*
 * Lets a player who is watching a round rejoin a new one, queue for one or stay as a spectator,
 * and sends each finisher a delayed personal summary. One lazily created instance holds the
 * per-player state: the last preference, pending wishes tied to the round they were made in,
 * keep-watching requests and per-round tallies. Static entry points from commands, round hooks and
 * the join flow go through instance(plugin), which registers the quit listener and attaches the
 * instance to the StatsStore so that kill, win, play and point events feed the tallies.
 * gameFinished ranks the places and schedules sendSummaries, which consumes those tallies;
 * takePending lets a newly opened room consume a matching wish.
 */
package com.jaldevik.hungergames.game;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.arena.Arena;
import com.jaldevik.hungergames.mastery.MasteryManager;
import com.jaldevik.hungergames.network.GameServerRole;
import com.jaldevik.hungergames.network.LobbyRole;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.stats.StatsExtension;
import com.jaldevik.hungergames.stats.StatsStore;
import com.jaldevik.hungergames.util.Msg;
import com.jaldevik.hungergames.vote.MapVoteCommand;
import com.jaldevik.hungergames.vote.MapVoteManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * "Play again": lets a watcher re-join without the lobby round-trip.
 *
 * <ul>
 *   <li>{@link #again} — join the next game (or queue for it);</li>
 *   <li>{@link #watch} — stay put, keep watching;</li>
 *   <li>{@link #queueAfterGame} — queue a wish for a specific arena that is
 *       consumed once that room opens;</li>
 *   <li>the chat buttons and the post-game summary.</li>
 * </ul>
 * Pending wishes are consumed through {@link #takePending}. The class also
 * remembers what each player joined or voted for last ({@link #noteJoin},
 * {@link #noteVote}).
 */
public final class PlayAgain implements Listener, StatsExtension {

    /** Wait between a game's end and its personal summary. */
    private static final long SUMMARY_DELAY_TICKS = 40L;

    /**
     * What {@code again} should target: a specific arena by name
     * ({@link #vote} false, null = "any open one") or the map vote
     * ({@link #vote} true; {@link #pool} optionally names the pool).
     *
     * <p>{@link #BEST} ("best room, any map") is the fallback for players
     * with no remembered vote.
     */
    public record Target(String arena, boolean vote, String pool) {
        /**
         * Null arena with vote false: again passes null on to join, hasOpenRoom and
         * rejoinFromWatch, and no map vote is involved.
         */
        static final Target BEST = new Target(null, false, null);
    }

    /** A wish held until a room opens, tied to the game it was made from. */
    private record Pending(Target target, Game game) {}

    /** In-memory per-player tally of the game currently being played; it only
     *  feeds the summary. {@link #game} is the round it belongs to. */
    private static final class Tally {
        /**
         * Compared by identity in tally() and sendSummaries, so a tally built for an earlier Game
         * object is never shown for a later one.
         */
        final Game game;
        /**
         * Net points for the round: kill amounts gained, minus amounts lost as a victim, plus win
         * and awarded points; it can be negative.
         */
        int points;
        int kills;
        /**
         * Set only by onGamePlayed; xp() reports -1 unless this is true.
         */
        boolean played;
        boolean won;

        Tally(Game game) {
            this.game = game;
        }
    }

    /**
     * Shared by all static entry points; forget, keepsWatching and takePending read it without
     * creating it, so they do nothing before the first instance(plugin) call.
     */
    private static PlayAgain instance;

    private final HungerGamesPlugin plugin;
    /** What each player joined or voted for most recently; cleared on quit. */
    private final Map<UUID, Target> last = new HashMap<>();
    /** Wish queue, one entry per player: a second wish supersedes the first.
     *  Each entry records the {@link Game} it was made from so only the
     *  matching round's room can consume it. */
    private final Map<UUID, Pending> pending = new HashMap<>();
    /** Players who asked to keep watching at the next map (no rejoin). */
    private final Set<UUID> keepWatching = new HashSet<>();
    /** This-game tallies for the summary, built from StatsStore extension
     *  events while a round runs. A stale tally is replaced lazily the next
     *  time the player is credited within a new round. */
    private final Map<UUID, Tally> tallies = new HashMap<>();
    /** The current {@link StatsStore} this facade extends. */
    private StatsStore store;

    private PlayAgain(HungerGamesPlugin plugin) {
        this.plugin = plugin;
    }

    /** Lazily created on first use and replaced when the plugin instance
     *  changes; re-attaches to the current stats store each time. */
    private static PlayAgain instance(HungerGamesPlugin plugin) {
        PlayAgain pa = instance;
        // The plugin is compared by identity, so a new plugin object gets a fresh instance with
        // empty maps, and any earlier wishes and tallies are not carried over.
        if (pa == null || pa.plugin != plugin) {
            pa = new PlayAgain(plugin);
            instance = pa;
            // Only an enabled plugin can register listeners.
            if (plugin.isEnabled()) {
                Bukkit.getPluginManager().registerEvents(pa, plugin);
            }
        }
        // Runs on every call, not only on creation, so a replaced stats store is picked up the
        // next time any entry point goes through here.
        pa.attachStats();
        return pa;
    }

    private void attachStats() {
        StatsStore current = plugin.stats();
        // A null store leaves any existing attachment in place; the same store needs no work.
        if (current == null || current == store) {
            return;
        }
        if (store != null) {
            // Detaching first keeps this instance registered with at most one store at a time.
            store.removeExtension(this);
        }
        current.addExtension(this);
        store = current;
    }

    // ------------------------------------------------------- memory & queue

    static void noteJoin(HungerGamesPlugin plugin, UUID uuid) {
        // Stored as BEST rather than the joined arena, so a later again never targets a specific
        // map from join memory; only votes are remembered with content.
        PlayAgain pa = instance(plugin);
        // One preference space for both kinds of memory: a join overwrites a
        // remembered vote too (and vice versa below).
        pa.last.put(uuid, Target.BEST);
        // clearWish also drops keep-watching, so joining cancels a queued wish.
        pa.clearWish(uuid);
    }

    /** Records that the player just voted in {@code pool} and clears any
     *  pending wish: they made an explicit choice again. */
    public static void noteVote(HungerGamesPlugin plugin, UUID uuid, String pool) {
        PlayAgain pa = instance(plugin);
        // The pool may be null, meaning the vote had no named pool.
        pa.last.put(uuid, new Target(null, true, pool));
        pa.clearWish(uuid);
    }

    /** Drops the player's pending wish and keep-watching request. */
    static void forget(UUID uuid) {
        // Reads the field directly, so it never creates an instance just to forget someone.
        PlayAgain pa = instance;
        if (pa != null && uuid != null) {
            pa.clearWish(uuid);
        }
    }

    private void clearWish(UUID uuid) {
        pending.remove(uuid);
        keepWatching.remove(uuid);
    }

    /** True when the player asked to keep watching at the next map. */
    public static boolean keepsWatching(UUID uuid) {
        PlayAgain pa = instance;
        return pa != null && uuid != null && pa.keepWatching.contains(uuid);
    }

    /**
     * Wish consumed for {@code uuid} if it was aimed at {@code arena}'s round
     * {@code instanceId}; null otherwise.
     */
    static Target takePending(UUID uuid, Arena arena, int instanceId) {
        PlayAgain pa = instance;
        if (pa == null || uuid == null || arena == null) {
            return null;
        }
        Pending p = pa.pending.get(uuid);
        // Both the round number and the arena name, case-insensitively, must match; a wish made in
        // arena "Forest" round 3 is consumed only by a call for Forest with instanceId 3, while
        // instanceId 4 returns null and leaves the wish queued.
        if (p == null || p.game().instance() != instanceId
                || !p.game().arena().name().equalsIgnoreCase(arena.name())) {
            return null;
        }
        // Consuming also clears keep-watching, since the player now leaves spectating for the
        // room.
        pa.clearWish(uuid);
        return p.target();
    }

    /** Queues a wish for {@code arena} from the player's current game. */
    static void queueAfterGame(HungerGamesPlugin plugin, Player player, String arena) {
        PlayAgain pa = instance(plugin);
        Game game = plugin.games().gameOf(player.getUniqueId());
        // Players in no game cannot queue; they get no message.
        if (game == null) {
            return;
        }
        // put replaces any earlier wish from the same player.
        pa.pending.put(player.getUniqueId(), new Pending(new Target(arena, false, null), game));
        // Marked as watching so the end of the round does not send them away while the wish waits.
        pa.keepWatching.add(player.getUniqueId());
        plugin.msg().send(player, "play-again.queued-next");
    }

    // ------------------------------------------------------------ service rules

    /**
     * The arena a game server is bound to, or null when it has no role, picks
     * its arena automatically or lets players vote.
     */
    static String fixedArenaName() {
        GameServerRole role = GameServerRole.active();
        // Auto-pick and vote both leave the arena open, so only a fixed-arena role yields a name.
        if (role == null || role.config().arenaAuto() || role.config().arenaVote()) {
            return null;
        }
        return role.config().arena();
    }

    /** True when this server's game role has a restart pending. */
    static boolean restartPending() {
        GameServerRole role = GameServerRole.active();
        return role != null && role.restartPending();
    }

    // ------------------------------------------------------------- round hooks

    static void gameFinished(HungerGamesPlugin plugin, Game game, UUID winner, List<UUID> eliminated) {
        // Test runs get no summaries.
        if (game.testMode()) {
            return;
        }
        // Both switches default to on when the config key is absent.
        boolean summary = plugin.getConfig().getBoolean("play-again.summary", true);
        boolean buttons = buttons(plugin);
        if (!summary && !buttons) {
            // With both off nothing is scheduled, and this round's tallies stay until they are
            // replaced lazily or removed on quit.
            return;
        }
        PlayAgain pa = instance(plugin);
        // Ranking computed now, delivered shortly after the announcement.
        List<List<UUID>> places = game.finalPlaces(winner, eliminated);
        // 40 ticks is two seconds at the standard twenty ticks per second.
        Bukkit.getScheduler().runTaskLater(plugin,
                () -> pa.sendSummaries(game, places, summary, buttons), SUMMARY_DELAY_TICKS);
    }

    private void sendSummaries(Game game, List<List<UUID>> places, boolean summary, boolean buttons) {
        // The delayed task can run after the plugin was disabled; nothing is sent then.
        if (!plugin.isEnabled()) {
            return;
        }
        com.jaldevik.hungergames.util.Msg msg = plugin.msg();
        // Stays null when summaries are off; it is only read inside the summary branch.
        Component header = null;
        if (summary) {
            // The header's hover carries the podium.
            header = Msg.color(msg.raw("play-again.summary.header",
                            "map", game.arena().displayName()))
                    .hoverEvent(HoverEvent.showText(Msg.color(top(game, places))));
        }
        // Each inner list is one place, with tied players sharing it, and "places" is the number
        // of places, not players: for [[A],[B,C],[D]], A gets 1 of 3, B and C get 2 of 3, and D
        // gets 3 of 3.
        for (int i = 0; i < places.size(); i++) {
            final int place = i + 1;
            for (UUID uuid : places.get(i)) {
                Tally t = tallies.get(uuid);
                // The tally is removed before the online and other-round checks, so each round's
                // tally is consumed at most once here, even for players who get no message.
                if (t != null && t.game == game) {
                    tallies.remove(uuid);
                } else {
                    t = null; // no tally for this round
                }
                Player player = Bukkit.getPlayer(uuid);
                if (player == null || !player.isOnline()) {
                    continue; // offline players get no buttons/summaries
                }
                // Multi-room: they may already be in another round — never
                // print a finished round's summary over it.
                Game now = plugin.games().gameOf(uuid);
                // A null game, meaning they left, or this same game still gets the summary.
                if (now != null && now != game) {
                    continue;
                }
                if (summary) {
                    Platform.get().sendMessage(player, header);
                    msg.sendRaw(player, "play-again.summary.line",
                            "place", place, "places", places.size(),
                            "kills", game.kills(uuid),
                            "damage", Math.round(game.damageDealt(uuid)));
                    // Points gained or lost this round, shown with a sign.
                    int earned = t == null ? 0 : t.points;
                    // Negative values select the points-down key; zero and positive select
                    // points-up, so a player with no tally shows as up by 0.
                    String signed = msg.raw(earned < 0
                                    ? "play-again.summary.points-down"
                                    : "play-again.summary.points-up",
                            "points", earned);
                    // The XP suffix only appears for played rounds with mastery on.
                    long masteryXp = xp(uuid, t);
                    // Zero XP still prints the XP variant; only the -1 sentinel falls back.
                    if (masteryXp >= 0) {
                        msg.sendRaw(player, "play-again.summary.points-xp",
                                "points", signed, "xp", masteryXp);
                    } else {
                        msg.sendRaw(player, "play-again.summary.points", "points", signed);
                    }
                }
                if (buttons) {
                    // Buttons are sent even when summaries are off.
                    msg.sendRaw(player, "play-again.buttons.end");
                }
            }
        }
    }

    /** Round XP for one player's tally, or -1 when mastery is disabled or the
     *  player never played this round. */
    private long xp(UUID uuid, Tally tally) {
        MasteryManager mastery = plugin.mastery();
        if (tally == null || !tally.played || mastery == null) {
            return -1;
        }
        // Counts one game played, this tally's kills and one win or none.
        return mastery.xpFor(uuid, 1, tally.kills, tally.won ? 1 : 0);
    }

    /** The podium inside the header's hover: one line per place for the top
     *  three places (tied players on one line) with their combined kills. */
    private String top(Game game, List<List<UUID>> places) {
        com.jaldevik.hungergames.util.Msg msg = plugin.msg();
        List<String> lines = new ArrayList<>();
        lines.add(msg.raw("play-again.summary.top-header"));
        String sep = msg.raw("command.list-separator");
        // Fewer than three places shows only the places there are.
        for (int i = 0; i < Math.min(3, places.size()); i++) {
            List<String> names = new ArrayList<>();
            int kills = 0;
            for (UUID uuid : places.get(i)) {
                names.add(name(uuid));
                // Kills of tied players are summed into one number for the shared line.
                kills += game.kills(uuid);
            }
            lines.add(msg.raw("play-again.summary.top-line", "place", i + 1,
                    "player", String.join(sep, names), "kills", kills));
        }
        // Newline-joined because the result becomes the hover text of the header.
        return String.join("\n", lines);
    }

    private static String name(UUID uuid) {
        // The online name comes first, then the server's offline record, then "?" when neither
        // knows a name.
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            return online.getName();
        }
        String known = Bukkit.getOfflinePlayer(uuid).getName();
        return known != null ? known : "?";
    }

    // ------------------------------------------------- StatsStore extension

    /** The player's live tally for the current round, or null when they are
     *  in no game (or a test game); tallies from older rounds are replaced. */
    private Tally tally(UUID uuid) {
        // Without a game manager no tally is kept.
        if (uuid == null || plugin.games() == null) {
            return null;
        }
        Game game = plugin.games().gameOf(uuid);
        if (game == null || game.testMode()) {
            return null;
        }
        Tally t = tallies.get(uuid);
        // A tally from a different round is discarded here, so its counts never leak into the new
        // round.
        if (t == null || t.game != game) {
            t = new Tally(game);
            tallies.put(uuid, t);
        }
        return t;
    }

    @Override
    public void onKill(UUID killer, UUID victim, int place) {
        // Killer and victim are looked up separately; either may be in no game or a test game and
        // is then skipped.
        Tally k = tally(killer);
        if (k != null) {
            k.kills++;
            // The same place amount is added to the killer and subtracted from the victim; with
            // place 5, the killer gains 5 and the victim loses 5.
            k.points += place;
        }
        Tally v = tally(victim);
        if (v != null) {
            v.points -= place;
        }
    }

    @Override
    public void onGamePlayed(UUID uuid) {
        Tally t = tally(uuid);
        if (t != null) {
            t.played = true;
        }
    }

    @Override
    public void onWin(UUID uuid, int points) {
        Tally t = tally(uuid);
        if (t != null) {
            // won feeds the win count passed to xpFor.
            t.won = true;
            t.points += points;
        }
    }

    @Override
    public void onPointsAwarded(UUID uuid, int points) {
        Tally t = tally(uuid);
        if (t != null) {
            t.points += points;
        }
    }

    /**
     * MONITOR runs after other handlers, so this state is dropped last.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        last.remove(uuid);
        clearWish(uuid); // a wish must die with its owner
        // Dropping the tally means a player who quits and returns mid-round starts a new count.
        tallies.remove(uuid);
    }

    // ----------------------------------------------------- commands & buttons

    /** Players only: "watch", "mirar" or "stay" keeps watching, anything else
     *  plays again. */
    public static void command(HungerGamesPlugin plugin, CommandSender sender, String[] args) {
        // Console and other non-player senders only get the players-only message.
        if (!(sender instanceof Player player)) {
            plugin.msg().send(sender, "players-only");
            return;
        }
        PlayAgain pa = instance(plugin);
        // args[0] is the subcommand itself; a missing second argument becomes "", which plays
        // again.
        String sub = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        if (sub.equals("watch") || sub.equals("mirar") || sub.equals("stay")) {
            pa.watch(player);
        } else {
            pa.again(player);
        }
    }

    /** A spectator asking to stay: no rejoin, no queue — just
     *  "don't send me away when this round ends". */
    private void watch(Player player) {
        UUID uuid = player.getUniqueId();
        Game game = plugin.games().gameOf(uuid);
        // Alive players, players in no game and rounds that are already ending cannot ask to stay.
        if (game == null || !game.isSpectator(uuid) || game.phase() == GamePhase.ENDING) {
            plugin.msg().send(player, "not-in-game");
            return;
        }
        // Keep-watching is recorded without a pending wish, so no room will pull them in.
        keepWatching.add(uuid);
        plugin.msg().send(player, "play-again.watching");
    }

    private void again(Player player) {
        UUID uuid = player.getUniqueId();
        GameManager games = plugin.games();
        Game current = games.gameOf(uuid);
        // Resolved before branching so every path uses the same preference.
        Target target = target(uuid);
        if (current == null) {
            clearWish(uuid); // any wish is moot: the player joins now
            MapVoteManager vote = plugin.mapVotes();
            // A vote target while map votes are unavailable falls through to the plain join path
            // with a null arena.
            if (target.vote() && vote != null) {
                vote.join(player, target.pool());
            } else {
                // The network lobby handles the join where it applies, the
                // local queue otherwise.
                if (!LobbyRole.onJoinCommand(plugin, player, new String[]{"join"})) {
                    MapVoteCommand.onJoin(plugin, player, new String[]{"join"});
                    games.join(player, target.arena());
                }
            }
            // Called after either join path, whatever its outcome.
            plugin.membershipChanged();
            return;
        }
        // A player waiting in a game's queue cannot queue again.
        if (current.isWaiting(uuid)) {
            // Already queued for a game.
            plugin.msg().send(player, "already-in-game");
            return;
        }
        // Neither waiting nor watching means still alive in the round.
        if (!games.isWatching(uuid)) {
            // Alive on the field: "again" means after this round.
            plugin.msg().send(player, "play-again.still-playing");
            return;
        }
        // Watchers: rejoin when a room can open now, otherwise queue a wish.
        if (target.vote() ? !games.canOpenAnyRoom() : !games.hasOpenRoom(target.arena())) {
            // The wish is tied to the round being watched, so only that round's room can consume
            // it through takePending.
            pending.put(uuid, new Pending(target, current));
            keepWatching.add(uuid); // queueing implies wanting to keep watching
            plugin.msg().send(player, "play-again.queued-next");
            return;
        }
        // A false result gets the lobby hint only on a game server; elsewhere this method sends
        // nothing further.
        if (!games.rejoinFromWatch(player, target.arena(), 0, target.vote(), target.pool())
                && GameServerRole.active() != null) {
            // Not delivered to a room on a game server: point to the network lobby.
            plugin.msg().send(player, "play-again.network-lobby");
        }
    }

    /** Handles {@code join vote [pool]} from a watcher while map voting is
     *  enabled: rejoins through the vote, or queues the wish when no room can
     *  open. Returns false when the command is not handled here. */
    public static boolean onJoinVote(HungerGamesPlugin plugin, Player player, String[] args) {
        // args[0] is "join"; only a second argument of "vote", in any case, is handled.
        if (args.length < 2 || !args[1].equalsIgnoreCase("vote")) {
            return false;
        }
        MapVoteManager vote = plugin.mapVotes();
        UUID uuid = player.getUniqueId();
        // Returning false hands the command back to the normal join handling.
        if (vote == null || !vote.enabled() || !plugin.games().isWatching(uuid)) {
            return false;
        }
        PlayAgain pa = instance(plugin);
        // The pool is taken from the third argument as typed, with no case change.
        Target voteTarget = new Target(null, true, args.length > 2 ? args[2] : null);
        if (!plugin.games().canOpenAnyRoom()) {
            // Queue as a watcher, exactly like `again`.
            pa.pending.put(uuid, new Pending(voteTarget, plugin.games().gameOf(uuid)));
            pa.keepWatching.add(uuid);
            plugin.msg().send(player, "play-again.queued-next");
            return true;
        }
        // The rejoin result is ignored; the command counts as handled either way.
        plugin.games().rejoinFromWatch(player, null, 0, true, voteTarget.pool());
        return true;
    }

    /** Tab completion: suggests "watch" as the second argument. */
    public static void complete(String[] args, List<String> out) {
        // Only the second argument gets a suggestion; "mirar" and "stay" are accepted but not
        // suggested.
        if (args.length == 2) {
            out.add("watch");
        }
    }

    public static void helpLines(HungerGamesPlugin plugin, org.bukkit.command.CommandSender sender, List<String> out) {
        if (sender.hasPermission("hg.join")) {
            String line = plugin.msg().raw("play-again.help-line");
            // An empty message leaves the help line out entirely.
            if (!line.isEmpty()) {
                out.add(line);
            }
        }
    }

    /** A player's current preference. On a game server: the map vote when
     *  the role and the server allow voting, otherwise the role's fixed arena
     *  (or any). Elsewhere: the remembered vote while voting is enabled,
     *  otherwise {@link Target#BEST}. */
    private Target target(UUID uuid) {
        // Voting needs both a vote manager and its enabled flag.
        boolean voting = plugin.mapVotes() != null && plugin.mapVotes().enabled();
        GameServerRole server = GameServerRole.active();
        if (server != null) {
            // A voting role with voting disabled falls through to fixedArenaName, which returns
            // null for voting roles, so that player joins any arena.
            if (server.config().arenaVote() && voting) return new Target(null, true, null);
            return new Target(fixedArenaName(), false, null);
        }
        Target saved = last.get(uuid);
        // A remembered vote is ignored while voting is off; join memory is BEST and falls through
        // to BEST anyway.
        if (saved != null && saved.vote() && voting) return saved;
        return Target.BEST;
    }

    /** Whether the play-again chat buttons are shown (on by default). */
    private static boolean buttons(HungerGamesPlugin plugin) {
        // Defaults to on when the key is absent.
        return plugin.getConfig().getBoolean("play-again.buttons", true);
    }

    /** Death-time buttons, when enabled. */
    static void offerAfterDeath(HungerGamesPlugin plugin, Player player) {
        if (!buttons(plugin)) {
            return;
        }
        // The result is unused; the call ensures the quit listener and stats attachment exist
        // before the player's round ends.
        instance(plugin);
        plugin.msg().sendRaw(player, "play-again.buttons.death");
    }
}
