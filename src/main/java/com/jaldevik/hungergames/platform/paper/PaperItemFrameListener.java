/*
 * Cancels Paper's item-frame change event for players the plugin's protection rules restrict. The
 * constructor tries once to bind a public static isRestricted(Player) on ProtectionListener
 * through a public lookup. Each event calls that handle, and falls back to localRestricted, which
 * repeats the game checks here, when the handle is absent or fails with an exception or linkage
 * error. Callers must check available before building this class, because its handler signature
 * names the Paper-only event.
 */
package com.jaldevik.hungergames.platform.paper;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.world.MapWorlds;

import io.papermc.paper.event.player.PlayerItemFrameChangeEvent;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Blocks item-frame changes through Paper's dedicated {@link PlayerItemFrameChangeEvent}
 * for restricted players. Registered only where the event exists.
 */
final class PaperItemFrameListener implements Listener {

    private final JavaPlugin plugin;
    /**
     * Null when the shared predicate could not be resolved; it stays fixed for the listener's
     * lifetime.
     */
    private final MethodHandle isRestricted;

    PaperItemFrameListener(JavaPlugin plugin) {
        this.plugin = plugin;
        // Use the plugin's own protection predicate when it can be resolved; fall back locally otherwise.
        MethodHandle resolved = null;
        try {
            Class<?> protection = Class.forName("com.jaldevik.hungergames.listener.ProtectionListener");
            // publicLookup finds only public members, so both the class and the method must be
            // public for the handle to bind.
            resolved = MethodHandles.publicLookup().findStatic(protection, "isRestricted",
                    MethodType.methodType(boolean.class, Player.class));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // The local fallback applies.
        }
        isRestricted = resolved;
    }

    /** Whether this server ships the dedicated event. */
    static boolean available() {
        try {
            Class.forName("io.papermc.paper.event.player.PlayerItemFrameChangeEvent");
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * ignoreCancelled skips changes another handler already cancelled; HIGH priority runs this
     * after normal-priority handlers.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onItemFrameChange(PlayerItemFrameChangeEvent event) {
        if (restricted(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    private boolean restricted(Player player) {
        if (isRestricted != null) {
            try {
                // invokeExact needs the call-site type to match exactly, Player in and boolean
                // out, hence the cast to primitive boolean.
                return (boolean) isRestricted.invokeExact(player);
            } catch (Throwable failure) {
                // Ordinary exceptions and linkage errors fall through to the local rules; any
                // other Error is rethrown.
                if (failure instanceof Error error && !(failure instanceof LinkageError)) {
                    throw error;
                }
            }
        }
        return localRestricted(player);
    }

    /** Local copy of the protection rules. */
    private boolean localRestricted(Player player) {
        // Without the plugin's game manager, nobody is restricted.
        if (!(this.plugin instanceof HungerGamesPlugin games) || games.games() == null) {
            return false;
        }
        // Players in editor worlds are never restricted, so maps can be built there.
        if (MapWorlds.isEditorWorld(player.getWorld())) {
            return false;
        }
        Game game = games.games().gameOf(player.getUniqueId());
        if (game == null) {
            // Outside a game, a dedicated server restricts everyone except a player holding
            // hg.admin in creative mode; a non-dedicated server restricts nobody.
            boolean adminLobby = player.hasPermission("hg.admin") && player.getGameMode() == GameMode.CREATIVE;
            return games.games().dedicated() && !adminLobby;
        }
        // Inside a game, players who are not alive are always restricted. Living players are
        // restricted until the phase is a combat phase.
        return !game.isAlive(player.getUniqueId()) || !game.phase().isCombat();
    }
}
