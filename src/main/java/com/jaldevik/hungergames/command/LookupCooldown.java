/*
 * Rate-limits stats lookups with one static map from player id to the earliest epoch millisecond
 * of the next permitted use, shared by every caller.
 */
package com.jaldevik.hungergames.command;

import com.jaldevik.hungergames.HungerGamesPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/** Per-player cooldown for stats lookups. */
final class LookupCooldown {

    static final double DEFAULT_SECONDS = 2.0;
    /**
     * Map size at which expired entries are pruned before a new one is stored.
     */
    private static final int PRUNE_AT = 512;

    private static final Map<UUID, Long> NEXT_USE = new HashMap<>();

    private LookupCooldown() {
    }

    /** Permits the use if it is allowed and starts the cooldown, informing otherwise.
     *  Disabled (0s) and <code>hg.admin</code> always pass. */
    static boolean tryUse(HungerGamesPlugin plugin, Player player) {
        if (player.hasPermission("hg.admin")) return true;
        // Clamps the setting into 0..60 seconds, e.g. 1.5 becomes 1500 ms and any value that ends
        // up 0 ms disables the cooldown.
        double seconds = Math.max(0, Math.min(60, plugin.getConfig()
                .getDouble("commands.stats-cooldown-seconds", DEFAULT_SECONDS)));
        long cooldownMs = (long) (seconds * 1000);
        if (cooldownMs <= 0) return true;

        long now = System.currentTimeMillis();
        UUID id = player.getUniqueId();
        Long next = NEXT_USE.get(id);
        if (next != null && now < next) {
            // Rounds up, so 1200 ms left is shown as 2 seconds and never less than 1.
            long wait = Math.max(1, (next - now + 999) / 1000);
            plugin.msg().send(player, "lookup.cooldown", "seconds", wait);
            return false;
        }
        // Drop expired entries once the map grows large.
        if (NEXT_USE.size() >= PRUNE_AT) NEXT_USE.values().removeIf(t -> t <= now);
        // Only a permitted use sets the time; blocked attempts leave the cooldown unchanged.
        NEXT_USE.put(id, now + cooldownMs);
        return true;
    }
}
