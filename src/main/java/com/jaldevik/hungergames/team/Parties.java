/*
 * Keeps player parties in memory and runs their whole life cycle: timed invites, acceptance,
 * leaving, kicking, promotion and disbanding, plus party chat and pulling members into the
 * leader's game. Every member UUID maps to one shared Party object in byMember, so all members see
 * the same leader and member set. Invites are stored apart from parties, keyed by the invited
 * player, and only become membership in accept, which also creates the inviter's party on demand.
 * Invite throttles, invite blocking and ignore lists are checked in front of invite. onQuit clears
 * a leaving player's invites in both directions before removing them from their party.
 */
package com.jaldevik.hungergames.team;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.util.Msg;
import com.jaldevik.hungergames.world.MapWorlds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.MetadataValue;

/**
 * In-memory parties: follow-the-leader grouping. The leader carries the party
 * around – joining a game brings their (online) members along.
 */
public final class Parties implements Listener {

    /**
     * One party's shared state; the same instance is stored under every member's UUID in byMember.
     * The leader is kept inside members: the constructor adds it, and every later reassignment
     * picks an existing member.
     */
    private static final class Party {
        UUID leader;
        /**
         * Insertion-ordered, so when the leader leaves, the longest-standing remaining member
         * takes over, and listings follow join order.
         */
        final Set<UUID> members = new LinkedHashSet<>();

        Party(UUID leader) {
            this.leader = leader;
            this.members.add(leader);
        }
    }

    private final HungerGamesPlugin plugin;
    /**
     * Member UUID to their party. A player is in a party exactly when they have an entry here, so
     * adding or removing a member means updating both this map and Party.members.
     */
    private final Map<UUID, Party> byMember = new HashMap<>();
    /** Pending invites by target player: inviter → expiry epoch millis. */
    private final Map<UUID, Map<UUID, Long>> invites = new HashMap<>();

    Parties(HungerGamesPlugin plugin) { this.plugin = plugin; }

    /** Forget every party and pending invite. */
    void clear() { byMember.clear(); invites.clear(); clearExtras(); }

    private boolean enabled() {
        // Parties are off whenever teams as a whole are off, whatever the party flag says; the
        // party flag defaults to on.
        return Teams.enabled(plugin) && plugin.getConfig().getBoolean("teams.party.enabled", true);
    }

    private int maxSize() {
        // Clamped to at least 2 so a party can always hold a leader plus one member; a configured
        // 1 or 0 still yields 2.
        return Math.max(2, plugin.getConfig().getInt("teams.party.max-size", 4));
    }

    // -----------------------------------------------------------------------
    // Queries
    // -----------------------------------------------------------------------

    /** The member's current leader, or null if they are not in a party. */
    public UUID leaderOf(UUID uuid) {
        // A null UUID is treated as not being in a party rather than being looked up.
        Party party = uuid == null ? null : byMember.get(uuid);
        return party == null ? null : party.leader;
    }

    /** A snapshot of the party members (empty when not in a party). */
    public List<UUID> membersOf(UUID uuid) {
        Party party = uuid == null ? null : byMember.get(uuid);
        // Copied so callers cannot modify the live member set; the order matches join order.
        return party == null ? List.of() : new ArrayList<>(party.members);
    }

    /**
     * Puts {@code invitee} into {@code inviter}'s party, creating that party if needed.
     * Returns false when the inviter is a non-leading member or the party is full; when the
     * invitee is already in a party, returns whether it is the inviter's own party.
     */
    public boolean joinParty(UUID inviter, UUID invitee) {
        if (inviter == null || invitee == null || !enabled()) {
            return false;
        }
        Party inviterParty = byMember.get(inviter);
        if (inviterParty != null && !inviterParty.leader.equals(inviter)) {
            return false; // only the leader can add members
        }
        // The already-in-party and size checks apply only when adding someone else; joining
        // oneself only needs the party to exist.
        if (!inviter.equals(invitee)) {
            Party inviteeParty = byMember.get(invitee);
            if (inviteeParty != null) {
                // Already in a party: succeeds only when it is the inviter's own party.
                return inviteeParty == inviterParty;
            }
            // Example: with max-size 4 and four members, 4 >= 4 refuses a fifth.
            if (inviterParty != null && inviterParty.members.size() >= maxSize()) {
                return false;
            }
        }
        // A solo inviter gets a fresh party with themselves as leader before the invitee is added,
        // so the invitee joins as a regular member.
        if (inviterParty == null) {
            inviterParty = new Party(inviter);
            byMember.put(inviter, inviterParty);
        }
        if (inviter.equals(invitee)) {
            return true; // joining oneself just ensures the party exists
        }
        // Both structures are updated together so byMember and the member set stay in step.
        inviterParty.members.add(invitee);
        byMember.put(invitee, inviterParty);
        return true;
    }

    /**
     * Adds {@code leader}, who must not be in a party yet, to the party of {@code inviter}
     * and makes them its leader. Returns false when {@code inviter} has no party or that
     * party is full.
     */
    public boolean joinAsLeader(UUID leader, UUID inviter) {
        // Anyone already in a party is refused, because putting them here would overwrite their
        // byMember entry while the old party's member set still lists them.
        if (leader == null || inviter == null || !enabled() || byMember.containsKey(leader)) {
            return false;
        }
        Party party = byMember.get(inviter);
        // Unlike joinParty, no party is created here; the inviter must already have one. The size
        // check runs before adding, so a party of 4 with max 4 refuses.
        if (party == null || party.members.size() >= maxSize()) {
            return false;
        }
        party.members.add(leader);
        byMember.put(leader, party);
        // Leadership moves to the newcomer; the previous leader stays on as an ordinary member.
        party.leader = leader;
        return true;
    }

    // -----------------------------------------------------------------------
    // Membership operations
    // -----------------------------------------------------------------------

    /** Opens an invite to an online player. */
    void invite(Player sender, String targetName) {
        if (!enabled()) {
            plugin.msg().send(sender, "team.party.disabled");
            return;
        }
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null || !visibleTo(sender, target)) {
            // A hidden player reads as plain offline.
            plugin.msg().send(sender, "command.player-offline", "player", targetName);
            return;
        }
        if (target.equals(sender)) {
            plugin.msg().send(sender, "team.party.invite-self");
            return;
        }
        // Non-leaders cannot invite, but a player without a party may; their party is only created
        // when the invite is accepted.
        Party party = byMember.get(sender.getUniqueId());
        if (party != null && !party.leader.equals(sender.getUniqueId())) {
            plugin.msg().send(sender, "team.party.not-leader");
            return;
        }
        // Players already in any party must leave first; an invite never moves someone between
        // parties.
        if (byMember.containsKey(target.getUniqueId())) {
            plugin.msg().send(sender, "team.party.target-in-party", "player", target.getName());
            return;
        }
        // Checked at send time as well as in accept, because the party may fill up while the
        // invite is pending.
        if (party != null && party.members.size() >= maxSize()) {
            plugin.msg().send(sender, "team.party.full", "max", maxSize());
            return;
        }
        // mayInvite sends its own refusal message, so nothing more is said here.
        if (!mayInvite(sender, target)) return;
        // The invite window is at least 10 seconds: a configured 5 becomes 10, giving an expiry of
        // now plus 10000 ms.
        long seconds = Math.max(10, plugin.getConfig().getInt("teams.party.invite-seconds", 60));
        // A put from the same sender would replace an earlier expiry, but mayInvite already
        // refuses while that earlier invite is still live.
        invites.computeIfAbsent(target.getUniqueId(), k -> new LinkedHashMap<>())
                .put(sender.getUniqueId(), System.currentTimeMillis() + seconds * 1000L);
        // The cooldown is armed only after the invite is stored, so refused attempts never start a
        // throttle.
        noteInvite(sender.getUniqueId(), target.getUniqueId());
        plugin.msg().send(sender, "team.party.invite-sent", "player", target.getName(), "seconds", seconds);
        plugin.msg().send(target, "party-plus.invite-received", "player", sender.getName(), "seconds", seconds);
    }

    /**
     * Accepts a pending invite. With exactly one pending invite no name is
     * needed; with several the inviter must be named.
     */
    void accept(Player player, String inviterName) {
        if (!enabled()) {
            plugin.msg().send(player, "team.party.disabled");
            return;
        }
        UUID playerId = player.getUniqueId();
        if (byMember.containsKey(playerId)) {
            plugin.msg().send(player, "team.party.already-in-party");
            return;
        }
        Map<UUID, Long> pending = invites.get(playerId);
        long now = System.currentTimeMillis();
        if (pending != null) {
            // Expired invites are pruned first. An invite whose expiry equals the current
            // millisecond still counts, which matches inviterNames.
            pending.values().removeIf(expiry -> expiry < now);
        }
        // Drops the now-empty inner map so invites keeps no entries for players with nothing
        // pending.
        if (pending == null || pending.isEmpty()) {
            invites.remove(playerId);
            plugin.msg().send(player, "team.party.no-invite");
            return;
        }
        UUID chosen = null;
        if (inviterName != null) {
            // Only online inviters can be matched by name, case-insensitively. The loop does not
            // stop early, so the last match in invite order wins.
            for (UUID candidate : pending.keySet()) {
                Player p = Bukkit.getPlayer(candidate);
                if (p != null && p.getName().equalsIgnoreCase(inviterName)) {
                    chosen = candidate;
                }
            }
            if (chosen == null) {
                plugin.msg().send(player, "team.party.no-invite-from", "player", inviterName);
                return;
            }
        } else if (pending.size() == 1) {
            // With one invite pending it is taken even if that inviter has gone offline; the
            // online check below then handles that case.
            chosen = pending.keySet().iterator().next();
        } else {
            // Offline inviters are left out of the choice list, but their invites stay pending
            // until they expire.
            List<String> names = new ArrayList<>();
            for (UUID candidate : pending.keySet()) {
                Player p = Bukkit.getPlayer(candidate);
                if (p != null) {
                    names.add(p.getName());
                }
            }
            plugin.msg().send(player, "team.party.choose-invite",
                    "list", String.join(plugin.msg().raw("command.list-separator"), names));
            return;
        }

        Player inviter = Bukkit.getPlayer(chosen);
        // An offline inviter's invite is discarded; onQuit normally removes it already.
        if (inviter == null) {
            pending.remove(chosen);
            plugin.msg().send(player, "team.party.no-invite");
            return;
        }
        Party party = byMember.get(chosen);
        // The inviter has since become an ordinary member of some party, so the invite can no
        // longer be honoured and is discarded.
        if (party != null && !party.leader.equals(chosen)) {
            pending.remove(chosen);
            plugin.msg().send(player, "team.party.no-invite");
            return;
        }
        // The inviter's party is created only now, at acceptance, so an invite on its own never
        // makes a party.
        if (party == null) {
            party = new Party(chosen);
            byMember.put(chosen, party);
        }
        // A full party leaves the invite in place, so the player can accept again once someone
        // leaves, as long as the invite has not expired. A newly created party of one can never
        // hit this, since maxSize is at least 2.
        if (party.members.size() >= maxSize()) {
            plugin.msg().send(player, "team.party.full", "max", maxSize());
            return;
        }
        // Joining clears every pending invite to this player, not just the accepted one, since
        // they can only be in one party.
        invites.remove(playerId);
        party.members.add(playerId);
        byMember.put(playerId, party);
        // The announcement goes to the whole party, including the new member, and count already
        // includes the member just added.
        for (UUID uuid : party.members) {
            Player member = Bukkit.getPlayer(uuid);
            if (member != null) {
                plugin.msg().send(member, "team.party.joined",
                        "player", player.getName(), "leader", inviter.getName(),
                        "count", party.members.size(), "max", maxSize());
            }
        }
    }

    /** Leaves the party. {@code quiet} suppresses the self-message (quit path). */
    void leave(Player player, boolean quiet) {
        UUID id = player.getUniqueId();
        // Removing from byMember both tests membership and detaches the leaver in one step.
        Party party = byMember.remove(id);
        if (party == null) {
            if (!quiet) plugin.msg().send(player, "team.party.not-in-party");
            return;
        }
        party.members.remove(id);
        if (!quiet) plugin.msg().send(player, "team.party.left");
        String leaverName = player.getName();
        // With one or no members left the party cannot continue: the remaining member is detached
        // too and told it broke up. Example: a two-member party loses one, leaving size 1, so it
        // is disbanded.
        if (party.members.size() <= 1) {
            // Last left standing — disband.
            for (UUID left : party.members) {
                byMember.remove(left);
                Player lone = Bukkit.getPlayer(left);
                if (lone != null) {
                    plugin.msg().send(lone, "team.party.disbanded", "player", leaverName);
                }
            }
            // Emptying the set also empties the party for any caller still holding the same Party
            // object, such as kick.
            party.members.clear();
            return;
        }
        // A departing leader is replaced by the earliest-joined remaining member, taken from the
        // insertion-ordered set.
        if (party.leader.equals(id)) {
            party.leader = party.members.iterator().next();
        }
        // The new leader may be offline, in which case an empty name is sent in the notice.
        Player leader = Bukkit.getPlayer(party.leader);
        for (UUID remaining : party.members) {
            Player member = Bukkit.getPlayer(remaining);
            if (member != null) {
                plugin.msg().send(member, "team.party.member-left",
                        "player", leaverName, "leader", leader == null ? "" : leader.getName());
            }
        }
    }

    /** Kicks a member by name (leader only). Matches online or offline members. */
    void kick(Player sender, String targetName) {
        Party party = byMember.get(sender.getUniqueId());
        if (party == null) {
            plugin.msg().send(sender, "team.party.not-in-party");
            return;
        }
        if (!party.leader.equals(sender.getUniqueId())) {
            plugin.msg().send(sender, "team.party.not-leader");
            return;
        }
        UUID target = null;
        // Names of offline members come from the server's offline player records and may be null,
        // which never matches. The loop continues past a match, so the last member with that name
        // wins.
        for (UUID member : party.members) {
            Player online = Bukkit.getPlayer(member);
            String name = online != null ? online.getName() : Bukkit.getOfflinePlayer(member).getName();
            if (name != null && name.equalsIgnoreCase(targetName)) {
                target = member;
            }
        }
        // The leader cannot kick themselves; that case is reported the same way as an unknown
        // name.
        if (target == null || target.equals(sender.getUniqueId())) {
            plugin.msg().send(sender, "team.party.not-member", "player", targetName);
            return;
        }
        Player kicked = Bukkit.getPlayer(target);
        // An online target goes through leave, which also disbands a party that drops to one
        // member and reassigns leadership. An offline target is simply removed from both
        // structures.
        if (kicked != null) {
            plugin.msg().send(kicked, "team.party.kicked", "player", sender.getName());
            leave(kicked, true);
        } else {
            byMember.remove(target);
            party.members.remove(target);
        }
        // If leave disbanded the party, its member set is now empty and no one gets this notice.
        for (UUID remaining : party.members) {
            Player member = Bukkit.getPlayer(remaining);
            if (member != null) {
                plugin.msg().send(member, "team.party.kicked-other", "player", targetName);
            }
        }
    }

    /** Lists the party members and where each of them is. */
    void list(Player sender) {
        Party party = byMember.get(sender.getUniqueId());
        if (party == null) {
            plugin.msg().send(sender, "team.party.not-in-party");
            return;
        }
        plugin.msg().send(sender, "team.party.list-header",
                "count", party.members.size(), "max", maxSize());
        for (UUID uuid : party.members) {
            Player online = Bukkit.getPlayer(uuid);
            // String.valueOf turns an unknown offline name into the text null instead of failing.
            String name = online != null ? online.getName() : String.valueOf(Bukkit.getOfflinePlayer(uuid).getName());
            String key = uuid.equals(party.leader) ? "team.party.list-leader" : "team.party.list-member";
            // Each member's location is looked up live in the games registry, so the listing shows
            // their current game or free state.
            Game game = plugin.games().gameOf(uuid);
            String where = game == null
                    ? plugin.msg().raw("team.party.where-free")
                    : plugin.msg().raw("team.party.where-game",
                            "map", game.arena().displayName(), "room", game.instance());
            plugin.msg().sendRaw(sender, key, "player", name, "where", where);
        }
    }

    /**
     * Follow-the-leader: when a leader joins a game, online party members not yet in
     * a game are brought along (to the same map and room). A watcher is retargeted via
     * {@code rejoinFromWatch}, but a member already playing in a <em>different</em> game
     * is not snatched.
     */
    void pullMembers(Player leader, Game game) {
        // Pulling can be turned off on its own while parties stay on.
        if (!enabled() || !plugin.getConfig().getBoolean("teams.party.pull-members", true)) {
            return;
        }
        Party party = byMember.get(leader.getUniqueId());
        // Only a leader pulls others; a member joining a game moves no one else.
        if (party == null || !party.leader.equals(leader.getUniqueId())) {
            return;
        }
        // A copy is iterated, so any change to the member set made while members are being joined
        // cannot disturb the loop.
        for (UUID uuid : new ArrayList<>(party.members)) {
            if (uuid.equals(leader.getUniqueId())) {
                continue;
            }
            Player member = Bukkit.getPlayer(uuid);
            if (member == null || !member.isOnline()) {
                continue;
            }
            Game theirGame = plugin.games().gameOf(uuid);
            // Compared by identity: only the very same Game instance counts, not another room of
            // the same map.
            if (theirGame == game) {
                continue; // already in this exact game
            }
            // Watchers are handled before the busy check below, so a watcher with join permission
            // is moved into the leader's game while there is room, rather than just being
            // informed.
            if (plugin.games().isWatching(uuid) && member.hasPermission("hg.join") && game.acceptsPlayers()) {
                plugin.msg().send(member, "team.party.following",
                        "player", leader.getName(), "map", game.arena().displayName());
                plugin.games().rejoinFromWatch(member, game.arena().name(), game.instance(), false, null);
                continue;
            }
            if (theirGame != null || MapWorlds.isEditorWorld(member.getWorld())) {
                // Playing elsewhere or in an editor world: don't pull, just inform.
                plugin.msg().send(member, "team.party.leader-joined-busy",
                        "player", leader.getName(), "map", game.arena().displayName());
                continue;
            }
            // Members who lack the join permission are skipped silently, with no message to them
            // or to the leader.
            if (!member.hasPermission("hg.join")) {
                continue;
            }
            // No room left in the game: tell both the member and the leader.
            if (!game.acceptsPlayers()) {
                plugin.msg().send(member, "team.party.no-room",
                        "player", leader.getName(), "map", game.arena().displayName());
                plugin.msg().send(leader, "team.party.no-room-leader",
                        "player", member.getName());
                continue;
            }
            plugin.msg().send(member, "team.party.following",
                    "player", leader.getName(), "map", game.arena().displayName());
            plugin.games().join(member, game.arena().name(), game.instance());
        }
    }

    /**
     * Runs at MONITOR priority, the last stage of listener dispatch, so the quitter's party state
     * is torn down after other handlers have seen the quit.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Invites addressed to the quitter are dropped first, then their invites to others, then
        // their membership, so nothing keeps pointing at an offline player.
        invites.remove(player.getUniqueId());
        forgetInvitesFrom(player.getUniqueId());
        leave(player, true);
    }

    // -----------------------------------------------------------------------
    // Extras: invite throttle, invite blocking, ignore lists and party tools.
    // All state is in memory and dies with the server.
    // -----------------------------------------------------------------------

    /** throttle: inviter → (invitee → expiry) */
    private final Map<UUID, Map<UUID, Long>> cooldowns = new HashMap<>();
    /** players who disabled incoming invites */
    private final Set<UUID> blocking = new HashSet<>();
    /** personal ignore lists */
    private final Map<UUID, Set<UUID>> ignoring = new HashMap<>();

    private void clearExtras() {
        cooldowns.clear();
        blocking.clear();
        ignoring.clear();
    }

    /**
     * Whether {@code viewer} may see {@code target}. A target the viewer cannot see is
     * hidden only when it carries a true "vanished" metadata flag; otherwise, or when
     * reading the flag fails, the target counts as visible.
     */
    static boolean visibleTo(Player viewer, Player target) {
        // Players the viewer can see are always visible; only hidden ones need the metadata check.
        if (viewer.canSee(target)) return true;
        try {
            // Values from any plugin under this key are read, and a single true value is enough to
            // hide the target.
            for (final MetadataValue flag : target.getMetadata("vanished")) {
                if (flag.asBoolean()) return false; // vanished: deliberately hidden
            }
        } catch (final RuntimeException ignored) {
            // Reading the flag failed: fail open.
        }
        return true;
    }

    /**
     * Whether {@code sender} may invite {@code target} right now, sending the
     * matching reason otherwise. Refuses players alive in a game, honours the target's
     * block toggle and ignore list, and refuses already-pending invites and invites
     * still on cooldown.
     */
    private boolean mayInvite(Player sender, Player target) {
        UUID senderId = sender.getUniqueId();
        UUID targetId = target.getUniqueId();
        // A target who is alive in a game is refused; one who is in a game but not alive can still
        // be invited.
        Game game = plugin.games().gameOf(targetId);
        if (game != null && game.isAlive(targetId)) {
            plugin.msg().send(sender, "party-plus.target-in-game", "player", target.getName());
            return false;
        }
        Set<UUID> ignored = ignoring.get(targetId);
        // Blocking and ignoring produce the same message, so the sender cannot tell which applies.
        if (blocking.contains(targetId) || (ignored != null && ignored.contains(senderId))) {
            plugin.msg().send(sender, "party-plus.not-accepting", "player", target.getName());
            return false;
        }
        long now = System.currentTimeMillis();
        Map<UUID, Long> pending = invites.get(targetId);
        Long expiry = pending == null ? null : pending.get(senderId);
        // An expired invite from the same sender does not block a new one; invite overwrites it.
        if (expiry != null && expiry >= now) {
            plugin.msg().send(sender, "party-plus.already-invited", "player", target.getName());
            return false;
        }
        Map<UUID, Long> sentTo = cooldowns.get(senderId);
        Long allowedAt = sentTo == null ? null : sentTo.get(targetId);
        // Remaining seconds are rounded up: 1500 ms left gives (1500 + 999) / 1000 = 2, so the
        // wait shown is never 0 while the invite is still blocked.
        if (allowedAt != null && allowedAt > now) {
            plugin.msg().send(sender, "party-plus.invite-cooldown",
                    "player", target.getName(), "seconds", (allowedAt - now + 999L) / 1000L);
            return false;
        }
        return true;
    }

    /**
     * Arms the per-pair invite throttle after a delivered invite. Expired pairs are
     * dropped, and once the map grows past 1000 inviters it is swept of stale entries.
     */
    private void noteInvite(UUID sender, UUID target) {
        // A negative setting is clamped to 0, and 0 turns the throttle off entirely.
        long seconds = Math.max(0, plugin.getConfig().getInt("teams.party.invite-cooldown-seconds", 10));
        if (seconds <= 0) return;
        long now = System.currentTimeMillis();
        Map<UUID, Long> sentTo = cooldowns.computeIfAbsent(sender, key -> new HashMap<>());
        // The sender's own expired pairs are pruned on every invite, so their inner map keeps only
        // live cooldowns.
        sentTo.values().removeIf(allowedAt -> allowedAt <= now);
        // Example: with the default 10 seconds, an invite at time t blocks the same sender and
        // target pair until t + 10000 ms.
        sentTo.put(target, now + seconds * 1000L);
        // Other senders' maps are pruned only in this sweep. Senders left with no live cooldowns
        // are then removed, which keeps the outer map from growing without bound.
        if (cooldowns.size() > 1000) {
            cooldowns.values().forEach(targets -> targets.values().removeIf(allowedAt -> allowedAt <= now));
            cooldowns.values().removeIf(Map::isEmpty);
        }
    }

    /** Drops a quitter's standing invites to others. */
    private void forgetInvitesFrom(UUID inviter) {
        // Every target's invite map is scanned, because invites are keyed by target and not by
        // inviter.
        for (Map<UUID, Long> pending : invites.values()) {
            pending.remove(inviter);
        }
        // Removes targets left with no invites at all.
        invites.values().removeIf(Map::isEmpty);
    }

    /** Names of online players with a live (unexpired) pending invite to {@code player}. */
    public List<String> inviterNames(UUID player) {
        List<String> out = new ArrayList<>();
        Map<UUID, Long> pending = invites.get(player);
        if (pending == null) {
            return out;
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Long> invite : pending.entrySet()) {
            // Uses expiry >= now like the pruning in accept; expired invites and offline inviters
            // are skipped here but not removed.
            Player inviter = invite.getValue() >= now ? Bukkit.getPlayer(invite.getKey()) : null;
            if (inviter != null) {
                out.add(inviter.getName());
            }
        }
        return out;
    }

    /** Rejects all pending invites, or only the one from the named inviter. */
    void deny(Player player, String onlyInviter) {
        UUID id = player.getUniqueId();
        Map<UUID, Long> pending = invites.get(id);
        long now = System.currentTimeMillis();
        if (pending != null) {
            // Same pruning as in accept, so an expired invite is never denied or counted.
            pending.values().removeIf(expiry -> expiry < now);
        }
        if (pending == null || pending.isEmpty()) {
            invites.remove(id);
            plugin.msg().send(player, "team.party.no-invite");
            return;
        }
        List<UUID> denied = new ArrayList<>();
        for (UUID candidate : pending.keySet()) {
            Player inviter = Bukkit.getPlayer(candidate);
            // With no name, every pending invite is denied, including those from offline inviters.
            // With a name, only an online inviter matches, case-insensitively.
            if (onlyInviter == null || (inviter != null && inviter.getName().equalsIgnoreCase(onlyInviter))) {
                denied.add(candidate);
            }
        }
        // Reached only when a name was given and no online inviter matched it.
        if (denied.isEmpty()) {
            plugin.msg().send(player, "team.party.no-invite-from", "player", onlyInviter);
            return;
        }
        // Candidates are collected first and removed afterwards, so the map is not modified while
        // its key set is being iterated.
        for (UUID candidate : denied) {
            pending.remove(candidate);
            Player inviter = Bukkit.getPlayer(candidate);
            if (inviter != null) {
                plugin.msg().send(inviter, "party-plus.denied-other", "player", player.getName());
            }
        }
        if (pending.isEmpty()) {
            invites.remove(id);
        }
        plugin.msg().send(player, "party-plus.denied", "count", denied.size());
    }

    /** The leader breaks the party up for everyone. */
    void disband(Player player) {
        Party party = byMember.get(player.getUniqueId());
        if (party == null) {
            plugin.msg().send(player, "team.party.not-in-party");
            return;
        }
        if (!party.leader.equals(player.getUniqueId())) {
            plugin.msg().send(player, "team.party.not-leader");
            return;
        }
        // A copy is iterated because the set is cleared afterwards; every member, online or not,
        // loses their byMember entry.
        for (UUID member : new ArrayList<>(party.members)) {
            byMember.remove(member);
            Player online = Bukkit.getPlayer(member);
            if (online != null) {
                plugin.msg().send(online, "party-plus.disbanded", "player", player.getName());
            }
        }
        party.members.clear();
    }

    /** Hands the leader rights to an online member. */
    void promote(Player player, String targetName) {
        Party party = byMember.get(player.getUniqueId());
        if (party == null) {
            plugin.msg().send(player, "team.party.not-in-party");
            return;
        }
        if (!party.leader.equals(player.getUniqueId())) {
            plugin.msg().send(player, "team.party.not-leader");
            return;
        }
        Player target = null;
        for (UUID member : party.members) {
            Player online = Bukkit.getPlayer(member);
            // Only online members other than the leader qualify, so leadership cannot be handed to
            // someone offline.
            if (online != null && !member.equals(player.getUniqueId()) && online.getName().equalsIgnoreCase(targetName)) {
                target = online;
            }
        }
        if (target == null) {
            plugin.msg().send(player, "team.party.not-member", "player", targetName);
            return;
        }
        // The old leader stays a member; only the leader reference changes.
        party.leader = target.getUniqueId();
        for (UUID member : party.members) {
            Player online = Bukkit.getPlayer(member);
            if (online != null) {
                plugin.msg().send(online, "party-plus.promoted", "player", target.getName());
            }
        }
    }

    /**
     * A chat channel between party members. When the sender is in a game but neither
     * alive nor waiting, members still alive in that game don't receive the message;
     * the sender is told how many copies were withheld.
     */
    void chat(Player sender, String message) {
        Party party = byMember.get(sender.getUniqueId());
        if (party == null) {
            plugin.msg().send(sender, "team.party.not-in-party");
            return;
        }
        if (message == null || message.isBlank()) {
            plugin.msg().send(sender, "party-plus.usage");
            return;
        }
        UUID senderId = sender.getUniqueId();
        Game game = plugin.games().gameOf(senderId);
        // Eliminated means present in a game but neither alive nor waiting there; a sender outside
        // any game is never eliminated.
        boolean senderEliminated = game != null && !game.isAlive(senderId) && !game.isWaiting(senderId);
        // The configured prefix goes through Msg.color, while the player's trimmed text is
        // appended with Component.text, so it stays plain text.
        Component chat = Msg.color(plugin.msg().raw("party-plus.chat-format", "player", sender.getName()))
                .append(Component.text(message.trim()));
        int hidden = 0;
        // Offline members are skipped and are not counted as hidden.
        for (UUID member : party.members) {
            Player online = Bukkit.getPlayer(member);
            if (online == null) {
                continue;
            }
            // Example: an eliminated sender in a party of four, with two members still alive in
            // that game and one other online member, reaches themselves and that one member and is
            // told 2 were withheld.
            if (senderEliminated && !member.equals(senderId) && game.isAlive(member)) {
                hidden++;
                continue; // living players get no messages from eliminated ones
            }
            Platform.get().sendMessage(online, chat);
        }
        if (hidden > 0) {
            plugin.msg().send(sender, "party-plus.chat-hidden", "count", hidden);
        }
    }

    /** Flips refusing incoming invites. */
    void toggle(Player player) {
        UUID id = player.getUniqueId();
        // remove reports whether the player was blocking, so one call both tests the state and
        // turns blocking off.
        if (blocking.remove(id)) {
            plugin.msg().send(player, "party-plus.invites-on");
        } else {
            blocking.add(id);
            invites.remove(id); // pending invites do not survive the block
            plugin.msg().send(player, "party-plus.invites-off");
        }
    }

    /**
     * Toggles ignoring an online player. With no target it lists who is ignored
     * (players without a known name show their UUID). Ignoring someone also closes
     * any standing invite from them.
     */
    void ignore(Player player, String targetName) {
        UUID id = player.getUniqueId();
        // The set is created on demand and removed again whenever it ends up empty, so ignoring
        // only holds non-empty lists.
        Set<UUID> mine = ignoring.computeIfAbsent(id, key -> new HashSet<>());
        if (targetName == null) {
            List<String> names = new ArrayList<>();
            for (UUID ignored : mine) {
                // Names come from offline player records, so ignored players need not be online to
                // be listed.
                String name = Bukkit.getOfflinePlayer(ignored).getName();
                names.add(name == null ? ignored.toString() : name);
            }
            if (mine.isEmpty()) {
                ignoring.remove(id);
            }
            plugin.msg().send(player, names.isEmpty() ? "party-plus.ignore-none" : "party-plus.ignore-list",
                    "list", String.join(plugin.msg().raw("command.list-separator"), names));
            return;
        }
        Player target = Bukkit.getPlayerExact(targetName);
        // A self-target gets the offline message, the same as a name that matches no online
        // player.
        if (target == null || target.equals(player)) {
            if (mine.isEmpty()) {
                ignoring.remove(id);
            }
            plugin.msg().send(player, "command.player-offline", "player", targetName);
            return;
        }
        // Toggle: a target who is already ignored is un-ignored; otherwise they are added.
        if (mine.remove(target.getUniqueId())) {
            if (mine.isEmpty()) {
                ignoring.remove(id);
            }
            plugin.msg().send(player, "party-plus.unignored", "player", target.getName());
        } else {
            mine.add(target.getUniqueId());
            // Only the invite from the newly ignored player is dropped; other pending invites
            // stay.
            Map<UUID, Long> pending = invites.get(id);
            if (pending != null) {
                pending.remove(target.getUniqueId());
            }
            plugin.msg().send(player, "party-plus.ignored", "player", target.getName());
        }
    }

}
