/*
 * Sends a command sender the season summary, stopping early with a message if seasons are disabled
 * or not yet ready. With no running season, only the prize tiers follow the "none" message.
 * Otherwise the sender's profile is fetched, using a completed null future for non-players, and
 * mgr.reply runs a callback with the outcome. That callback prints the header, the days remaining,
 * the player's rank line and then the prize tiers through prizes.
 */
package com.jaldevik.hungergames.season;

import com.jaldevik.hungergames.HungerGamesPlugin;

import java.util.concurrent.CompletableFuture;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Season summary shown to a command sender. */
final class SeasonPlayerView {

    /**
     * One day in milliseconds, used to count whole days.
     */
    static final long DAY_MS = 86_400_000L;

    private SeasonPlayerView() {}

    /** Sends the current season state and, when present, prize tiers to any command sender. */
    static void show(HungerGamesPlugin plugin, CommandSender sender) {
        SeasonManager mgr = plugin.seasons();
        if (!mgr.enabled()) {
            plugin.msg().send(sender, "season.command.disabled");
            return;
        }
        // Refuse the summary until seasons are loaded and the stats store is open.
        if (!mgr.ready() || !plugin.stats().isOpen()) {
            plugin.msg().send(sender, "season.command.not-ready");
            return;
        }
        SeasonManager.Season season = mgr.current();
        if (season == null) {
            plugin.msg().send(sender, "season-player.none");
            // stale is true here, so an empty prize list sends no "no-prizes" line after the
            // "none" message.
            prizes(plugin, sender, mgr, true);
            return;
        }
        // Non-players get an already completed null future, so the callback still runs; they see
        // the season and prize lines, while the rank block is skipped.
        mgr.reply(sender instanceof Player player
                ? mgr.profile(player.getUniqueId())
                : CompletableFuture.completedFuture(null), sender, (target, view, failure) -> {
            // A player who went offline before the profile arrived is sent nothing.
            if (target instanceof Player player && !player.isOnline()) return;
            plugin.msg().send(target, "season-player.header", "season", season.name());
            Long endsAt = mgr.endsAt();
            if (endsAt != null) {
                // Remaining whole days, rounded up
                long days = (Math.max(0L, endsAt - System.currentTimeMillis()) + DAY_MS - 1) / DAY_MS;
                // Example: 1.5 days left rounds up to 2 and uses "ends"; one day or less,
                // including a passed end clamped to 0, uses "ends-soon". The date shown is endsAt
                // - 1, the last millisecond before the end.
                plugin.msg().sendRaw(target, days <= 1 ? "season-player.ends-soon" : "season-player.ends",
                        "days", days, "date", mgr.formatDate(endsAt - 1));
            } else {
                plugin.msg().sendRaw(target, "season-player.ends-manual");
            }
            if (target instanceof Player) {
                // A failed or missing profile read shows the read-error line instead of stats.
                if (failure != null || view == null) {
                    plugin.msg().sendRaw(target, "season.command.read-error");
                } else if (view.rank() == null) {
                    plugin.msg().sendRaw(target, "season-player.unranked");
                } else {
                    SeasonManager.SeasonStats stats = view.stats();
                    plugin.msg().sendRaw(target, "season-player.rank", "rank", view.rank(),
                            "points", stats.points(), "wins", stats.wins(),
                            "kills", stats.kills(), "games", stats.games());
                }
            }
            prizes(plugin, target, mgr, false);
        });
    }

    private static void prizes(HungerGamesPlugin plugin, CommandSender sender, SeasonManager mgr, boolean stale) {
        SeasonRewards.Plan prizePlan = mgr.rewards().plan();
        boolean shown = false;
        if (prizePlan.enabled()) {
            for (SeasonRewards.Place tier : prizePlan.places()) {
                // Tiers without display text are skipped and do not trigger the header, so the
                // header appears only if at least one line follows.
                if (tier.display() == null || tier.display().isBlank()) continue;
                if (!shown) {
                    plugin.msg().sendRaw(sender, "season-player.prizes-header");
                    shown = true;
                }
                // Exact tiers name a single place, tiers starting at 1 read as a top-N, and any
                // other tier is shown as a from–to range, such as 4 to 10.
                String place = tier.exact()
                        ? plugin.msg().raw("season-player.place-exact", "place", tier.from())
                        : tier.from() == 1
                                ? plugin.msg().raw("season-player.place-top", "to", tier.to())
                                : plugin.msg().raw("season-player.place-range", "from", tier.from(), "to", tier.to());
                plugin.msg().sendRaw(sender, "season-player.prize-line", "places", place, "prize", tier.display());
            }
        }
        // The "no-prizes" line appears only on the running-season path, when the plan is disabled
        // or every tier was blank.
        if (!shown && !stale) plugin.msg().sendRaw(sender, "season-player.no-prizes");
    }
}
