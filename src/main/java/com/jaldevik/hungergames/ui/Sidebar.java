/*
 * Draws a per-player sidebar on a scoreboard the plugin creates, and keeps the player's earlier
 * teams visible by copying them onto it. show() builds or updates a Board for the player: it sets
 * the title, one team prefix per line, and scores that fix the line order. It then copies the
 * teams of the previous scoreboard onto the new one, at most once per configured interval. All
 * players share a 25 ms cache of team fingerprints for each source scoreboard. hide(), forget()
 * and hideAll() remove Board state, and hide() also gives the player back their earlier
 * scoreboard.
 */
package com.jaldevik.hungergames.ui;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.integration.PapiText;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.util.Msg;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Renders a plugin-owned sidebar for one player.
 *
 * <p>Each visible player gets their own {@link Scoreboard} and a single objective
 * in the {@link DisplaySlot#SIDEBAR} position. Teams from the player's previous
 * scoreboard are mirrored into it so their nametag styling still shows.
 *
 * <p>At most {@code MAX_LINES} lines are shown.
 */
public final class Sidebar {

    /**
     * Capped at 15 because the static block takes one distinct character per slot from a
     * 15-character string, so a larger value would make charAt throw.
     */
    private static final int MAX_LINES = 15;
    /**
     * Per-line teams use this name plus the slot index; snapshot() never mirrors teams with this
     * prefix.
     */
    private static final String LINE_TEAM = "hg_line_";
    /**
     * Teams with this prefix are never mirrored, and copyTeam never takes an entry that such a
     * team already holds on the target board.
     */
    public static final String GAME_TEAM_PREFIX = "hg_team_";

    /**
     * Default interval between team mirror passes, used when
     * {@code scoreboard.mirror-interval-seconds} is missing or not positive.
     */
    private static final long MIRROR_INTERVAL_MS = 2_000L;

    /**
     * Example address that may appear in lines; it is replaced with
     * {@code scoreboard.server-address}, as is the {@code {server}} placeholder.
     */
    private static final String OLD_ADDRESS = "play.yourserver.com";

    /**
     * A RuntimeException from the plugin lookup gives null, and every caller reads null as "use
     * the defaults".
     */
    private static FileConfiguration config() {
        try { return JavaPlugin.getPlugin(HungerGamesPlugin.class).getConfig(); }
        catch (RuntimeException e) { return null; }
    }

    /**
     * With no config, the sidebar counts as enabled.
     */
    public static boolean enabled() {
        FileConfiguration cfg = config();
        return cfg == null || cfg.getBoolean("scoreboard.enabled", true);
    }

    /**
     * One unique, invisible score entry per line slot: a legacy color code
     * followed by a reset code.
     */
    private static final String[] ENTRIES = new String[MAX_LINES];
    static {
        // Each slot gets its own character, so the 15 entries are distinct; Set.of(ENTRIES) in
        // mirrorTeams relies on this, because it throws on duplicates.
        String digits = "0123456789abcde";
        for (int i = 0; i < MAX_LINES; i++) ENTRIES[i] = "§" + digits.charAt(i) + "§r";
    }

    /**
     * Per-player render state; texts caches each slot's last prefix so unchanged lines skip the
     * platform call, and size is the number of slots that currently carry a score.
     */
    private static final class Board {
        final Scoreboard scoreboard;
        final Objective objective;
        final Team[] teams = new Team[MAX_LINES];
        final String[] texts = new String[MAX_LINES];
        /** Scoreboard assigned just before we replaced it; used to mirror vanilla
         *  team names/colors so other plugins' nametag styling still shows. */
        Scoreboard previous;
        /**
         * Title after placeholder expansion; when it matches, the objective title is not set
         * again.
         */
        String title;
        int size;
        /** Last applied hide-numbers state. */
        Boolean hideNumbers;
        /** Vanilla teams we mirrored into {@link #scoreboard}; removed when mirroring stops. */
        final java.util.Set<String> mirrored = new java.util.HashSet<>();
        /** Hash of the mirrored-relevant state for each mirrored team, so an unchanged
         *  team is skipped entirely. */
        final java.util.Map<String, Long> mirroredHash = new java.util.HashMap<>();
        /** The previous reference + game-team stamp that the mirrored hashes were
         *  computed against; a mismatch invalidates {@link #mirroredHash}. */
        Scoreboard mirroredFrom;
        /**
         * Stamp of this board's game teams at the time mirroredHash was filled.
         */
        long gameTeamsStamp;
        /** When this board last read the other board's {@code Team}s, in ms. */
        long lastMirror;

        /**
         * previous is the scoreboard the player had when the Board was created.
         */
        Board(Scoreboard scoreboard, Objective objective, Scoreboard previous, String title) {
            this.scoreboard = scoreboard; this.objective = objective;
            this.previous = previous; this.title = title;
        }
    }

    /**
     * Keyed by player UUID and holds one Board per player whose sidebar is shown.
     */
    private static final Map<UUID, Board> BOARDS = new ConcurrentHashMap<>();

    private Sidebar() {}

    /**
     * Show or update the sidebar for {@code player}. Title and lines are run
     * through PlaceholderAPI, then colored.
     */
    public static void show(Player player, String title, List<String> lines) {
        // Offline or null players are ignored, so no Board is made for them.
        if (player == null || !player.isOnline()) return;

        FileConfiguration cfg = config();
        // Turning the sidebar off in config removes any board that already exists, instead of just
        // skipping updates.
        if (cfg != null && !cfg.getBoolean("scoreboard.enabled", true)) {
            hide(player);
            return;
        }

        // Placeholders are expanded before the compare, so a placeholder whose value changes also
        // updates the title.
        final String safeTitle = title == null ? "" : PapiText.apply(player, title);
        Board b = BOARDS.get(player.getUniqueId());
        if (b == null) {
            // First show: a new scoreboard is made, and the scoreboard the player has now is kept
            // as previous so hide() can restore it.
            Scoreboard sb = Bukkit.getScoreboardManager().getNewScoreboard();
            Objective obj = Platform.get().registerObjective(sb, "hg", Msg.color(safeTitle));
            obj.setDisplaySlot(DisplaySlot.SIDEBAR);
            b = new Board(sb, obj, player.getScoreboard(), safeTitle);
            BOARDS.put(player.getUniqueId(), b);
        } else if (!Objects.equals(b.title, safeTitle)) {
            b.title = safeTitle;
            Platform.get().objectiveTitle(b.objective, Msg.color(safeTitle));
        }

        boolean hide = cfg != null && cfg.getBoolean("scoreboard.hide-numbers", false);
        // A null hideNumbers on a new Board forces the first apply.
        if (b.hideNumbers == null || b.hideNumbers != hide) {
            b.hideNumbers = hide;
            Platform.get().hideScoreNumbers(b.objective, hide);
        }

        if (lines == null) lines = List.of();
        // Lines past the fifteenth are dropped.
        int n = Math.min(lines.size(), MAX_LINES);

        // Apply only the line texts that changed. The server address is resolved
        // once per show() and substituted into each line.
        final String serverAddress = cfg == null ? OLD_ADDRESS
                : cfg.getString("scoreboard.server-address", OLD_ADDRESS);
        for (int i = 0; i < n; i++) {
            String raw = lines.get(i) == null ? "" : lines.get(i);
            String text = ownText(player, raw, serverAddress);
            Team team = b.teams[i];
            // Line teams are registered lazily, one per slot, and each holds only its slot's
            // invisible entry, so the prefix is what the player sees.
            if (team == null) {
                team = b.scoreboard.registerNewTeam(LINE_TEAM + i);
                team.addEntry(ENTRIES[i]);
                b.teams[i] = team;
            }
            // The compare is on uncolored text; Msg.color runs only when a change must be applied.
            if (!text.equals(b.texts[i])) {
                b.texts[i] = text;
                Platform.get().teamPrefix(team, Msg.color(text));
            }
        }

        // Renumber scores and remove stale lines only when the count changes.
        if (n != b.size) {
            // Scores count down so slot 0 ends up on top; with n = 3, slots 0, 1, 2 get 3, 2, 1.
            // When n falls from 5 to 3, slots 3 and 4 lose their scores, and their texts are
            // nulled so a later regrow sets the prefix again.
            for (int i = 0; i < MAX_LINES; i++) {
                if (i < n) {
                    b.objective.getScore(ENTRIES[i]).setScore(n - i);
                } else if (i < b.size || b.texts[i] != null) {
                    b.scoreboard.resetScores(ENTRIES[i]);
                    b.texts[i] = null;
                }
            }
            b.size = n;
        }

        Scoreboard current = player.getScoreboard();
        // If the player has a scoreboard other than ours (first show, or another plugin swapped
        // it), that one becomes the mirror source, and lastMirror is zeroed so the throttle does
        // not delay the new copy.
        if (current != b.scoreboard) {
            b.previous = current;
            b.lastMirror = 0L;
        }
        boolean mirror = cfg == null || cfg.getBoolean("scoreboard.mirror-teams", true);
        mirrorTeams(b, mirror, mirrorIntervalMs(cfg));
        // The scoreboard is assigned after mirroring, so it already holds the copied teams when
        // the player gets it.
        if (current != b.scoreboard) player.setScoreboard(b.scoreboard);
    }

    /**
     * Replace the {@code {server}} placeholder and the example address with the
     * configured server address, then apply PlaceholderAPI expansion.
     */
    private static String ownText(Player player, String text, String serverAddress) {
        // This cheap check skips both replace calls when neither target can be in the text; a '{'
        // alone only lets the replace run.
        if (serverAddress != null
                && (text.indexOf('{') >= 0 || text.contains(OLD_ADDRESS))) {
            text = text.replace("{server}", serverAddress)
                       .replace(OLD_ADDRESS, serverAddress);
        }
        return PapiText.apply(player, text);
    }

    /** Configured mirror interval in milliseconds, clamped to {@code [500, 60000]}.
     *  Returns the default if the config is absent or the setting is non-positive. */
    private static long mirrorIntervalMs(FileConfiguration cfg) {
        // Examples: 0.2 s clamps to 500 ms, 90 s to 60000 ms, and 1.25 s gives 1250 ms.
        if (cfg == null) return MIRROR_INTERVAL_MS;
        double seconds = cfg.getDouble("scoreboard.mirror-interval-seconds", 2.0);
        // Written as a negated comparison so NaN also falls back to the default.
        if (!(seconds > 0)) return MIRROR_INTERVAL_MS;
        double clamped = Math.max(0.5, Math.min(60.0, seconds));
        return Math.round(clamped * 1000.0);
    }

    /** A source team together with its name and a fingerprint of its state. */
    private record TeamState(Team team, String name, long hash) {}

    /** The mirrorable teams of one source scoreboard. */
    private record Snapshot(java.util.List<TeamState> teams) {}

    /** Short-lived cache of snapshots keyed by source {@link Scoreboard}, so viewers
     *  sharing a source reuse one walk over its teams. Cleared once per
     *  {@link #SNAPSHOT_NANOS}. */
    private static final Map<Scoreboard, Snapshot> SNAPSHOTS = new IdentityHashMap<>();
    /** Lifetime of the entries in {@link #SNAPSHOTS}. */
    private static final long SNAPSHOT_NANOS = 25_000_000L; // 25 ms
    private static long snapshotsAt;

    /**
     * Every 25 ms the whole cache is cleared; within that window, viewers with the same source
     * scoreboard, matched by identity, share one list of TeamStates and hashes.
     */
    private static Snapshot snapshot(Scoreboard source) {
        long now = System.nanoTime();
        if (now - snapshotsAt >= SNAPSHOT_NANOS) {
            SNAPSHOTS.clear();
            snapshotsAt = now;
        }
        Snapshot hit = SNAPSHOTS.get(source);
        if (hit != null) return hit;

        Platform platform = Platform.get();
        java.util.List<TeamState> out = new java.util.ArrayList<>();
        for (Team team : source.getTeams()) {
            try {
                String name = team.getName();
                // Line and game teams are left out, so they are never copied onto another board; a
                // copy would collide with that board's own teams of the same names.
                if (name.startsWith(LINE_TEAM) || name.startsWith(GAME_TEAM_PREFIX)) continue;
                out.add(new TeamState(team, name, hash(platform, team)));
            } catch (RuntimeException e) {
                // A team could vanish between getTeams() and hash(); skip it.
            }
        }
        Snapshot snapshot = new Snapshot(out);
        SNAPSHOTS.put(source, snapshot);
        return snapshot;
    }

    /** Cheap fingerprint of a team's mirrored state, read via the platform shim. */
    private static long hash(Platform platform, Team t) {
        // Mixes display name, prefix, suffix, color, both friendly flags, every option ordinal and
        // the entries; if any of these changes, the hash almost surely changes and mirrorTeams
        // copies the team again.
        long h = 1125899906842597L;
        h = 31 * h + Objects.hashCode(platform.teamDisplayName(t));
        h = 31 * h + Objects.hashCode(platform.teamPrefix(t));
        h = 31 * h + Objects.hashCode(platform.teamSuffix(t));
        h = 31 * h + Objects.hashCode(platform.teamColor(t));
        h = 31 * h + (t.allowFriendlyFire() ? 1 : 2);
        h = 31 * h + (t.canSeeFriendlyInvisibles() ? 1 : 2);
        for (Team.Option opt : OPTIONS) h = 31 * h + t.getOption(opt).ordinal();
        Set<String> es = t.getEntries();
        h = 31 * (31 * h + es.size()) + es.hashCode();
        long suffix = 0;
        // The int hash is widened to long and multiplied, and the products are summed, so the
        // result does not depend on set iteration order; overflow just wraps.
        for (String e : es) suffix += e.hashCode() * -7046029254386353131L;
        return 31 * h + suffix;
    }

    /** {@link Team.Option} is an enum; cache the values so we don't rebuild on the
     *  hot path of {@link #hash}. */
    private static final Team.Option[] OPTIONS = Team.Option.values();

    /**
     * A cheap stamp over the {@link #GAME_TEAM_PREFIX} teams. When one is added,
     * removed or resized, the stamp moves and {@link #mirrorTeams} rebuilds its
     * hash cache.
     */
    private static long gameTeamsStamp(Scoreboard source) {
        // Called on the viewer's own board. The stamp changes when a game team appears, disappears
        // or changes size, because copyTeam skips entries held by game teams, so cached hashes
        // stop being valid.
        long h = 0;
        for (Team t : source.getTeams()) {
            String name = t.getName();
            if (!name.startsWith(GAME_TEAM_PREFIX)) continue;
            h = 31 * (31 * h + name.hashCode()) + t.getSize();
        }
        return h;
    }

    /**
     * Mirror vanilla teams from the player's previous scoreboard into ours so other
     * plugins' team color/prefix/suffix (which vanilla applies to player names) still
     * render. Per-team fingerprints skip unchanged teams. Mirrors whose source team
     * is gone are unregistered; when mirroring is off, all mirrors are removed.
     */
    private static void mirrorTeams(Board b, boolean enabled, long refreshMs) {
        long nowMs = System.currentTimeMillis();
        // Throttle the walk to once per {@code refreshMs} while mirroring is active.
        if (enabled && nowMs - b.lastMirror < refreshMs) return;
        b.lastMirror = nowMs;

        Scoreboard prev = b.previous;
        // Teardown runs when mirroring is off, there is no source, or the source is our own board;
        // only names in mirrored are unregistered, so other teams on the board stay.
        if (!enabled || prev == null || prev == b.scoreboard) {
            for (String name : b.mirrored) {
                Team t = b.scoreboard.getTeam(name);
                if (t != null) safeUnregister(t);
            }
            b.mirrored.clear();
            b.mirroredHash.clear();
            b.mirroredFrom = null;
            return;
        }

        long gameStamp = gameTeamsStamp(b.scoreboard);
        // A new source scoreboard or a change in game teams clears every cached hash, which forces
        // a full recopy.
        if (b.mirroredFrom != prev || b.gameTeamsStamp != gameStamp) {
            b.mirroredHash.clear();
            b.mirroredFrom = prev;
            b.gameTeamsStamp = gameStamp;
        }

        Set<String> lineEntries = Set.of(ENTRIES);
        java.util.Set<String> stillPresent = new java.util.HashSet<>();
        for (TeamState s : snapshot(prev).teams()) {
            String name = s.name();
            // The name is recorded before the try, so a team whose copy failed is not unregistered
            // below.
            stillPresent.add(name);
            try {
                Team existing = b.scoreboard.getTeam(name);
                Long last = b.mirroredHash.get(name);
                // last is unboxed for this compare, so it checks values; if both the team and a
                // matching hash exist, nothing is done.
                if (existing != null && last != null && last == s.hash()) continue;
                Team mirror = existing != null ? existing : b.scoreboard.registerNewTeam(name);
                b.mirrored.add(name);
                // The hash is dropped before copying, so if the copy throws partway, the next pass
                // copies again instead of trusting an old hash.
                b.mirroredHash.remove(name);
                copyTeam(s.team(), mirror, lineEntries);
                b.mirroredHash.put(name, s.hash());
            } catch (RuntimeException ignored) {
                // a team may vanish mid-copy; skip it
            }
        }
        // Drop mirrors whose source team disappeared in the previous scoreboard.
        var it = b.mirrored.iterator();
        // Only names this board mirrored earlier are removed here, once their source team is
        // missing from the snapshot.
        while (it.hasNext()) {
            String name = it.next();
            if (stillPresent.contains(name)) continue;
            Team existing = b.scoreboard.getTeam(name);
            if (existing != null) safeUnregister(existing);
            b.mirroredHash.remove(name);
            it.remove();
        }
    }

    /**
     * Apply {@code source}'s state to {@code target}, skipping any field that
     * already matches. Sidebar line entries and entries already in a game team
     * are never added.
     */
    private static void copyTeam(Team source, Team target, Set<String> lineEntries) {
        // Display name, prefix, suffix and color go through the platform shim;
        // friendly-fire flags and options use the Bukkit team API.
        Platform p = Platform.get();
        copyDisplayName(p, source, target);
        Component prefix = p.teamPrefix(source);
        // Each field is written only when it differs, which avoids needless team updates.
        if (!Objects.equals(prefix, p.teamPrefix(target))) p.teamPrefix(target, prefix);
        Component suffix = p.teamSuffix(source);
        if (!Objects.equals(suffix, p.teamSuffix(target))) p.teamSuffix(target, suffix);

        TextColor srcColor = p.teamColor(source);
        TextColor dstColor = p.teamColor(target);
        // A color that is not a named color is mapped to the nearest NamedTextColor; a missing
        // source color clears the target's color.
        if (srcColor != null) {
            if (dstColor == null || !Objects.equals(srcColor, dstColor)) {
                p.teamColor(target, srcColor instanceof NamedTextColor n ? n : NamedTextColor.nearestTo(srcColor));
            }
        } else if (dstColor != null) {
            p.teamColor(target, null);
        }

        if (source.allowFriendlyFire() != target.allowFriendlyFire()) {
            target.setAllowFriendlyFire(source.allowFriendlyFire());
        }
        if (source.canSeeFriendlyInvisibles() != target.canSeeFriendlyInvisibles()) {
            target.setCanSeeFriendlyInvisibles(source.canSeeFriendlyInvisibles());
        }
        for (Team.Option opt : OPTIONS) {
            var s = source.getOption(opt);
            if (s != target.getOption(opt)) target.setOption(opt, s);
        }

        // Entries the source no longer has are taken out first, then missing ones are added.
        Set<String> srcEntries = source.getEntries();
        for (String e : target.getEntries()) {
            if (!srcEntries.contains(e)) target.removeEntry(e);
        }
        for (String e : srcEntries) {
            // Sidebar entries would pull a line into a mirrored team, and Bukkit's addEntry moves
            // an entry out of any other team on the same scoreboard, so entries held by game teams
            // are left alone.
            if (lineEntries.contains(e) || target.hasEntry(e) || inGameTeam(target, e)) continue;
            target.addEntry(e);
        }
    }

    private static void copyDisplayName(Platform platform, Team source, Team target) {
        Component name = platform.teamDisplayName(source);
        if (!Objects.equals(name, platform.teamDisplayName(target))) {
            platform.teamDisplayName(target, name);
        }
    }

    /** True when {@code entry} is currently bound to a Hunger Games-managed
     *  game team on {@code target}'s scoreboard. */
    private static boolean inGameTeam(Team target, String entry) {
        // A null scoreboard makes this false, so the entry is not kept out.
        var sb = target.getScoreboard();
        if (sb == null) return false;
        Team owner = sb.getEntryTeam(entry);
        return owner != null && owner.getName().startsWith(GAME_TEAM_PREFIX);
    }

    /**
     * Exceptions from unregister, for example on a team already unregistered, are swallowed so
     * cleanup loops keep going.
     */
    private static void safeUnregister(Team t) {
        try { t.unregister(); } catch (RuntimeException ignored) {}
    }

    /** Remove the sidebar and give the player back their previous scoreboard. */
    public static void hide(Player player) {
        if (player == null) return;
        // The Board is removed from the map first, so the sidebar counts as gone even if the
        // scoreboard is not restored.
        Board b = BOARDS.remove(player.getUniqueId());
        if (b == null) return;
        // If the player is offline or another scoreboard has already replaced ours, that
        // scoreboard is left in place.
        if (!player.isOnline() || player.getScoreboard() != b.scoreboard) return;
        Scoreboard fallback = b.previous;
        // With no usable previous scoreboard, the server's main scoreboard is used.
        if (fallback == null || fallback == b.scoreboard) {
            fallback = Bukkit.getScoreboardManager().getMainScoreboard();
        }
        player.setScoreboard(fallback);
    }

    /**
     * Drop any sidebar state for {@code uuid} without restoring a scoreboard,
     * releasing the {@link Board} reference.
     */
    public static void forget(UUID uuid) {
        // Unlike hide(), this never touches the player's current scoreboard.
        if (uuid != null) BOARDS.remove(uuid);
    }

    public static void hideAll() {
        // Works over a copy of the keys, because hide() and remove change BOARDS during the loop;
        // UUIDs with no online player are just dropped.
        for (UUID id : new ArrayList<>(BOARDS.keySet())) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) hide(p);
            else BOARDS.remove(id);
        }
    }

    /**
     * Reflects only whether a Board exists, not whether the player's current scoreboard is ours.
     */
    public static boolean isShown(Player player) {
        return player != null && BOARDS.containsKey(player.getUniqueId());
    }
}
