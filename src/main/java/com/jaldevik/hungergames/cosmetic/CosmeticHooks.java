/*
 * Static entry points that let game code ask the cosmetics system for a kill-message key or a
 * victory effect without depending on it directly. Each hook falls back to the plain behaviour
 * (the default key, or no effect) when cosmetics are absent, and any runtime error is logged as a
 * warning rather than passed on to the game.
 */
package com.jaldevik.hungergames.cosmetic;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.game.Game;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class CosmeticHooks {

    private static final String NORMAL_KILL_KEY = "tribute-killed";

    private CosmeticHooks() {}

    /** The message key of the killer's equipped kill message, or the default key. */
    public static String killMessageKey(HungerGamesPlugin plugin, String defaultKey, UUID killer) {
        try {
            // Only the normal tribute-kill key can be replaced; any other default key is returned
            // unchanged, and so it is for a null killer or a missing cosmetics manager.
            if (!NORMAL_KILL_KEY.equals(defaultKey)
                    || killer == null || plugin.cosmetics() == null) {
                return defaultKey;
            }

            Player player = Bukkit.getPlayer(killer);
            Cosmetic m = plugin.cosmetics().active(player, CosmeticType.KILL_MESSAGE);
            // The equipped key is used only if it is non-empty and the message files know it, so a
            // misconfigured key can never produce a missing-message line.
            if (m == null || m.messageKey().isEmpty() || !plugin.msg().has(m.messageKey())) {
                return defaultKey;
            }
            return m.messageKey();
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Cosmetic kill message failed: " + e);
            return defaultKey;
        }
    }

    /** Plays the winner's victory effect; does nothing without a winner. */
    public static void victory(HungerGamesPlugin plugin, Game game, Player winner) {
        try {
            if (winner != null && plugin.cosmetics() != null
                    && plugin.cosmetics().effects() != null) {
                plugin.cosmetics().effects().victory(game, winner);
            }
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Cosmetic victory effect failed: " + e);
        }
    }
}
