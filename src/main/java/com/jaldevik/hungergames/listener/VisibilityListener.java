/*
 * Hides and shows online players to one another according to which game they belong to and which
 * world they stand in. A tick timer, together with join, quit and world-change events, compares
 * the current game membership with the map last applied. Only players whose entry changed are
 * recomputed, each in both directions against every other online player. The config switch is
 * polled periodically: turning it on applies everything, and turning it off, or disabling the
 * plugin, reveals all players and clears the applied map.
 */
package com.jaldevik.hungergames.listener;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.game.Game;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;

/**
 * Separates player groups: players standing in their game's world see only each
 * other, everyone else sees everyone outside a group, and admins outside a group
 * see the players of a game in the world they stand in. When disabled in the
 * config, all players are revealed again.
 */
public final class VisibilityListener implements Listener {

    private final HungerGamesPlugin plugin;
    /** The game membership per player that was last applied. */
    private Map<UUID, Game> applied = Map.of();
    /**
     * Mirrors the config switch; while false, syncs do nothing and players stay revealed.
     */
    private boolean active;
    /** Ticks since the config was last checked. */
    private int ticks;
    /**
     * With a period of one tick, the config is read every 20th tick.
     */
    private static final int CONFIG_CHECK_TICKS = 20;

    public VisibilityListener(HungerGamesPlugin plugin) {
        this.plugin = plugin;
        this.active = enabledInConfig();
        // Applies at once when enabled, so players are separated before the first tick runs.
        if (active) applyAll();
        // Checks every tick for membership changes and periodically for config changes.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    private boolean enabledInConfig() {
        return plugin.getConfig().getBoolean("visibility.isolate-tab", true);
    }

    private void tick() {
        // The counter resets on reaching 20, so the config read happens on ticks 20, 40 and so on.
        if (++ticks >= CONFIG_CHECK_TICKS) {
            ticks = 0;
            boolean enabled = enabledInConfig();
            if (enabled != active) {
                active = enabled;
                if (active) applyAll();
                else {
                    applied = Map.of();
                    revealAll(plugin);
                }
                // On a toggle the sync is skipped: applyAll has just applied fresh membership, or
                // revealAll has cleared everything.
                return;
            }
        }
        syncCached();
    }

    /** Discards the cached membership and applies any changes. */
    public void sync() {
        // Dropping the cached membership forces Membership.of to recompute, so event-driven
        // changes show up at once rather than on a later tick.
        Membership.invalidate();
        syncCached();
    }

    /**
     * Applies visibility for players whose membership changed since the last
     * application; nothing is done when the membership is unchanged.
     */
    private void syncCached() {
        if (!active) return;
        Map<UUID, Game> current = Membership.of(plugin);
        // This is the cheap common path: an equal map means nothing is recomputed.
        if (current.equals(applied)) return;

        // Collect players whose game changed, joined or left the membership.
        Set<UUID> changed = new HashSet<>();
        for (Map.Entry<UUID, Game> e : current.entrySet()) {
            // Games are compared by identity. A player who moves to a different game, or who is
            // new to the map, is marked as changed.
            if (applied.get(e.getKey()) != e.getValue()) changed.add(e.getKey());
        }
        for (UUID previous : applied.keySet()) {
            if (!current.containsKey(previous)) changed.add(previous); // no longer a member
        }
        // Assigned before applying, because group() reads applied; without this, the changed
        // players would be computed against the old membership.
        applied = current;
        for (UUID id : changed) {
            Player player = Bukkit.getPlayer(id);
            // Departed players who are offline are skipped; the remaining online players are
            // recomputed against them.
            if (player != null && player.isOnline()) applyFor(player);
        }
    }

    /** Applies visibility for all online players. */
    private void applyAll() {
        Membership.invalidate();
        applied = Membership.of(plugin);
        // Every online player is recomputed, not only members, since outsiders must also be shown
        // or hidden relative to groups.
        for (Player player : Bukkit.getOnlinePlayers()) applyFor(player);
    }

    /**
     * Applies both directions of the visibility predicate between {@code player}
     * and every other online player.
     */
    private void applyFor(Player player) {
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.equals(player)) continue;
            // Each pair is isolated, so one failing show or hide call is logged and the remaining
            // pairs are still updated.
            try {
                set(player, other, visible(player, other));
                set(other, player, visible(other, player));
            } catch (RuntimeException caught) {
                plugin.getLogger().log(Level.WARNING,
                        "Could not update the visibility of " + player.getName()
                                + " / " + other.getName(), caught);
            }
        }
    }

    /** Group key: the game of a participant standing in his game world, or {@code null}. */
    private Game group(Player player) {
        Game game = applied.get(player.getUniqueId());
        if (game == null) return null;
        // Only players physically in the game world belong to the group.
        World world = game.world();
        // A participant standing outside the game's world has group null and is treated as an
        // outsider.
        return world != null && player.getWorld().equals(world) ? game : null;
    }

    private boolean visible(Player observer, Player target) {
        Game game = group(target);
        // Two outsiders both have null groups and see each other. A group member sees only members
        // of the same game.
        return group(observer) == game
                // Admins outside any group see the players of a game in the world they stand in.
                || (game != null && group(observer) == null
                    && observer.getWorld().equals(game.world())
                    && observer.hasPermission("hg.admin"));
    }

    private void set(Player observer, Player target, boolean seen) {
        if (seen) observer.showPlayer(plugin, target);
        else observer.hidePlayer(plugin, target);
    }

    /** Makes every online player visible to every other. */
    public static void revealAll(HungerGamesPlugin plugin) {
        for (Player observer : Bukkit.getOnlinePlayers()) {
            for (Player target : Bukkit.getOnlinePlayers()) {
                if (observer.equals(target)) continue;
                try {
                    // Failures are ignored, so the reveal continues through every pair.
                    observer.showPlayer(plugin, target);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /* === Events === */

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (!active) return;
        sync();
        // A joining player who is not a member changes no membership, so syncCached would skip
        // them; they are applied directly.
        applyFor(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Not guarded by active, because syncCached returns early itself when inactive.
        sync();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        if (!active) return;
        sync();
        // With no memberships, group() is null for everyone, so every pair is visible and a world
        // change alters nothing.
        if (applied.isEmpty()) return;
        applyFor(event.getPlayer());
    }


    /** When this plugin is disabled, every player is revealed again. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginDisable(PluginDisableEvent event) {
        // Other plugins being disabled are ignored; only this plugin's own shutdown reveals
        // everyone.
        if (event.getPlugin() != plugin) return;
        active = false;
        applied = Map.of();
        revealAll(plugin);
    }

}
