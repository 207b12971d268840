/*
 * Handles the season subcommand and adds season data to the top and stats commands. `run` splits
 * callers by the admin permission. Non-admins only ever see their own season view, while admins
 * can also read server info, start a named season, or end the current one after a confirmation
 * word. Storage reads go through asynchronous replies whose callbacks receive the sender, the
 * result and any error. `top`, `completeTop`, `statsProfile` and `printStatsExtra` are hooks that
 * other commands call.
 */
package com.jaldevik.hungergames.season;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.command.ConsoleReply;
import com.jaldevik.hungergames.mastery.MasteryView;
import com.jaldevik.hungergames.stats.PlayerStats;
import com.jaldevik.hungergames.ui.StatsMenu;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /hg temporada — seasonal leaderboard commands. */
public final class SeasonCommand {

    /** Words that turn {@code top} into a season query. */
    private static final List<String> SEASON_WORDS = List.of("season", "temporada");

    /**
     * Gates the start and end actions and also decides which tab completions are offered.
     */
    public static final String ADMIN_PERMISSION = "hg.admin.season";

    private SeasonCommand() {}

    public static void run(HungerGamesPlugin plugin, CommandSender sender, String[] args) {
        SeasonManager seasons = plugin.seasons();
        // With no season manager, the command does nothing and sends no message.
        if (seasons == null) return;
        boolean admin = sender.hasPermission(ADMIN_PERMISSION);
        // args[1] is the action. With none given, players default to their own view and the
        // console to server info.
        String action = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : (sender instanceof Player ? "me" : "info");

        if (!admin) {
            // Non-admins trying to start or end get a refusal. Any other word, including info,
            // opens the player view instead of failing.
            switch (action) {
                case "start", "begin", "end", "stop", "close", "empezar", "terminar" ->
                        plugin.msg().send(sender, "no-permission");
                default -> SeasonPlayerView.show(plugin, sender);
            }
            return;
        }
        switch (action) {
            case "info" -> info(plugin, sender);
            case "me", "my", "mine", "yo", "prizes", "rewards", "premios" -> SeasonPlayerView.show(plugin, sender);
            case "start", "begin", "empezar" -> {
                if (args.length < 3) {
                    plugin.msg().send(sender, "season.command.usage-start", "max", SeasonManager.maxNameLength());
                    return;
                }
                // Everything from args[2] onward is the name, so "start Winter Cup" gives "Winter
                // Cup". A null from `cleanName` rejects the name and reports the maximum length.
                String raw = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                String name = SeasonManager.cleanName(raw);
                if (name == null) {
                    plugin.msg().send(sender, "season.command.bad-name", "max", SeasonManager.maxNameLength());
                    return;
                }
                // Only one season may be active, so starting is refused while `current()` is set.
                if (seasons.current() != null) {
                    plugin.msg().send(sender, "season.command.already-active", "season", seasons.current().name());
                    return;
                }
                seasons.startSeason(name, false, sender);
            }
            case "end", "stop", "close", "terminar" -> {
                if (seasons.current() == null) {
                    // Tells a disabled season system apart from an enabled one with no season
                    // running.
                    plugin.msg().send(sender, seasons.enabled()
                            ? "season.command.none" : "season.command.disabled");
                    return;
                }
                // Ending needs a second word, "confirm" or "confirmar" in any case. Without it the
                // sender only gets a prompt naming the season, so a bare "end" never closes it.
                boolean confirmed = args.length > 2
                        && (args[2].equalsIgnoreCase("confirm") || args[2].equalsIgnoreCase("confirmar"));
                if (!confirmed) {
                    plugin.msg().send(sender, "season.command.confirm-end",
                            "season", seasons.current().name());
                    return;
                }
                seasons.endSeason(sender);
            }
            default -> plugin.msg().send(sender, "season.command.usage");
        }
    }

    private static void info(HungerGamesPlugin plugin, CommandSender sender) {
        SeasonManager seasons = plugin.seasons();
        if (!seasons.enabled()) {
            plugin.msg().send(sender, "season.command.disabled");
            return;
        }
        // Refuses before any read is queued when the manager is not ready or the stats storage is
        // closed.
        if (!seasons.ready() || !plugin.stats().isOpen()) {
            plugin.msg().send(sender, "season.command.not-ready");
            return;
        }
        seasons.reply(seasons.info(), sender, (s, info, error) -> {
            // The callback can run after a player has left; an offline player sender gets nothing.
            if (s instanceof Player p && !p.isOnline()) return;
            // A failed read and a null result produce the same message.
            if (error != null || info == null) {
                plugin.msg().send(s, "season.command.read-error");
                return;
            }
            String auto = plugin.msg().raw(seasons.autoMonthly() ? "season.info.auto-on" : "season.info.auto-off");
            if (info.current() == null) {
                plugin.msg().send(s, "season.info.none", "auto", auto);
            } else {
                SeasonManager.Season running = info.current();
                // Counts whole days elapsed, rounded down: a season started 36 hours ago shows 1.
                // The floor of 0 stops a start time ahead of the clock from showing negative days.
                long days = Math.max(0, (System.currentTimeMillis() - running.startedAt()) / SeasonPlayerView.DAY_MS);
                plugin.msg().send(s, "season.info.header",
                        "season", running.name(), "id", running.id());
                plugin.msg().sendRaw(s, "season.info.current",
                        "season", running.name(), "id", running.id(),
                        "started", seasons.formatDate(running.startedAt()),
                        "days", days, "players", info.players(), "auto", auto);
                // The leader line is skipped when the result carries no leader.
                if (info.leader() != null) {
                    SeasonManager.FinalEntry leader = info.leader();
                    plugin.msg().sendRaw(s, "season.info.leader",
                            "player", SeasonManager.displayName(leader),
                            "points", leader.points(), "wins", leader.wins(), "kills", leader.kills());
                }
            }
            SeasonManager.Season last = info.last();
            // The last season is shown only once it has an end time, followed by its final top
            // entries in the order they are returned.
            if (last != null && last.endedAt() != null) {
                plugin.msg().sendRaw(s, "season.info.last",
                        "season", last.name(), "id", last.id(),
                        "started", seasons.formatDate(last.startedAt()),
                        "ended", seasons.formatDate(last.endedAt()));
                for (SeasonManager.FinalEntry e : info.lastTop()) {
                    plugin.msg().sendRaw(s, "season.end.announce-line",
                            "rank", e.rank(), "player", SeasonManager.displayName(e),
                            "points", e.points(), "wins", e.wins(), "kills", e.kills());
                }
            }
        });
    }

    /**
     * /hg top season [column] — the live season leaderboard.
     * Returns false when the args don't ask for a season.
     */
    public static boolean top(HungerGamesPlugin plugin, CommandSender sender, String[] args) {
        // Scans every word after the first. A season word sets `asked`, and any other word becomes
        // the column, so the last non-season word wins: "top wins season" asks for wins, while
        // "top season" keeps points.
        boolean asked = false;
        String column = "points";
        for (int i = 1; i < args.length; i++) {
            String a = args[i].toLowerCase(Locale.ROOT);
            if (SEASON_WORDS.contains(a)) {
                asked = true;
            } else {
                column = a; // validated below
            }
        }
        // Returning false hands the request back to the caller as an ordinary top query; true
        // means it was handled here.
        if (!asked) return false;

        SeasonManager seasons = plugin.seasons();
        // The column is checked before the season, so a bad column gives the usage message even
        // when no season is running.
        if (!SeasonManager.COLUMNS.contains(column)) {
            plugin.msg().send(sender, "command.usage.top");
            return true;
        }
        if (seasons == null || seasons.current() == null) {
            plugin.msg().send(sender, "season.top.none");
            return true;
        }
        // Players get the top menu; only the console receives text lines.
        if (sender instanceof Player player) {
            StatsMenu.openTop(plugin, player, column, true);
            return true;
        }
        // Captured now because the lambda needs effectively final values (`column` is reassigned
        // above). This also makes the header name the season that was current when the request was
        // made.
        final String label = seasons.current().name();
        final String col = column;
        final String columnLabel = plugin.msg().raw("command.top.column." + column);
        // The console gets at most the first 10 rows. An error, a null list or an empty list all
        // print the header followed by the empty line.
        ConsoleReply.reply(plugin, seasons.top(column, 10), sender,
                (snd, list, error) -> {
                    plugin.msg().send(snd, "season.top.header", "column", columnLabel, "season", label);
                    if (error != null || list == null || list.isEmpty()) {
                        plugin.msg().sendRaw(snd, "command.top.empty");
                        return;
                    }
                    // Ranks are numbered from 1 in the order the list comes back from
                    // `seasons.top`.
                    int rank = 1;
                    for (PlayerStats p : list) {
                        // Any column other than wins or kills prints points, matching the default
                        // column.
                        int value = switch (col) {
                            case "wins" -> p.getWins();
                            case "kills" -> p.getKills();
                            default -> p.getPoints();
                        };
                        plugin.msg().sendRaw(snd, "top-line",
                                "rank", rank++, "player", p.getName(), "value", value);
                    }
                });
        return true;
    }

    public static void completeTop(List<String> out, String[] args) {
        // Length 2 is the first word after top. At length 3 the suggestion depends on that first
        // word: the columns after a season word, or "season" after a column.
        if (args.length == 2) {
            out.add("season");
        } else if (args.length == 3) {
            String w1 = args[1].toLowerCase(Locale.ROOT);
            if (SEASON_WORDS.contains(w1)) out.addAll(SeasonManager.COLUMNS);
            else if (SeasonManager.COLUMNS.contains(w1)) out.add("season");
        }
    }

    public static void complete(CommandSender sender, List<String> out, String[] args) {
        boolean admin = sender.hasPermission(ADMIN_PERMISSION);
        if (args.length == 2) {
            // Non-admins are only offered info, even though any action word opens their player
            // view.
            out.addAll(admin ? List.of("info", "me", "start", "end") : List.of("info"));
        } else if (admin && args.length == 3 && args[1].equalsIgnoreCase("end")) {
            out.add("confirm");
        }
    }

    /**
     * Personal season stats for /hg stats — completes with null when there is no
     * active season or the stats storage is not open.
     */
    public static CompletableFuture<SeasonManager.Profile> statsProfile(HungerGamesPlugin plugin, UUID uuid) {
        SeasonManager seasons = plugin.seasons();
        // Each missing piece completes at once with null, so callers need no season checks of
        // their own.
        if (seasons == null || seasons.current() == null || !plugin.stats().isOpen()) {
            return CompletableFuture.completedFuture(null);
        }
        // Read failures are also turned into null, so callers see a failed read the same way as no
        // active season.
        return seasons.profile(uuid).exceptionally(e -> null);
    }

    public static void printStatsExtra(HungerGamesPlugin plugin, CommandSender sender,
                                       SeasonManager.Profile profile, UUID target) {
        // The season line needs both a profile and its season. A null rank shows the unranked
        // placeholder instead of a number.
        if (profile != null && profile.season() != null) {
            SeasonManager.SeasonStats st = profile.stats();
            plugin.msg().sendRaw(sender, "season.stats.line",
                    "season", profile.season().name(),
                    "points", st.points(), "wins", st.wins(),
                    "kills", st.kills(), "deaths", st.deaths(), "games", st.games(),
                    "rank", profile.rank() == null
                            ? plugin.msg().raw("season.placeholder.unranked") : profile.rank());
        }
        // Runs whether or not a season line was printed, so mastery stats always follow.
        MasteryView.printStats(plugin, sender, target);
    }
}
