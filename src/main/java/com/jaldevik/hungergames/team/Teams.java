/*
 * Runs the teams module's lifecycle and owns its shared snapshot. enable builds a new instance,
 * registers parties, chat and the potion listener, and starts a timer that calls refresh every
 * REFRESH_TICKS. refresh re-reads spy permissions every SPY_REFRESH rounds, and publish rebuilds a
 * State of seats, spies and chat config from the running games. Readers such as the chat filter
 * and the placeholder take the volatile state once and work on that copy. disable undoes the setup
 * and resets the snapshot; static helpers report the team size and turn colour names into legacy
 * codes.
 */
package com.jaldevik.hungergames.team;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.arena.Arena;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.util.Msg;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.scheduler.BukkitTask;

/**
 * The teams module: parties, team chat, the potion guard and the team snapshot all hang
 * off this class.
 *
 * <p>A repeating task publishes an immutable {@link State} a few times a second, and
 * every reader (chat, placeholders) resolves against the snapshot it grabbed: one
 * volatile read, and a coherent view even while the next snapshot is being built.
 */
public final class Teams {

    /**
     * Everything a reader needs about one contestant: game, team, whether they are alive,
     * the team's label and tag, and how many of the team are alive. Built once per publish.
     */
    public record Seat(Object game, Object team, boolean alive, String legacyLabel, String tag, int teamAlive) {}

    /**
     * Flattened chat settings; OFF switches the filter off, and its other values go unused because
     * onChat returns when enabled is false.
     */
    record ChatConfig(boolean enabled, boolean teamByDefault, String globalPrefix, String teamFormat, String globalFormat) {
        static final ChatConfig OFF = new ChatConfig(false, true, "", "", "");
    }

    /**
     * @param seats  every seat of every running game with active teams, by player
     * @param spies  players who see every line ({@code hg.chat.spy})
     * @param chat   the chat configuration, re-read on each publish
     */
    record State(Map<UUID, Seat> seats,
                 Set<UUID> spies,
                 ChatConfig chat) {
        /**
         * Snapshot used at start and after disable: no seats, no spies, chat off.
         */
        static final State EMPTY = new State(Map.of(), Set.of(), ChatConfig.OFF);
    }

    /**
     * Serialises to section-sign codes, writing hex colours in the repeated-x legacy form.
     */
    private static final LegacyComponentSerializer SECTION =
            LegacyComponentSerializer.builder().character('\u00A7').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    /**
     * Refresh period in ticks; at 20 ticks a second this is four publishes a second.
     */
    private static final int REFRESH_TICKS = 5;

    /** Spy permissions are re-read every this many refreshes. */
    private static final int SPY_REFRESH = 4;

    /**
     * Static so listeners and placeholders can reach the live module; volatile so a reader on
     * another thread sees enable and disable.
     */
    private static volatile Teams instance;

    private final HungerGamesPlugin plugin;
    private final Parties parties;
    private final TeamChatListener chat;
    private final TeamPotionListener potions;
    /**
     * Replaced whole by publish and never changed in place, so readers can keep the one they
     * grabbed without locking.
     */
    private volatile State state = State.EMPTY;
    /**
     * Written only by refresh and handed by reference to each new State.
     */
    private Set<UUID> spies = Set.of();
    private BukkitTask task;
    /**
     * Counts refreshes since the last spy scan and wraps to 0 at SPY_REFRESH.
     */
    private int rounds;

    /**
     * Creates the three parts but registers nothing; enable does the wiring.
     */
    private Teams(HungerGamesPlugin plugin) {
        this.plugin = plugin;
        this.parties = new Parties(plugin);
        this.chat = new TeamChatListener(this);
        this.potions = new TeamPotionListener(plugin);
    }

    // --- lifecycle ---------------------------------------------------------------------

    /** Arms parties, chat, the potion guard and the snapshot task, replacing any previous instance. */
    public static void enable(HungerGamesPlugin plugin) {
        // The previous instance is torn down first, so two timers or two listener sets never run
        // at once.
        disable();
        Teams t = new Teams(plugin);
        // Set before the timer starts, so Teams.get() already returns this instance when the first
        // refresh runs.
        instance = t;
        Bukkit.getPluginManager().registerEvents(t.parties, plugin);
        t.chat.register(plugin);
        Bukkit.getPluginManager().registerEvents(t.potions, plugin);
        // First run one tick later, then every REFRESH_TICKS ticks on the server thread.
        t.task = Bukkit.getScheduler().runTaskTimer(plugin, t::refresh, 1L, REFRESH_TICKS);
    }

    /** Disarms everything; does nothing when no instance is live. */
    public static void disable() {
        Teams t = instance;
        // The instance is cleared first, so get() returns null while the rest is being torn down.
        instance = null;
        if (t == null) return;
        // A failing cancel must not prevent the unregistration that follows.
        try {
            if (t.task != null) t.task.cancel();
        } catch (RuntimeException ignored) { }
        t.task = null;
        HandlerList.unregisterAll(t.parties);
        // Chat is only deactivated, not removed; a later enable adds another hook, and this one
        // keeps returning early.
        t.chat.unregister();
        HandlerList.unregisterAll(t.potions);
        t.parties.clear();
        // A reader still holding this instance now sees no seats and chat off.
        t.state = State.EMPTY;
    }

    /** The live module, or {@code null} when it is not enabled. */
    public static Teams get() {
        return instance;
    }

    public Parties parties() {
        return parties;
    }

    HungerGamesPlugin plugin() {
        return plugin;
    }

    // --- config ------------------------------------------------------------------------

    /** {@code teams.enabled}, defaulting to on. */
    public static boolean enabled(HungerGamesPlugin plugin) {
        return plugin.getConfig().getBoolean("teams.enabled", true);
    }

    /**
     * The size a match on this arena will actually play at: the arena's own answer when it
     * has one, else {@code teams.default-size}, clamped to 1..64.
     * Returns {@code 1} when teams are off, so callers never special-case the disabled state.
     */
    public static int teamSize(HungerGamesPlugin plugin, Arena arena) {
        // With teams off the answer is always 1, whatever the arena stores.
        if (!enabled(plugin)) return 1;
        int size = arena == null ? 0 : arena.teamSize();
        if (size <= 0) size = plugin.getConfig().getInt("teams.default-size", 1);
        // Arena size 0 with default-size 100 gives 64; a default of 0 or less gives 1.
        return Math.max(1, Math.min(Arena.MAX_TEAM_SIZE, size));
    }

    /**
     * Tells a fresh joiner the team size of the match and brings their party members along.
     */
    public static void afterJoin(HungerGamesPlugin plugin, Player joiner, Game game) {
        Teams t = instance;
        if (t == null || joiner == null || game == null) return;
        // Runtime failures are logged as warnings instead of propagating, so the join that already
        // happened is not disturbed.
        try {
            int size = teamSize(plugin, game.arena());
            // Solo matches send no team message, but party members are still pulled in.
            if (size > 1) {
                plugin.msg().send(joiner, "team.join-info", "size", size, "map", game.arena().displayName());
            }
            t.parties.pullMembers(joiner, game);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING,
                    "Teams: could not bring the party of " + joiner.getName(), e);
        }
    }

    // --- the snapshot task ----------------------------------------------------------------

    private void refresh() {
        try {
            // rounds starts at 0, so the first scan runs on the fourth refresh, about 16 ticks
            // after enable; until then spies is empty.
            if (++rounds >= SPY_REFRESH) {
                rounds = 0;
                Set<UUID> fresh = new HashSet<>();
                for (Player p : Bukkit.getOnlinePlayers())
                    if (p.hasPermission("hg.chat.spy")) fresh.add(p.getUniqueId());
                // An immutable copy, so every State can share the same set.
                spies = Set.copyOf(fresh);
            }
            // Published on every refresh, so seat and alive changes appear within REFRESH_TICKS.
            publish();
        } catch (RuntimeException e) {
            // Logged quietly: this runs every few ticks
            plugin.getLogger().log(Level.FINE, "Teams: refresh failed", e);
        }
    }

    /** Rebuilds the snapshot from the running games now. */
    public void publish() {
        Map<UUID, Seat> seats = new HashMap<>();
        if (plugin.games() != null) {
            for (Game game : plugin.games().games()) {
                GameTeams gt = game.teams();
                // Games without teams, or with inactive teams, add no seats, so their players keep
                // normal chat and get no team placeholder.
                if (gt == null || !gt.active()) continue;
                for (GameTeams.Team team : gt.all()) {
                    // Label, tag and alive count are computed once per team and shared by every
                    // member's seat.
                    String legacy = legacy(gt.label(team));
                    String tag = gt.tag(team);
                    int alive = gt.aliveCount(team);
                    for (UUID member : team.members()) {
                        // Only members the game still involves get a seat
                        if (!game.involves(member)) continue;
                        // alive is per member while teamAlive is per team, so a dead member's seat
                        // still reports how many teammates live.
                        seats.put(member, new Seat(game, team, game.isAlive(member), legacy, tag, alive));
                    }
                }
            }
        }
        // Chat config is read only when there are seats; with none, the filter is off anyway.
        state = new State(Map.copyOf(seats), spies, seats.isEmpty() ? ChatConfig.OFF : readChat());
    }

    private ChatConfig readChat() {
        FileConfiguration cfg = plugin.getConfig();
        // Defaults: enabled, team-by-default on, prefix "!"; a null prefix becomes empty, which
        // turns off prefix switching.
        if (!cfg.getBoolean("teams.chat.enabled", true)) return ChatConfig.OFF;
        String prefix = cfg.getString("teams.chat.global-prefix", "!");
        return new ChatConfig(
                true,
                cfg.getBoolean("teams.chat.team-by-default", true),
                prefix == null ? "" : prefix,
                plugin.msg().raw("team.chat.team-format"),
                plugin.msg().raw("team.chat.global-format"));
    }

    /**
     * Each call may return a newer snapshot, so callers read it once per use.
     */
    State state() {
        return state;
    }

    // --- placeholders ----------------------------------------------------------------------

    /**
     * Resolves {@code team} and {@code team_alive} for a player. {@code null} for anything
     * else, so the caller can fall through to other placeholders.
     */
    public static String placeholder(UUID viewer, String key) {
        // Keys are case-insensitive; anything other than team and team_alive returns null.
        if (key == null) return null;
        String k = key.toLowerCase(Locale.ROOT);
        if (!k.equals("team") && !k.equals("team_alive")) return null;
        Teams t = instance;
        // One read of the current snapshot; no instance or no viewer is treated as no seat.
        Seat seat = t == null || viewer == null ? null : t.state.seats().get(viewer);
        // team_alive is "0" for a player without a seat.
        if (k.equals("team_alive")) return String.valueOf(seat == null ? 0 : seat.teamAlive());
        if (seat != null) return seat.legacyLabel();
        // No seat: fall back to the placeholder.none message
        Msg msg = Msg.get();
        // With no Msg instance the team placeholder is the empty string.
        return msg == null ? "" : legacy(msg.raw("placeholder.none"));
    }

    // --- shared formatting ----------------------------------------------------------------

    /** Colours the text with {@link Msg#color} and serialises it to section-sign legacy codes. */
    static String legacy(String text) {
        // null text becomes empty before colouring.
        return SECTION.serialize(Msg.color(text == null ? "" : text));
    }

    /** The named colour for a name — unknown names fall back to white rather than throwing. */
    static NamedTextColor color(String name) {
        // Names are lowercased and dashes become underscores, so "Dark-Red" finds dark_red.
        NamedTextColor c = name == null ? null
                : NamedTextColor.NAMES.value(name.toLowerCase(Locale.ROOT).replace('-', '_'));
        return c != null ? c : NamedTextColor.WHITE;
    }

    /** The legacy {@code &} code carrying this colour. */
    static String legacyCode(NamedTextColor color) {
        // Colour names in legacy code order, 0 through f
        final String[] codes = {"black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
                "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"};
        // Finds the colour's name in the code order and uses its index as the hex digit; dark_red
        // at index 4 gives "&4".
        String name = NamedTextColor.NAMES.key(color);
        String digits = "0123456789abcdef";
        for (int i = 0; i < codes.length; i++)
            if (codes[i].equals(name)) return "&" + digits.charAt(i);
        // Any colour not in the list falls back to white's code.
        return "&f";
    }

    /** The default team colour palette. */
    static final List<String> DEFAULT_COLORS = List.of(
            "red", "blue", "green", "yellow", "aqua", "light_purple", "gold", "white",
            "dark_green", "dark_aqua", "dark_red", "dark_purple", "gray", "dark_blue");
}
