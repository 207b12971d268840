/*
 * Routes every /hg invocation, from players or the console, to the handler for its first argument
 * once that subcommand's permission node has been checked. Simple subcommands are handled here.
 * Setup, help and completion are delegated to helper objects built once in the constructor. Other
 * features are delegated to static entry points elsewhere. Store-backed lookups return futures
 * whose answers reach the sender through ConsoleReply callbacks. Several branches that change the
 * config first call canSaveConfig, and mode also reloads the plugin afterward.
 */
package com.jaldevik.hungergames.command;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.arena.Arena;
import com.jaldevik.hungergames.cosmetic.CosmeticCommand;
import com.jaldevik.hungergames.event.EventCommand;
import com.jaldevik.hungergames.game.AirdropManager;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.game.PlayAgain;
import com.jaldevik.hungergames.hologram.HologramCommand;
import com.jaldevik.hungergames.kit.KitManager;
import com.jaldevik.hungergames.kit.KitMenu;
import com.jaldevik.hungergames.network.LobbyRole;
import com.jaldevik.hungergames.network.NetworkStatusCommand;
import com.jaldevik.hungergames.panel.PanelStatusExporter;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.season.SeasonCommand;
import com.jaldevik.hungergames.season.SeasonManager;
import com.jaldevik.hungergames.sponsor.SponsorCommand;
import com.jaldevik.hungergames.stats.PlayerStats;
import com.jaldevik.hungergames.stats.StatsStore;
import com.jaldevik.hungergames.storage.StorageCommand;
import com.jaldevik.hungergames.team.TeamCommands;
import com.jaldevik.hungergames.telemetry.TelemetryService;
import com.jaldevik.hungergames.ui.ArenaMenu;
import com.jaldevik.hungergames.ui.StatsMenu;
import com.jaldevik.hungergames.util.Msg;
import com.jaldevik.hungergames.vote.MapVoteCommand;
import com.jaldevik.hungergames.world.MapWorlds;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The /hg command entry point: permission checks and routing to each
 * subcommand's handler. Store lookups reply through {@link ConsoleReply},
 * since this command also runs from the console.
 */
public final class HgCommand implements CommandExecutor, TabCompleter {

    /**
     * Player-facing subcommand names; onCommand does not read this list, since routing is done by
     * its own switch cases.
     */
    static final List<String> PLAYER_SUBS = List.of(
            "join", "leave", "arenas", "kits", "ready",
            "stats", "top", "modifiers", "vote", "party", "cosmetics", "sponsor", "season", "help");

    /**
     * Admin subcommand names walked by anyAdmin; "season-admin" is not in this list, so anyAdmin
     * checks it separately after the loop.
     */
    static final List<String> ADMIN_SUBS = List.of(
            "map", "edit", "save", "set", "spawns", "delspawn", "arena",
            "setlobby", "test", "start", "stop", "airdrop", "event", "mode", "refill", "points",
            "power", "reload", "hologram", "storage", "panel", "telemetry");

    /** Leaderboard columns for /hg top and its completions. */
    static final List<String> TOP_COLUMNS = List.of("points", "wins", "kills");

    /** Largest point change accepted per /hg points invocation. */
    static final int MAX_POINTS_CHANGE = 1_000_000_000;

    /** Longest accepted global refill period: one day. */
    static final int MAX_REFILL_SECONDS = 86_400;

    /**
     * Shared plugin handle; every handler reaches games, arenas, stats, messages and config
     * through it.
     */
    private final HungerGamesPlugin plugin;
    /**
     * Built once in the constructor and reused for every invocation, like setup and completer
     * below.
     */
    private final HelpCommand help;
    private final SetupCommands setup;
    private final HgTabCompleter completer;

    public HgCommand(HungerGamesPlugin plugin) {
        this.plugin = plugin;
        this.help = new HelpCommand(plugin);
        this.setup = new SetupCommands(plugin);
        this.completer = new HgTabCompleter(plugin);
    }

    /** The permission a subcommand requires, or null when none is required. */
    static String permissionFor(String sub) {
        // Aliases, including the Spanish ones, map to the same node as their main name. Names with
        // no case here, such as "help", "?" and "ayuda" or a mistyped sub, return null and so pass
        // the gate in allowed; an unknown name then reaches the default branch of onCommand.
        return switch (sub) {
            case "join" -> "hg.join";
            case "again", "playagain", "otravez" -> "hg.join";
            case "leave" -> "hg.leave";
            case "arenas" -> "hg.arenas";
            case "vote" -> "hg.vote";
            case "kits", "kit" -> "hg.kits";
            case "ready", "listo" -> "hg.ready";
            case "stats" -> "hg.stats";
            case "top" -> "hg.top";
            case "modifiers", "mods", "modificadores" -> "hg.modifiers";
            case "party", "grupo" -> "hg.party";
            case "map", "edit", "save", "set", "spawns", "delspawn", "arena", "setlobby", "refill" ->
                    "hg.admin.setup";
            case "start", "stop", "test", "airdrop" -> "hg.admin.game";
            case "event" -> "hg.admin.game";
            case "mode" -> "hg.admin.mode";
            case "reload" -> "hg.admin.reload";
            case "points" -> "hg.admin.points";
            case "power" -> "hg.admin.power";
            case "cosmetics", "cosmetic", "cosmeticos" -> "hg.cosmetics";
            case "sponsor", "patrocinar" -> "hg.sponsor";
            case "season", "temporada" -> "hg.season";
            case "season-admin" -> "hg.admin.season";
            case "hologram", "holo", "holograma" -> "hg.admin.hologram";
            case "storage" -> "hg.admin.storage";
            case "panel" -> "hg.admin";
            case "telemetry" -> "hg.admin";
            case "status" -> "hg.admin.game";
            case "servers", "servidores" -> "hg.arenas";
            default -> null;
        };
    }

    /**
     * A null permission means the sub is open to everyone. For example, "help" yields null and is
     * allowed, while "stop" needs hg.admin.game.
     */
    static boolean allowed(CommandSender sender, String sub) {
        String permission = permissionFor(sub);
        return permission == null || sender.hasPermission(permission);
    }

    /** Whether the sender may use at least one admin subcommand (for tab completion). */
    static boolean anyAdmin(CommandSender sender) {
        // Returns on the first admin sub the sender may use, so one granted node such as
        // hg.admin.power is enough to return true.
        for (String sub : ADMIN_SUBS) {
            if (allowed(sender, sub)) return true;
        }
        return allowed(sender, "season-admin");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the sub is "help", which also means the default branch below never
        // reads a missing args[0]. Locale.ROOT lowercases the same way on every server locale, so
        // "JOIN" always becomes "join".
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);

        // Permission gate for the whole router: every sub with a mapped
        // permission in permissionFor(sub) requires it.
        if (!allowed(sender, sub)) {
            plugin.msg().send(sender, "no-permission");
            return true;
        }

        switch (sub) {
            case "help", "?", "ayuda" -> help.run(sender, args);

            // Each hook returns true when it has fully handled the join, and later steps are
            // skipped. The order is lobby role, then play-again vote, then map vote, and only then
            // a direct join with the optional arena name in args[1].
            case "join" -> player(sender, p -> {
                if (LobbyRole.onJoinCommand(plugin, p, args)) return;
                if (PlayAgain.onJoinVote(plugin, p, args)) {
                    // Membership is reported after a play-again vote or a direct join, but not
                    // when the lobby-role or map-vote hooks took the command.
                    plugin.membershipChanged();
                    return;
                }
                if (MapVoteCommand.onJoin(plugin, p, args)) return;
                plugin.games().join(p, args.length > 1 ? args[1] : null);
                plugin.membershipChanged();
            });
            // Not wrapped in player(), so PlayAgain.command receives console senders as well and
            // decides itself how to answer them.
            case "again", "playagain", "otravez" -> PlayAgain.command(plugin, sender, args);
            // A pending map vote takes the leave first; only otherwise does the player leave their
            // game and membership get reported.
            case "leave" -> player(sender, p -> {
                if (MapVoteCommand.onLeave(plugin, p)) return;
                plugin.games().leave(p, false);
                plugin.membershipChanged();
            });
            case "arenas" -> player(sender, p -> ArenaMenu.open(plugin, p));
            case "vote" -> player(sender, p -> MapVoteCommand.vote(plugin, p, args));
            case "kits", "kit" -> player(sender, p -> kits(p, args));
            case "ready", "listo" -> player(sender, p -> plugin.games().toggleReady(p));
            case "stats" -> stats(sender, args);
            case "top" -> top(sender, args);
            case "modifiers", "mods", "modificadores" -> plugin.modifiers().command(sender, args);
            case "party", "grupo" -> TeamCommands.party(plugin, sender, args);

            // Setup (admin)
            case "map" -> setup.map(sender, args);
            case "edit" -> setup.edit(sender, args);
            case "save" -> setup.save(sender);
            case "set" -> setup.set(sender, args);
            case "spawns" -> setup.spawns(sender);
            case "delspawn" -> setup.delspawn(sender, args);
            // TeamCommands.arenaSet gets the first chance at the arguments; if it handles them,
            // break leaves the switch and the normal arena setup and warnings are skipped.
            case "arena" -> {
                if (TeamCommands.arenaSet(plugin, sender, args)) break;
                // Any other "arena set" is the loot profile: /hg arena set loot <profile|default> [arena].
                if (args.length > 1 && args[1].equalsIgnoreCase("set")) {
                    com.jaldevik.hungergames.loot.LootProfileCommand.arenaSet(plugin, sender, args);
                    break;
                }
                setup.arena(sender, args);
                arenaWarnings(sender, args);
            }
            // Lobby anchor (admin): temporary game/editor worlds are rejected,
            // since the lobby must not sit on a disposable map.
            case "setlobby" -> player(sender, p -> {
                if (MapWorlds.isEditorWorld(p.getWorld())
                        || MapWorlds.isGameWorld(p.getWorld())) {
                    plugin.msg().send(p, "command.setlobby.temporary-world");
                    return;
                }
                // Same guard as mode and refill: nothing is changed when the config cannot be
                // saved.
                if (!plugin.canSaveConfig()) {
                    plugin.msg().send(p, "command.config-not-saved");
                    return;
                }
                plugin.games().setLobby(p.getLocation());
                plugin.msg().send(p, "lobby-set");
            });
            case "test" -> setup.test(sender, args);

            // Controls
            // Validate a named arena before forceStart so a typo reports an
            // error instead of a start attempt.
            case "start" -> {
                // The lookup uses the sanitized name, while the error message and forceStart
                // receive the name as typed. A console sender is passed to forceStart as a null
                // player.
                if (args.length > 1
                        && plugin.arenas().get(MapWorlds.sanitize(args[1])) == null) {
                    plugin.msg().send(sender, "arena-unknown",
                            "map", args[1]);
                    return true;
                }
                if (plugin.games().forceStart(sender instanceof Player p ? p : null,
                        args.length > 1 ? args[1] : null)) {
                    plugin.msg().send(sender, "force-start");
                } else {
                    plugin.msg().send(sender, "force-start-failed");
                }
            }
            case "stop" -> {
                // An optional arena restricts the stop; without it every game
                // stops. Validate the id up front so a typo fails loudly.
                String room = args.length > 1 ? args[1] : null;
                if (room != null
                        && plugin.arenas().get(MapWorlds.sanitize(room)) == null) {
                    plugin.msg().send(sender, "arena-unknown", "map", room);
                    return true;
                }
                // A null room stops every game; the return value is the number of games stopped.
                int stopped = plugin.games().stopGames(room);
                if (stopped < 0) {
                    // A negative count means the arena could not be resolved.
                    plugin.msg().send(sender, "arena-unknown",
                            "map", room);
                } else {
                    plugin.msg().send(sender, "games-stopped", "count", stopped);
                }
            }
            case "airdrop" -> airdrop(sender, args);
            case "event" -> EventCommand.run(plugin, sender, args);
            case "mode" -> mode(sender, args);
            case "points" -> points(sender, args);
            case "power" -> power(sender, args);
            case "refill" -> refill(sender, args);
            case "season", "temporada" -> SeasonCommand.run(plugin, sender, args);
            case "hologram", "holo", "holograma" -> HologramCommand.run(plugin, sender, args);
            case "storage" -> StorageCommand.run(plugin, sender, args);
            case "panel" -> panel(sender);
            case "telemetry" -> telemetry(sender);
            case "reload" -> {
                // Confirm only when the reload completed.
                if (plugin.reloadAll(sender)) plugin.msg().send(sender, "reloaded");
            }

            case "cosmetics", "cosmetic", "cosmeticos" -> CosmeticCommand.run(plugin, sender, args);
            case "sponsor", "patrocinar" -> SponsorCommand.run(plugin, sender, args);

            case "status" -> NetworkStatusCommand.run(plugin, sender);

            // "servidores" is the Spanish alias, like "modificadores".
            case "servers", "servidores" -> LobbyRole.serversCommand(plugin, sender, args);

            // Only reached for a sub with no case above; permissionFor returns null for those
            // names, so the permission gate let it through.
            default -> plugin.msg().send(sender, "command.unknown", "sub", args[0]);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completion is delegated entirely to HgTabCompleter with the same sender and arguments.
        return completer.complete(sender, args);
    }

    /** /hg stats [player] — offline players resolve through the async store. */
    private void stats(CommandSender sender, String[] args) {
        // Resolved in one of three ways: a cached offline player, an asynchronous UUID lookup in
        // the store, or the sender's own UUID.
        UUID target;
        if (args.length > 1) {
            // Rate-limit player lookups before any store work.
            if (sender instanceof Player limited
                    && !LookupCooldown.tryUse(plugin, limited)) return;
            // A null result means no UUID is cached for that name, which leads to the asynchronous
            // lookup below.
            OfflinePlayer off = Platform.get().cachedOfflinePlayer(args[1]);
            if (off == null) {
                // No cached UUID: ask the store's index, and drop the answer
                // if a player asker logged off in the meantime.
                String asked = args[1];
                // The callback receives the sender, the found UUID and any error. A failed lookup
                // reports "stats-none", while a lookup that succeeded with no match reports the
                // name as unknown.
                ConsoleReply.reply(plugin, plugin.stats().findUuid(asked), sender, (s, found, error) -> {
                    if (s instanceof Player p && !p.isOnline()) return;
                    if (found == null) {
                        plugin.msg().send(s, error != null
                                        ? "stats-none"
                                        : "command.stats.unknown-player",
                                "player", asked);
                    } else {
                        showStats(s, found);
                    }
                });
                return;
            }
            // Lookups through the cache skip the asynchronous path and show the stats right away.
            target = off.getUniqueId();
        } else if (sender instanceof Player p) {
            target = p.getUniqueId();
        } else {
            plugin.msg().send(sender, "command.usage.stats");
            return;
        }
        showStats(sender, target);
    }

    /** Player stats menu, or the printed stats for other senders. */
    private void showStats(CommandSender sender, UUID target) {
        // Players get the stats menu with the target UUID and no further store work here; the
        // console path below builds a printed report.
        if (sender instanceof Player p) {
            StatsMenu.openStats(plugin, p, target);
            return;
        }
        // While the store is unresponsive, print a copy of the cached stats.
        PlayerStats cached = plugin.stats().cached(target);
        if (cached != null && !plugin.stats().responsive()) {
            printStats(sender, new ConsoleStats(cached.copy(), null));
            return;
        }
        // Store failures collapse to a null snapshot, reported as "no stats".
        CompletableFuture<PlayerStats> statsF =
                plugin.stats().peek(target).exceptionally(t -> null);
        CompletableFuture<SeasonManager.Profile> seasonF =
                SeasonCommand.statsProfile(plugin, target);
        // thenCombine waits for both futures and pairs them in a ConsoleStats. A failed season
        // future therefore shows as an error, and a null stats snapshot also reports "stats-none".
        ConsoleReply.reply(plugin, statsF.thenCombine(seasonF, ConsoleStats::new), sender, (s, joined, error) -> {
            if (error != null || joined == null || joined.stats() == null) {
                plugin.msg().send(s, "stats-none");
            } else {
                printStats(s, joined);
            }
        });
    }

    /**
     * Stats snapshot paired with the target's season profile; the season is null when printed from
     * the unresponsive-store cache path.
     */
    private record ConsoleStats(PlayerStats stats,
                                SeasonManager.Profile season) { }

    /**
     * Callback used by player() so that player-only branches receive an already cast Player.
     */
    interface PlayerAction {
        void run(Player player);
    }

    /**
     * Callers always pass a non-null stats snapshot; the season part may be null and is handed on
     * to SeasonCommand unchanged.
     */
    private void printStats(CommandSender sender, ConsoleStats joined) {
        PlayerStats stats = joined.stats();
        plugin.msg().send(sender, "stats-header", "player", stats.getName());
        plugin.msg().sendRaw(sender, "stats-line",
                "points", stats.getPoints(), "wins", stats.getWins(), "kills", stats.getKills(),
                "deaths", stats.getDeaths(), "games", stats.getGames(),
                "best", stats.getBestStreak());
        SeasonCommand.printStatsExtra(plugin, sender, joined.season(), stats.getUuid());
    }

    /** /hg top [points|wins|kills] — the menu for players, printed lines otherwise. */
    private void top(CommandSender sender, String[] args) {
        // See stats(): the throttle is checked before the async lookup.
        if (sender instanceof Player limited
                && !LookupCooldown.tryUse(plugin, limited)) return;
        // The season command handles its own top variants first.
        if (SeasonCommand.top(plugin, sender, args)) return;
        // Defaults to "points" and is lowercased, so "/hg top WINS" asks for "wins".
        String column = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "points";
        if (!TOP_COLUMNS.contains(column)) {
            plugin.msg().send(sender, "command.usage.top");
            return;
        }
        // Players read the standings in the menu; other senders get printed lines.
        if (sender instanceof Player player) {
            StatsMenu.openTop(plugin, player, column);
            return;
        }
        // Localized column title, looked up once and used by both the cached and the fresh
        // printing paths.
        String columnName = plugin.msg().raw("command.top.column." + column);
        // The ten-entry cached leaderboard is used when it is fresh or when the store is
        // unresponsive. For example, a list cached 12 seconds ago is printed with no store call. A
        // list cached 45 seconds ago is read again unless the store is unresponsive.
        StatsStore.CachedTop cached = plugin.stats().cachedTop(column, 10);
        if (cached != null
                && (System.currentTimeMillis() - cached.time() < CONSOLE_TOP_FRESH_MS
                || !plugin.stats().responsive())) {
            printTop(sender, column, columnName, cached.list());
            return;
        }
        // The store read returns its list through ConsoleReply; a null list that reaches printTop
        // is shown as an empty leaderboard.
        ConsoleReply.reply(plugin, plugin.stats().top(column, 10), sender, (s, tops, error) -> {
            // On a failed read, fall back to the last cached leaderboard.
            if (tops == null && error != null) {
                StatsStore.CachedTop last =
                        plugin.stats().cachedTop(column, 10);
                if (last != null) tops = last.list();
            }
            printTop(s, column, columnName, tops);
        });
    }

    /**
     * Ranks start at 1 and rise by one per entry in list order. Any column other than wins or
     * kills prints points, matching the default in top().
     */
    private void printTop(CommandSender sender, String column, String columnName,
                          List<PlayerStats> tops) {
        plugin.msg().send(sender, "top-header", "column", columnName);
        if (tops == null || tops.isEmpty()) {
            plugin.msg().sendRaw(sender, "command.top.empty");
            return;
        }
        int rank = 1;
        for (PlayerStats top : tops) {
            int value = switch (column) {
                case "wins" -> top.getWins();
                case "kills" -> top.getKills();
                default -> top.getPoints();
            };
            plugin.msg().sendRaw(sender, "top-line",
                    "rank", rank++, "player", top.getName(), "value", value);
        }
    }

    /** How long a cached leaderboard counts as fresh for console output. */
    private static final long CONSOLE_TOP_FRESH_MS = 30_000L;

    /** /hg kits [menu|list] | buy|select <id> */
    private void kits(Player player, String[] args) {
        // With no second argument, the kit menu opens.
        String mode = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "menu";
        // "list" is exempt from the canUseKits check, so owned kits can be listed even while menu,
        // buy and select are refused.
        if (!mode.equals("list") && !KitMenu.canUseKits(plugin, player)) {
            plugin.msg().send(player, "kit.message.in-game");
            return;
        }
        if (mode.equals("menu")) {
            KitMenu.open(plugin, player);
            return;
        }
        if (mode.equals("list")) {
            plugin.msg().send(player, "command.kits.list-header",
                    "count", plugin.kits().all().size());
            KitManager.Kit selectedKit = plugin.kits().selected(player);
            for (KitManager.Kit entry : plugin.kits().all()) {
                int kitLevel = plugin.kits().level(player.getUniqueId(), entry);
                // Level 0 is shown as locked, MAX_LEVEL or higher as maxed, anything between as
                // owned; the maximum shown to players is KitManager.MAX_LEVEL.
                String state = kitLevel == 0
                        ? "command.kits.list-locked"
                        : kitLevel >= KitManager.MAX_LEVEL
                        ? "command.kits.list-max"
                        : "command.kits.list-owned";
                // The price shown is for the next level: an unowned kit shows priceFor(1) and a
                // level-2 kit shows priceFor(3).
                plugin.msg().sendRaw(player, state,
                        "id", entry.id(), "kit", entry.name(), "level", kitLevel,
                        "max", KitManager.MAX_LEVEL,
                        "price", entry.priceFor(kitLevel == 0 ? 1 : kitLevel + 1),
                        "selected", entry.equals(selectedKit)
                                ? plugin.msg().raw("command.kits.selected-mark") : "");
            }
            return;
        }
        // "upgrade", "comprar" and "mejorar" all take the same buy-or-upgrade path as "buy".
        boolean buy = mode.equals("buy") || mode.equals("comprar")
                || mode.equals("upgrade") || mode.equals("mejorar");
        boolean select = mode.equals("select") || mode.equals("elegir");
        if (!buy && !select) {
            plugin.msg().send(player, "command.usage.kits");
            return;
        }
        // Both buy and select need a kit id in args[2]; the usage message matches the chosen
        // action.
        if (args.length < 3) {
            plugin.msg().send(player, buy ? "command.usage.kits-buy"
                    : "command.usage.kits-select");
            return;
        }
        KitManager.Kit resolved = plugin.kits().get(args[2]);
        if (resolved == null) {
            plugin.msg().send(player, "command.kits.unknown", "kit", args[2]);
            return;
        }
        if (buy) {
            plugin.kits().buyOrUpgrade(player, resolved);
            return;
        }
        // Selecting needs at least level 1; the refusal quotes the first-level price so the player
        // knows what buying costs.
        if (plugin.kits().level(player.getUniqueId(), resolved) == 0) {
            plugin.msg().send(player, "command.kits.not-owned",
                    "kit", resolved.name(), "id", resolved.id(), "price", resolved.priceFor(1));
            return;
        }
        plugin.kits().select(player, resolved);
    }

    /** /hg airdrop [arena] — launch an airdrop in a running match. */
    private void airdrop(CommandSender sender, String[] args) {
        // Chosen from an explicit arena argument, or from the player's own game or current world;
        // the console must name an arena.
        Game game;
        if (args.length > 1) {
            Arena arena = plugin.arenas().get(MapWorlds.sanitize(args[1]));
            if (arena == null) {
                plugin.msg().send(sender, "arena-unknown", "map", args[1]);
                return;
            }
            // The first match on the arena that is in a combat phase.
            game = null;
            // Only a game whose phase reports combat can take the drop; the first such game on the
            // arena wins, even if the arena hosts several.
            for (Game candidate : plugin.games().gamesOf(arena)) {
                if (candidate.phase().isCombat()) {
                    game = candidate;
                    break;
                }
            }
            if (game == null) {
                plugin.msg().send(sender, "airdrop.admin.no-game-arena",
                        "arena", arena.displayName());
                return;
            }
        } else if (sender instanceof Player player) {
            game = plugin.games().gameOf(player.getUniqueId());
            // Falls back to the game running in the sender's world, so a player who is not in a
            // match can still target the match in their world.
            if (game == null) game = plugin.games().gameInWorld(player.getWorld());
            if (game == null) {
                plugin.msg().send(sender, "airdrop.admin.no-game");
                return;
            }
        } else {
            plugin.msg().send(sender, "command.usage.airdrop");
            return;
        }
        AirdropManager.Launch launch = game.launchAirdrop(sender);
        // Every result that is not named here, including any added later, gets the "no spot"
        // message.
        switch (launch.result()) {
            case STARTED -> plugin.msg().send(sender, "airdrop.admin.launched",
                    "arena", game.arena().displayName(), "room", game.instance(),
                    "x", launch.x(), "z", launch.z());
            case NOT_COMBAT -> plugin.msg().send(sender, "airdrop.admin.not-combat");
            case LIMIT -> plugin.msg().send(sender, "airdrop.admin.limit");
            case SEARCHING -> plugin.msg().send(sender, "airdrop.admin.searching");
            default -> plugin.msg().send(sender, "airdrop.admin.no-spot");
        }
    }

    /** /hg panel — write one status snapshot to the configured file. */
    private void panel(CommandSender sender) {
        // A null exporter returns without any reply to the sender.
        PanelStatusExporter panelExporter = plugin.panel();
        if (panelExporter == null) return;
        // replyLocal carries the written path or the save error back to the sender.
        ConsoleReply.replyLocal(plugin, panelExporter.writeNow(), sender, (s, target, saveError) -> {
            if (saveError == null && target != null) {
                if (panelExporter.enabled()) {
                    plugin.msg().send(s, "panel.written",
                            "path", target, "seconds", panelExporter.intervalSeconds());
                } else {
                    plugin.msg().send(s, "panel.written-once",
                            "path", target);
                }
                return;
            }
            // Uses the wrapped cause when there is one, so the message names the real failure
            // rather than its wrapper.
            Throwable error = saveError != null && saveError.getCause() != null
                    ? saveError.getCause() : saveError;
            // Prefers the exception message, then its simple class name, and "?" when there is no
            // exception at all.
            String cause = error == null ? "?"
                    : error.getMessage() != null ? error.getMessage()
                    : error.getClass().getSimpleName();
            plugin.msg().send(s, "panel.failed",
                    "path", panelExporter.file(),
                    "error", cause.replace('<', '(').replace('>', ')')
                            .replace('&', '+'));
        });
    }

    /** /hg telemetry — show the telemetry settings and what is and isn't sent. */
    private void telemetry(CommandSender sender) {
        // A null service returns with no reply, like panel().
        TelemetryService service = plugin.telemetry();
        if (service == null) return;
        // Only the already known server id is read here.
        String id = service.knownServerId();
        // Interval and endpoint are shown only while telemetry is enabled; the sent and not-sent
        // summaries further down are always shown.
        if (service.enabled()) {
            plugin.msg().send(sender, "telemetry.enabled",
                    "minutes", service.intervalMinutes());
            plugin.msg().send(sender, "telemetry.endpoint",
                    "url", service.endpoint());
        } else {
            plugin.msg().send(sender, "telemetry.disabled");
        }
        if (id == null) {
            plugin.msg().send(sender, "telemetry.no-id");
        } else {
            plugin.msg().send(sender, "telemetry.server-id", "id", id);
        }
        plugin.msg().sendRaw(sender, "telemetry.sent");
        plugin.msg().sendRaw(sender, "telemetry.not-sent");
        if (service.enabled()) plugin.msg().send(sender, "telemetry.how-to-disable");
    }

    /** /hg mode [shared|dedicated] — validate, confirm, persist, reload. */
    private void mode(CommandSender sender, String[] args) {
        // Derived from the running game manager, not from the saved config value.
        String current = plugin.games().dedicated() ? "dedicated" : "shared";
        // A missing argument becomes "", which fails the check below and prints usage with the
        // current mode.
        String requested = args.length > 1
                ? args[1].toLowerCase(Locale.ROOT) : "";
        // The checks run in a fixed order: usage, already in that mode, busy games, pending
        // snapshots, confirmation, then config saving. Nothing is written until all of them pass.
        if (!requested.equals("shared") && !requested.equals("dedicated")) {
            plugin.msg().send(sender, "command.usage.mode",
                    "mode", modeName(current));
            return;
        }
        if (requested.equals(current)) {
            plugin.msg().send(sender, "command.mode.already",
                    "mode", modeName(requested));
            return;
        }
        if (plugin.games().isBusy()) {
            plugin.msg().send(sender, "command.mode.busy");
            return;
        }
        if (plugin.games().hasPendingSnapshots()) {
            plugin.msg().send(sender, "command.mode.pending-snapshots");
            return;
        }
        // A change needs a third argument, as in "/hg mode dedicated confirm"; without it, the
        // confirm prompt for the requested mode is shown.
        boolean confirmed = args.length > 2
                && (args[2].equalsIgnoreCase("confirm")
                || args[2].equalsIgnoreCase("confirmar"));
        if (!confirmed) {
            plugin.msg().sendRaw(sender, "command.mode.confirm-" + requested,
                    "mode", modeName(requested), "current", modeName(current));
            return;
        }
        if (!plugin.canSaveConfig()) {
            plugin.msg().send(sender, "command.config-not-saved");
            return;
        }
        // Persist the new mode, then reload to apply it; confirm only once
        // the reload succeeded.
        plugin.getConfig().set("server-mode", requested);
        plugin.saveConfig();
        if (!plugin.reloadAll(sender)) return;
        plugin.msg().send(sender, "command.mode.changed",
                "mode", modeName(requested));
    }

    /**
     * Falls back to the plain mode word when no localized name exists.
     */
    private String modeName(String mode) {
        String key = "command.mode.name." + mode;
        return plugin.msg().has(key) ? plugin.msg().raw(key) : mode;
    }

    /** /hg points <player> <n> — negative n takes points away. */
    private void points(CommandSender sender, String[] args) {
        // Needs a player name and an amount.
        if (args.length < 3) {
            plugin.msg().send(sender, "command.usage.points");
            return;
        }
        // Points can only be changed for an online player.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            plugin.msg().send(sender, "command.player-offline", "player", args[1]);
            return;
        }
        // Zero and unparsable amounts both print usage, since neither changes anything.
        Integer amount = parseInt(args[2]);
        if (amount == null || amount == 0) {
            plugin.msg().send(sender, "command.usage.points");
            return;
        }
        // Guard against oversized changes
        // (cannot overflow: abs() of an int fits a long).
        if (Math.abs((long) amount) > MAX_POINTS_CHANGE) {
            plugin.msg().send(sender, "command.points.limit",
                    "max", MAX_POINTS_CHANGE);
            return;
        }
        // The overflow pre-check runs only for positive amounts on a cached profile. For example,
        // 2,000,000,000 plus 200,000,000 is 2,200,000,000, which is above Integer.MAX_VALUE
        // (2,147,483,647), so it is refused with the current total.
        PlayerStats current = plugin.stats().cached(target.getUniqueId());
        if (current != null && amount > 0
                && (long) current.getPoints() + amount > Integer.MAX_VALUE) {
            plugin.msg().send(sender, "command.points.overflow",
                    "player", target.getName(), "points", current.getPoints());
            return;
        }
        // A false return is reported as the target's stats not being loaded.
        if (!plugin.stats().addPoints(target.getUniqueId(), amount)) {
            // The target's stats are not loaded.
            plugin.msg().send(sender, "command.points.not-loaded",
                    "player", target.getName());
            return;
        }
        plugin.msg().send(sender, "points-given",
                "player", target.getName(), "amount", amount);
    }

    /** /hg power <id> [player] — give a power item. */
    private void power(CommandSender sender, String[] args) {
        // Known power ids joined with the localized separator, reused by each usage and error
        // message below.
        String ids = String.join(plugin.msg().raw("command.list-separator"),
                plugin.powers().ids());
        if (args.length < 2) {
            plugin.msg().send(sender, "command.usage.power", "list", ids);
            return;
        }
        String id = args[1].toLowerCase(Locale.ROOT);
        // A null item for a known id is reported as disabled; a null item for an unknown id echoes
        // the argument as typed.
        ItemStack item = plugin.powers().create(id);
        if (item == null) {
            if (plugin.powers().ids().contains(id)) {
                plugin.msg().send(sender, "command.power.disabled",
                        "power", id, "list", ids);
            } else {
                plugin.msg().send(sender, "command.power.unknown",
                        "power", args[1], "list", ids);
            }
            return;
        }
        // Given to the named online player, or to the sender; console senders must name a target.
        Player target;
        if (args.length > 2) {
            target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                plugin.msg().send(sender, "command.player-offline", "player", args[2]);
                return;
            }
        } else if (sender instanceof Player p) {
            target = p;
        } else {
            plugin.msg().send(sender, "command.usage.power", "list", ids);
            return;
        }
        // addItem returns the stacks that did not fit; each is dropped at the target's location,
        // and the sender is told about it.
        var overflow = target.getInventory().addItem(item);
        if (!overflow.isEmpty()) {
            for (ItemStack dropped : overflow.values()) {
                target.getWorld().dropItemNaturally(target.getLocation(), dropped);
            }
            plugin.msg().send(sender, "command.power.dropped", "player", target.getName());
        }
        // Uses the localized power name with formatting stripped when a message key exists,
        // otherwise the raw id.
        String powerName = plugin.msg().has("power." + id + ".name")
                ? Msg.strip(plugin.msg().raw("power." + id + ".name"))
                : id;
        plugin.msg().send(sender, "power-given",
                "power", powerName, "player", target.getName());
    }

    /** /hg refill [seconds] — set, or show, the global refill base. */
    private void refill(CommandSender sender, String[] args) {
        // A missing, unparsable or below-10 value prints usage with the current base, which is 60
        // when unset.
        Integer seconds = args.length > 1 ? parseInt(args[1]) : null;
        if (seconds == null || seconds < 10) {
            plugin.msg().send(sender, "command.usage.refill",
                    "seconds", plugin.getConfig().getInt("refill.base-seconds", 60));
            return;
        }
        // Reject periods longer than a day.
        if (seconds > MAX_REFILL_SECONDS) {
            plugin.msg().send(sender, "command.refill.too-high",
                    "max", MAX_REFILL_SECONDS);
            return;
        }
        if (!plugin.canSaveConfig()) {
            plugin.msg().send(sender, "command.config-not-saved");
            return;
        }
        // The new base is saved to config only; this handler does not reload anything.
        plugin.getConfig().set("refill.base-seconds", seconds);
        plugin.saveConfig();
        plugin.msg().send(sender, "refill-global-set", "seconds", seconds);
    }

    /** Setup-time warnings shown when an arena is enabled or checked. */
    private void arenaWarnings(CommandSender sender, String[] args) {
        // Runs only for "arena check <id>" and "arena enable <id>", after setup.arena has already
        // handled the command.
        if (args.length < 3) return;
        String action = args[1].toLowerCase(Locale.ROOT);
        if (!action.equals("check") && !action.equals("enable")) return;
        Arena arena = plugin.arenas().get(MapWorlds.sanitize(args[2]));
        // For enable, warnings are skipped when the arena is still disabled afterward.
        if (arena == null || (action.equals("enable") && !arena.enabled())) return;
        for (String warning : arena.readinessWarnings(
                plugin.getConfig().getInt("lobby.min-players", 2))) {
            plugin.msg().send(sender, "command.arena.warning", "warning", warning);
        }
    }

    /** Run an action that needs a player context, or explain the limitation. */
    void player(CommandSender sender, PlayerAction action) {
        // Console and other non-player senders get "players-only", and the action never runs.
        if (sender instanceof Player p) {
            action.run(p);
        } else {
            plugin.msg().send(sender, "players-only");
        }
    }

    /**
     * Returns null instead of throwing. Surrounding spaces are trimmed, so " 25 " gives 25, while
     * "abc" or "3000000000" (out of int range) give null.
     */
    static Integer parseInt(String input) {
        if (input == null) return null;
        try {
            return Integer.parseInt(input.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
