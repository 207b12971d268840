/*
 * Splits a match's starting roster into coloured teams and answers team questions for the rest of
 * the match. assign must run first: it clears all state, bumps version, builds teams from online
 * players and party chunks, may reorder the order and pedestal lists through arrange so teammates
 * stand together, then announces and publishes. The queries read teams and byPlayer, which stay
 * empty when teams are off, so each query then falls back to a no-team answer. decorateLines and
 * applyNames draw the same state onto each player's sidebar and scoreboard, and applied with
 * version stops repeated scoreboard work within one assignment.
 */
package com.jaldevik.hungergames.team;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.ui.Sidebar;
import com.jaldevik.hungergames.util.Locs;
import com.jaldevik.hungergames.util.Msg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;

/**
 * The match's teams and how they look: each player's name is tinted in their
 * team's colour by joining a Bukkit scoreboard team with a colour prefix.
 * One instance per match, rebuilt on {@link #assign}.
 */
public final class GameTeams {

    /** players grouped for one match; rebuilt from scratch every game */
    public record Team(int index, String colorId, NamedTextColor color, Set<UUID> members) {}

    /** marks a scoreboard as already carrying this match's colour teams */
    private record Applied(Scoreboard scoreboard, int version) {}

    private final HungerGamesPlugin plugin;
    private final Game game;

    /**
     * Teams in index order; after assign only non-empty ones remain, and an empty list is what
     * makes active() report teams as off.
     */
    private final List<Team> teams = new ArrayList<>();
    /**
     * Reverse lookup filled only once the final team set is settled; sameTeam compares the Team
     * objects it returns by identity.
     */
    private final Map<UUID, Team> byPlayer = new HashMap<>();
    /** names captured while players were online at assignment */
    private final Map<UUID, String> names = new HashMap<>();
    /** scoreboards already carrying this match's colour teams (version-stamped so re-grouping re-pushes) */
    private final Map<UUID, Applied> applied = new HashMap<>();
    /**
     * Configured players per team; it starts at 1, so an instance that was never assigned counts
     * as teams off, and arrange uses it as the block width.
     */
    private int size = 1;
    /**
     * Bumped on every assign, even ones that return early, so an applied marker from an earlier
     * grouping never matches again.
     */
    private int version;

    public GameTeams(HungerGamesPlugin plugin, Game game) {
        this.plugin = plugin;
        this.game = game;
    }

    /**
     * Builds this match's teams from the starting roster and — when
     * {@code teams.adjacent-pedestals} is on — reorders {@code order} (who stands
     * where) and {@code pedestalSlots} (where each stands) so every team starts
     * side by side. Party chunks go to the smallest team with room for them
     * whole; what is left is shuffled and fills the smallest team one by one.
     * A no-op for test games and when teams are off (size ≤ 1).
     */
    public void assign(List<UUID> order, List<Locs.Pos> pedestalSlots) {
        // State is cleared before the early returns, so a test game or a teams-off match leaves
        // the instance inactive instead of keeping the previous match's teams.
        teams.clear();
        byPlayer.clear();
        names.clear();
        applied.clear();
        version++;
        if (game.testMode()) return;
        size = Teams.teamSize(plugin, game.arena());
        if (size <= 1) return;

        List<UUID> roster = new ArrayList<>();
        for (UUID uuid : order) {
            Player player = Bukkit.getPlayer(uuid);
            // Offline players are dropped and never join a team; names are cached for those kept
            // so messages still work after they leave.
            if (player == null || !player.isOnline()) continue;
            roster.add(uuid);
            names.put(uuid, player.getName());
        }
        // only as many players as there are pedestal slots take part
        int placed = Math.min(roster.size(), pedestalSlots.size());
        // With fewer than two placed players no team is built and the instance stays inactive.
        if (placed < 2) return;
        List<UUID> players = new ArrayList<>(roster.subList(0, placed));
        // Ceiling of players over team size, at least 2 and at most one per player: 7 players with
        // size 2 gives (7+1)/2 = 4 teams; 3 players with size 5 gives 1, raised to 2.
        int teamCount = Math.min(placed, Math.max(2, (placed + size - 1) / size));

        List<String> palette = plugin.getConfig().getStringList("teams.colors");
        if (palette.isEmpty()) palette = Teams.DEFAULT_COLORS;
        for (int i = 0; i < teamCount; i++) {
            // The palette repeats when there are more teams than colours; colorName then numbers
            // the repeats apart.
            String id = palette.get(i % palette.size());
            teams.add(new Team(i, id, Teams.color(id), new LinkedHashSet<>()));
        }

        // party groups first (insertion order keeps the lobby order), then the
        // loose players
        Teams service = Teams.get();
        Map<UUID, List<UUID>> groups = new LinkedHashMap<>();
        List<UUID> loose = new ArrayList<>();
        for (UUID uuid : players) {
            // Without a Teams service every player is treated as loose.
            UUID leader = service == null ? null : service.parties().leaderOf(uuid);
            if (leader == null) loose.add(uuid);
            else groups.computeIfAbsent(leader, key -> new ArrayList<>()).add(uuid);
        }
        // parties are cut into chunks of at most the team size; a lone
        // member (solo party or leftover) is placed as a loose player
        List<List<UUID>> pending = new ArrayList<>();
        for (List<UUID> group : groups.values()) {
            if (group.size() == 1) { loose.add(group.get(0)); continue; }
            for (int from = 0; from < group.size(); from += size) {
                // Example: size 3 and a party of 7 give chunks of 3, 3 and a lone 1, and that 1
                // becomes a loose player.
                List<UUID> part = group.subList(from, Math.min(group.size(), from + size));
                if (part.size() == 1) loose.add(part.get(0));
                else pending.add(new ArrayList<>(part));
            }
        }
        pending.sort(Comparator.comparingInt(List<UUID>::size).reversed());  // big chunks land first
        for (List<UUID> chunk : pending) {
            Team target = null;          // smallest team with room for the whole chunk
            for (Team team : teams) {
                // A team qualifies only if the whole chunk fits under the configured size; among
                // those that qualify, ties keep the earliest team.
                if (size - team.members().size() < chunk.size()) continue;
                if (target == null || team.members().size() < target.members().size()) target = team;
            }
            if (target == null) loose.addAll(chunk);     // nothing roomy enough: place member by member
            else target.members().addAll(chunk);
        }
        // Shuffling randomises which loose players end up together, since the placement below is
        // otherwise deterministic.
        Collections.shuffle(loose);
        for (UUID uuid : loose) {
            Team target = null;
            for (Team team : teams) {
                // Loose players ignore the size cap: each goes to the currently smallest team,
                // ties going to the earliest. target is never null because at least two teams
                // exist here.
                if (target == null || team.members().size() < target.members().size()) target = team;
            }
            target.members().add(uuid);
        }
        // never leave a team empty while another has surplus; move from the end of the list
        for (Team team : teams) {
            while (team.members().isEmpty()) {
                // The donor is the largest team; once the largest holds one player or none, no
                // move can help, so the loop stops.
                Team donor = Collections.max(teams, Comparator.comparingInt(t -> t.members().size()));
                if (donor.members().size() <= 1) break;      // no team has a player to spare
                // Members are a LinkedHashSet, so the last element in iteration order is the most
                // recently added player.
                UUID moved = last(donor.members());
                donor.members().remove(moved);
                team.members().add(moved);
            }
        }
        // Teams removed here keep their original index values, so the indices on the remaining
        // teams need not be contiguous.
        teams.removeIf(team -> team.members().isEmpty());
        for (Team team : teams) for (UUID uuid : team.members()) byPlayer.put(uuid, team);
        if (teams.size() < 2) { teams.clear(); byPlayer.clear(); return; }  // fewer than two teams: play without teams

        // On by default; when off, the order and pedestal lists are left exactly as passed in.
        if (plugin.getConfig().getBoolean("teams.adjacent-pedestals", true)) {
            arrange(order, pedestalSlots);
        }
        announce();
        Teams publisher = Teams.get();
        // Publishing happens only after a real team setup; every early return above skips it.
        if (publisher != null) publisher.publish();
    }

    /**
     * Walks the whole set and keeps the last element seen; returns null for an empty set.
     */
    private static UUID last(Set<UUID> set) {
        UUID last = null;
        for (UUID uuid : set) last = uuid;
        return last;
    }

    /**
     * Reorders both lists so every team's members stand together. Each team
     * takes a block of team-size slots, spread evenly from a random starting
     * block. Unused slots go at the end, followed in the order list by any
     * player not on a team.
     */
    private void arrange(List<UUID> order, List<Locs.Pos> pedestalSlots) {
        // use the arena's pedestal order when it holds exactly the same slots
        List<Locs.Pos> slots = new ArrayList<>(game.arena().pedestals());
        // The arena's pedestal list is used only when it holds the same slots in some order;
        // otherwise the passed slots keep their given order.
        if (slots.size() != pedestalSlots.size()
                || !new HashSet<>(slots).equals(new HashSet<>(pedestalSlots))) {
            slots = new ArrayList<>(pedestalSlots);
        }
        int total = slots.size();
        int teamSize = Math.max(1, this.size);          // configured target, not the uneven runtime split
        // Example: 12 slots with team size 3 give 4 blocks, starting at slots 0, 3, 6 and 9; fewer
        // slots than the team size still give one block.
        int blocks = Math.max(1, total / teamSize);
        int start = ThreadLocalRandom.current().nextInt(blocks);

        boolean[] blockTaken = new boolean[blocks];
        boolean[] slotTaken = new boolean[total];
        List<UUID> reorderedOrder = new ArrayList<>();
        List<Locs.Pos> reorderedSlots = new ArrayList<>();
        for (int t = 0; t < teams.size(); t++) {
            // spread teams evenly across the blocks, stepping past taken ones
            int block = ((int) Math.floor(t * (double) blocks / teams.size()) + start) % blocks;
            // If the computed block is taken, step forward to the next free one, giving up after
            // one full lap.
            for (int probe = 0; blockTaken[block] && probe < blocks; probe++) block = (block + 1) % blocks;
            blockTaken[block] = true;
            int slot = block * teamSize;
            for (UUID uuid : teams.get(t).members()) {
                // Skips slots already claimed, wrapping modulo total, so a team larger than its
                // block spills into the slots that follow.
                for (int probe = 0; slotTaken[slot % total] && probe++ < total; slot++) { }
                slotTaken[slot % total] = true;
                reorderedOrder.add(uuid);
                reorderedSlots.add(slots.get(slot % total));
                slot++;
            }
        }
        // Unclaimed slots follow in their original order, after every team member's slot.
        for (int i = 0; i < total; i++) if (!slotTaken[i]) reorderedSlots.add(slots.get(i));
        // Players on no team, such as those beyond the slot count, keep their relative order after
        // all team members.
        for (UUID uuid : order) if (!reorderedOrder.contains(uuid)) reorderedOrder.add(uuid);

        // Both lists are rewritten in place, so the caller's own references see the new order,
        // with index i of order paired to index i of pedestalSlots for team members.
        order.clear();
        order.addAll(reorderedOrder);
        pedestalSlots.clear();
        pedestalSlots.addAll(reorderedSlots);
    }

    /** tells each member who they are teamed with, in chat and as a title */
    private void announce() {
        for (Team team : teams) {
            List<String> nameList = new ArrayList<>();
            for (UUID uuid : team.members()) nameList.add(nameOf(uuid));
            String names = String.join(plugin.msg().raw("command.list-separator"), nameList);
            for (UUID uuid : team.members()) {
                Player player = Bukkit.getPlayer(uuid);
                // Members who went offline since assignment get no message; names still come from
                // the cache.
                if (player == null) continue;
                plugin.msg().send(player, "team.assigned",
                    "team", label(team), "members", names, "size", team.members().size());
                plugin.msg().showTitle(player, "team.title.assigned", "team.title.assigned-sub",
                    5, 50, 10, "team", label(team));
            }
        }
    }

    // ---------- state ----------

    /** true once this match actually runs with 2+ teams */
    public boolean active() {
        return !teams.isEmpty();
    }

    public List<Team> all() {
        // Read-only view over the live list, so it reflects the next assign.
        return Collections.unmodifiableList(teams);
    }

    public Team teamOf(UUID uuid) {
        // Null-safe; returns null for players on no team, including every player when teams are
        // inactive.
        return uuid == null ? null : byPlayer.get(uuid);
    }

    /** two different players share a team (false when teams inactive) */
    public boolean sameTeam(UUID a, UUID b) {
        // A player is never their own teammate, and a missing id never matches.
        if (a == null || b == null || a.equals(b)) return false;
        Team team = byPlayer.get(a);
        return team != null && team == byPlayer.get(b);
    }

    /** friendly damage should be cancelled between two teammates */
    public boolean blocksFriendlyFire(UUID attacker, UUID victim) {
        // Friendly fire is blocked by default; only teams.friendly-fire set to true lets teammates
        // hurt each other.
        return sameTeam(attacker, victim) && !plugin.getConfig().getBoolean("teams.friendly-fire", false);
    }

    /**
     * The last team is standing: only one team remains among the given alive
     * players, players without a team counting as their own.
     */
    public boolean oneTeamLeft(Collection<UUID> aliveIds) {
        if (!active()) return false;
        Set<Object> standing = new HashSet<>();
        for (UUID uuid : aliveIds) {
            Team team = byPlayer.get(uuid);
            // Teams and loose player ids share one set, so two teamless survivors count as two
            // sides. Example: three alive members of one team give a set of size 1, true.
            standing.add(team != null ? team : uuid);
            if (standing.size() > 1) return false;
        }
        // An empty alive collection also returns true while teams are active.
        return true;
    }

    public int aliveCount(Team team) {
        int count = 0;
        // Alive status comes from the game, so the count falls as members are eliminated.
        for (UUID uuid : team.members()) if (game.isAlive(uuid)) count++;
        return count;
    }

    public int aliveTeams() {
        int count = 0;
        for (Team team : teams) if (aliveCount(team) > 0) count++;
        return count;
    }

    /** the uuid's teammates */
    public List<UUID> matesOf(UUID uuid) {
        Team team = teamOf(uuid);
        List<UUID> mates = new ArrayList<>();
        if (team == null) return mates;
        // The result may include members who are no longer alive or online.
        for (UUID mate : team.members()) if (!mate.equals(uuid)) mates.add(mate);
        return mates;
    }

    /**
     * Groups {@code order} by team: one list per team in order of first
     * appearance, minus {@code removed}. Players not on any team are skipped.
     */
    public List<List<UUID>> placeOrder(List<UUID> order, Set<UUID> removed) {
        List<List<UUID>> groups = new ArrayList<>();
        Set<Team> emitted = new HashSet<>();
        for (UUID uuid : order) {
            Team team = byPlayer.get(uuid);
            // emitted.add returns false for teams already seen, so each team is emitted once, at
            // its first member's position in order.
            if (team != null && emitted.add(team)) {
                List<UUID> group = new ArrayList<>();
                // Within a group, members follow the team's own insertion order, not their
                // position in order.
                for (UUID member : team.members()) if (!removed.contains(member)) group.add(member);
                groups.add(group);
            }
        }
        return groups;
    }

    // ---------- presentation ----------

    /** team name in its colour, for chat prefixes and messages */
    public String label(Team team) {
        // Fills the team.label message with the colour's legacy code and the team name from
        // colorName.
        return plugin.msg().raw("team.label",
            "color", Teams.legacyCode(team.color()), "team", colorName(team));
    }

    /** prefix-sized team name in its colour ("Red") */
    public String tag(Team team) {
        return plugin.msg().raw("team.tag",
            "color", Teams.legacyCode(team.color()), "team", colorName(team));
    }

    private String colorName(Team team) {
        String key = "team.colors." + team.colorId().toLowerCase(Locale.ROOT);
        // Falls back to the raw colour id when no translation key exists for it.
        String name = plugin.msg().has(key) ? plugin.msg().raw(key) : team.colorId();
        List<String> palette = plugin.getConfig().getStringList("teams.colors");
        int size = palette.isEmpty() ? Teams.DEFAULT_COLORS.size() : palette.size();
        // Example: a palette of 4 and team index 5 give cycle 1, so the name is numbered 2.
        int cycle = team.index() / Math.max(1, size);          // seats past the palette reuse it — number them apart
        return cycle == 0 ? name : plugin.msg().raw("team.numbered", "team", name, "number", cycle + 1);
    }

    /** line naming the winning member's team and its members, null when the player has no team */
    public String winnerLabel(UUID someMember) {
        Team team = teamOf(someMember);
        if (team == null) return null;
        List<String> nameList = new ArrayList<>();
        for (UUID uuid : team.members()) nameList.add(nameOf(uuid));
        return plugin.msg().raw("team.win-label",
            "team", label(team), "members", String.join(plugin.msg().raw("command.list-separator"), nameList));
    }

    /** cached name, then the online player, offline lookup as a last resort */
    private String nameOf(UUID uuid) {
        String cached = names.get(uuid);
        if (cached != null) return cached;
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) return player.getName();
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        // Last resort when no name is known anywhere: the first eight characters of the uuid
        // string.
        return offline.getName() != null ? offline.getName() : uuid.toString().substring(0, 8);
    }

    // ---------- scoreboard ----------

    /**
     * Adds the team lines to one player's sidebar. Lines using {@code {team}},
     * {@code {team_alive}} or {@code {teams_alive}} placeholders are filled in
     * place; otherwise the configurable block slots in after the first blank line.
     */
    public void decorateLines(Player player, List<String> lines) {
        // Both the scoreboard option and teams mode must be on; either off leaves the lines
        // untouched.
        if (!active() || !plugin.getConfig().getBoolean("teams.scoreboard", true)) return;
        Team team = teamOf(player.getUniqueId());
        String teamName = team == null ? plugin.msg().raw("scoreboard.none") : label(team);
        // Counts the player's alive teammates including the player; a teamless player shows 0.
        String mates = team == null ? "0" : String.valueOf(aliveCount(team));
        String teamsAlive = String.valueOf(aliveTeams());

        boolean customLayout = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Any placeholder line switches to the custom layout, and then the default block is
            // never inserted.
            if (line.contains("{team}") || line.contains("{team_alive}") || line.contains("{teams_alive}")) {
                customLayout = true;
                lines.set(i, line.replace("{team}", teamName)
                    .replace("{team_alive}", mates).replace("{teams_alive}", teamsAlive));
            }
        }
        if (customLayout) return;

        List<String> block = plugin.msg().list("team.scoreboard.lines",
            "team", teamName, "team_alive", mates, "teams_alive", teamsAlive);
        if (block.isEmpty()) return;
        int slot = lines.indexOf("");
        // Inserted right after the first empty line; with no empty line, at position 5 or the end
        // of a shorter list.
        lines.addAll(slot < 0 ? Math.min(lines.size(), 5) : slot + 1, block);
    }

    /**
     * Colours names on the player's scoreboard: one scoreboard team per match
     * team (named after its index) holding the member names as entries, plus
     * the team tag as prefix. Skipped when this scoreboard already carries the
     * current version.
     */
    public void applyNames(Player player) {
        if (!active() || !plugin.getConfig().getBoolean("teams.name-colors", true)) return;
        // Nothing is done while the sidebar is not shown to this player.
        if (!Sidebar.isShown(player)) return;
        Scoreboard scoreboard = player.getScoreboard();
        Applied marker = applied.get(player.getUniqueId());
        // Skips only when the marker names the same scoreboard object and the current version; a
        // new scoreboard or a new assignment pushes again.
        if (marker != null && marker.scoreboard() == scoreboard && marker.version() == version) return;
        try {
            for (Team team : teams) {
                // Scoreboard team names come from the team index, so the same team maps to the
                // same entry on every player's scoreboard.
                String id = "hg_team_" + team.index();
                org.bukkit.scoreboard.Team board = scoreboard.getTeam(id);
                if (board == null) board = scoreboard.registerNewTeam(id);
                Platform.get().teamColor(board, team.color());
                Platform.get().teamPrefix(board, Msg.color(tag(team)));
                // Friendly fire and collision are left on at scoreboard level; teammate damage is
                // decided by blocksFriendlyFire instead.
                board.setAllowFriendlyFire(true);
                board.setCanSeeFriendlyInvisibles(true);
                board.setOption(org.bukkit.scoreboard.Team.Option.COLLISION_RULE,
                    org.bukkit.scoreboard.Team.OptionStatus.ALWAYS);
                for (UUID uuid : team.members()) {
                    String name = nameOf(uuid);
                    // The entry check stops repeated calls from adding the same name twice.
                    if (!board.hasEntry(name)) board.addEntry(name);
                }
            }
            // unregister hg_team_ teams this match no longer uses (or whose
            // suffix is not a number); other teams on the scoreboard stay
            for (org.bukkit.scoreboard.Team stale : new ArrayList<>(scoreboard.getTeams())) {
                String id = stale.getName();
                if (!id.startsWith("hg_team_")) continue;
                try {
                    if (Integer.parseInt(id.substring("hg_team_".length())) < teams.size()) continue;
                } catch (NumberFormatException ignored) { }
                stale.unregister();
            }
            // The marker is stored only after every step has succeeded, so a failed attempt runs
            // again on the next call.
            applied.put(player.getUniqueId(), new Applied(scoreboard, version));
        } catch (RuntimeException e) {
            // a failing scoreboard must not break the player's sidebar setup
            plugin.getLogger().fine("Teams: could not colour the names for "
                + player.getName() + ": " + e.getMessage());
        }
    }

}
