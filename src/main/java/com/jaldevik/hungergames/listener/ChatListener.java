/*
 * Filters and restyles chat for players who are in hunger games rounds. A one-tick timer
 * republishes a State snapshot whenever game membership changes. Every 20 ticks it also rereads
 * the config settings and the set of players with the spy permission. Lifecycle events and
 * main-thread chat force an immediate republish. onChat, registered through Platform, reads only
 * the volatile snapshot, removes recipients that canRead rejects, then applies the sender's role
 * format and adds a spy prefix for spies outside the sender's game.
 */
package com.jaldevik.hungergames.listener;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.integration.PapiText;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.util.Msg;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Keeps live round chat private to each game and applies per-role chat formats. Formats are
 * parsed once and reused while their text is unchanged, and the spy set is refreshed on join
 * instead of scanned per message.
 */
public final class ChatListener implements Listener {

    /**
     * Immutable config snapshot. OFF stands for disabled chat handling and carries NONE formats,
     * so render never meets a null Format.
     */
    private record Settings(
            boolean enabled, boolean isolate, boolean spectatorsPrivate,
            Format waitingFormat, Format aliveFormat, Format spectatorFormat,
            String spyPrefix) {
        static final Settings OFF = new Settings(false, false, false,
                Format.NONE, Format.NONE, Format.NONE, "");
    }

    private record Format(String text, Component component) {
        static final Format NONE = new Format("", null);

        /**
         * Returns the previous Format when the raw text is unchanged, so the 20-tick reread does
         * not recolor identical strings. Null or empty raw gives NONE, whose null component makes
         * render keep the platform's own format.
         */
        static Format of(String raw, Format previous) {
            if (raw == null || raw.isEmpty()) return NONE;
            if (previous != null && raw.equals(previous.text())) return previous;
            return new Format(raw, Msg.color(raw));
        }
    }

    /** What a player is in one game, and the display name of that game's arena. */
    private record Seat(Object game, Role role, String arena) {}

    /**
     * Derived in seats(): alive wins over spectator, and a player the game involves who is neither
     * counts as WAITING.
     */
    private enum Role { WAITING, ALIVE, SPECTATOR }

    /**
     * Bundles settings, seats and spies so that one volatile read yields values that were
     * published together.
     */
    private record State(Settings settings, Map<UUID, Seat> seats, Set<UUID> spies) {
        static final State OFF = new State(Settings.OFF, Map.of(), Set.of());

        boolean enabled() {
            return settings.enabled();
        }
    }

    /**
     * Every 20th tick does the full reread instead of the membership-only check.
     */
    private static final int SLOW_REFRESH_TICKS = 20;

    private final HungerGamesPlugin plugin;
    // Published whole, at refresh-time: a concurrent chat event always sees a consistent triple.
    private volatile State state = State.OFF;

    // Everything below is tick-owned: a rebuilt record is written once then published.
    private Settings settings = Settings.OFF;
    private Set<UUID> spies = Set.of();
    private int ticks;

    public ChatListener(HungerGamesPlugin plugin) {
        this.plugin = plugin;
        // Publishes the configured settings before the chat hook exists, so the first message does
        // not see State.OFF.
        slowRefresh();
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        Platform.get().registerChat(plugin, EventPriority.HIGHEST, this::onChat);
    }

    private void tick() {
        // Example: ticks 1 through 19 only diff membership; at 20 the counter resets to 0 and
        // slowRefresh runs, which republishes seats itself, so that tick skips the diff.
        if (++ticks >= SLOW_REFRESH_TICKS) {
            ticks = 0;
            slowRefresh();
            return;
        }
        // Goes through Membership's 25ms cache, so back-to-back refreshes within that window share
        // one roster read.
        Map<UUID, Seat> fresh = seats();
        // A new record — not a mutation — only when membership moved.
        if (!fresh.equals(state.seats())) publish(fresh);
    }

    private void slowRefresh() {
        // Must run first, because both the spy scan and seats() check the new settings.enabled().
        settings = readSettings();
        // Spies are only scanned while chat handling is enabled.
        spies = settings.enabled() ? readSpies() : Set.of();
        publish(seats());
    }

    /** Recompute now; call after any lifecycle change so privacy never waits for the next tick. */
    public void refresh() {
        // Clears the cache so the rebuild sees the roster change that triggered this call, not a
        // snapshot up to 25ms old.
        Membership.invalidate();
        publish(seats());
    }

    private void publish(Map<UUID, Seat> seats) {
        // Disabled settings always publish State.OFF, which drops every seat and spy.
        state = settings.enabled() ? new State(settings, seats, spies) : State.OFF;
    }

    private Settings readSettings() {
        FileConfiguration c = plugin.getConfig();
        // Chat handling defaults to on. When it is off, the Format reuse below is skipped, so
        // re-enabling parses every format afresh.
        if (!c.getBoolean("chat.enabled", true)) return Settings.OFF;
        // The current settings supply the previous Formats that Format.of may reuse.
        Settings old = settings;
        return new Settings(true,
                c.getBoolean("chat.isolate", true),
                c.getBoolean("chat.spectators-private", true),
                Format.of(text("chat.format.waiting"), old.waitingFormat()),
                Format.of(text("chat.format.alive"), old.aliveFormat()),
                Format.of(text("chat.format.spectator"), old.spectatorFormat()),
                text("chat.spy-prefix"));
    }

    private static Set<UUID> readSpies() {
        Set<UUID> spies = new HashSet<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission("hg.chat.spy")) spies.add(online.getUniqueId());
        }
        // Returned immutable, matching the copy-on-write updates in onJoin.
        return Set.copyOf(spies);
    }

    private Map<UUID, Seat> seats() {
        if (!settings.enabled()) return Map.of();
        Map<UUID, Game> live = Membership.of(plugin);
        if (live.isEmpty()) return Map.of();
        Map<UUID, Seat> seats = new HashMap<>();
        for (Map.Entry<UUID, Game> e : live.entrySet()) {
            UUID id = e.getKey();
            Game g = e.getValue();
            Role role = g.isAlive(id) ? Role.ALIVE
                    : g.isSpectator(id) ? Role.SPECTATOR : Role.WAITING;
            seats.put(id, new Seat(g, role, g.arena().displayName()));
        }
        // Immutable. tick compares it with equals, so any change of game, role or arena name
        // causes a republish.
        return Map.copyOf(seats);
    }

    private String text(String key) {
        // A missing key yields an empty string, which Format.of turns into NONE and which also
        // disables the spy prefix.
        return plugin.msg().has(key) ? plugin.msg().raw(key) : "";
    }

    /**
     * Death, respawn, world change and quit can each move players between roles or games. Each
     * handler republishes at MONITOR, after other handlers have acted.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        refresh();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        refresh();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        refresh();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Reads the tick-owned settings, not the snapshot. While handling is disabled, spies stays
        // empty until slowRefresh rescans.
        if (!settings.enabled()) return;
        Player player = event.getPlayer();
        boolean spy = player.hasPermission("hg.chat.spy");
        // Copy-on-write: published States hold this set, so a new immutable copy is made, and only
        // when the permission disagrees with membership.
        if (spy != spies.contains(player.getUniqueId())) {
            Set<UUID> next = new HashSet<>(spies);
            if (spy) next.add(player.getUniqueId()); else next.remove(player.getUniqueId());
            spies = Set.copyOf(next);
        }
        refresh();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        refresh();
    }

    private void onChat(Platform.ChatContext context) {
        // Asynchronous chat events may not touch Bukkit's live world/game state, so off the main
        // thread the last published snapshot is used instead of running the membership refresh.
        if (Bukkit.isPrimaryThread()) refresh();
        // Reads the volatile field once. Every later check uses this local, so one message sees
        // one snapshot.
        State state = this.state;
        // With nobody seated, chat is left untouched.
        if (!state.enabled() || state.seats().isEmpty()) return;
        Settings settings = state.settings();
        UUID sender = context.sender().getUniqueId();
        Seat seat = state.seats().get(sender);
        // Spectator privacy applies only to a seated spectator, and only when
        // chat.spectators-private is on.
        boolean privateSpectator = seat != null
                && seat.role() == Role.SPECTATOR && settings.spectatorsPrivate();
        // Cost ≈ online players.
        if (settings.isolate() || privateSpectator) {
            context.removeRecipients(viewer ->
                    !canRead(state, seat, sender, viewer.getUniqueId(), privateSpectator));
        }
        // Senders outside any game keep the original format, even when isolation trimmed their
        // audience.
        if (seat != null) render(context, state, seat);
    }

    /**
     * Isolated chat is per game: same-game means the same Game object — no id comparison.
     */
    private static boolean canRead(State state, Seat seat, UUID sender, UUID viewer,
                                   boolean privateSpectator) {
        // The sender and spies always read. A sender with no seat is heard only by viewers with no
        // seat. Example with isolate on and the sender ALIVE in game A: viewers seated in A read
        // it, while viewers in game B or unseated viewers do not. If the sender is a private
        // spectator, only spectators of A read it.
        if (viewer.equals(sender) || state.spies().contains(viewer)) return true;
        Seat vs = state.seats().get(viewer);
        if (seat == null) return vs == null;
        if (privateSpectator) {
            return vs != null && vs.game() == seat.game() && vs.role() == Role.SPECTATOR;
        }
        return vs != null && vs.game() == seat.game();
    }

    private static void render(Platform.ChatContext context, State state, Seat seat) {
        Settings settings = state.settings();
        // Exhaustive over Role, so every seated sender gets one of the three formats.
        Format format = switch (seat.role()) {
            case WAITING -> settings.waitingFormat();
            case ALIVE -> settings.aliveFormat();
            case SPECTATOR -> settings.spectatorFormat();
        };
        if (format.component() != null) {
            // PAPI only when active AND the line wants it — '%' is the cheap rejection.
            if (PapiText.active() && format.text().indexOf('%') >= 0) {
                context.format(Msg.color(PapiText.apply(context.sender(), format.text())));
            } else {
                context.format(format.component());
            }
        }
        if (settings.spyPrefix().isEmpty()) return;
        // {arena} becomes the sender's arena display name, so the prefix is built per message.
        Component spyPrefix = Msg.color(settings.spyPrefix().replace("{arena}", seat.arena()));
        // Only spies outside the sender's game get the prefix. A spy seated in the same game sees
        // the line as an ordinary participant.
        context.viewerPrefix(viewer -> state.spies().contains(viewer.getUniqueId())
                && !isSameGame(state.seats().get(viewer.getUniqueId()), seat), spyPrefix);
    }

    private static boolean isSameGame(Seat viewer, Seat seat) {
        // A null on either side never counts as the same game. Like canRead, it compares by
        // identity.
        return viewer != null && seat != null && viewer.game() == seat.game();
    }
}
