/*
 * Handles the setup commands: listing, scanning, creating and importing map worlds, opening and
 * saving a map's editor world, changing arena settings from inside that editor, starting test
 * games, and listing, checking, enabling, disabling and deleting arenas. Each entry point takes
 * the sender and the raw argument array, reads its words from index 1 onward and never reads index
 * 0. Map work from plugin.maps() returns CompletableFutures. The scan, import, edit and save
 * callbacks are moved back onto the server thread with runTask before they touch arenas or
 * players. Setting changes go through editor(), which finds the arena from the player's editor
 * world, then save the arena and report progress().
 */
package com.jaldevik.hungergames.command;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.arena.Arena;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.game.GamePhase;
import com.jaldevik.hungergames.util.Locs;
import com.jaldevik.hungergames.world.DomeBuilder;
import com.jaldevik.hungergames.world.MapWorlds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/////////////////////////////////////////////////////////////////////////////
//   Setup commands: map lifecycle (list/scan/create/import/edit/save),
//   editor settings, test start and the arena registry
//   (list/info/check/enable/disable/delete).

final class SetupCommands {

    /**
     * Main option words for the set command. set() also matches aliases that are not in this list
     * (pedestal, cornucopia, lobby, espera), so this list does not decide what the switch accepts.
     */
    static final List<String> SET_OPTIONS = List.of(
            "spawn", "center", "border", "waiting", "spectator", "players",
            "deathmatch", "tier2", "refill", "dome", "name");
    /**
     * The only generator names that map create accepts. The argument is lowercased before the
     * check, and "normal" is used when none is given.
     */
    static final List<String> GENERATORS = List.of("normal", "flat", "void");

    /**
     * Every registry, message, game and map service in this class is reached through this plugin.
     */
    private final HungerGamesPlugin plugin;

    SetupCommands(HungerGamesPlugin plugin) {
        this.plugin = plugin;
    }

    void map(CommandSender sender, String[] args) {
        // With no subcommand word the list is shown. Locale.ROOT keeps lowercasing the same on
        // every server locale.
        String sub = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "list";
        switch (sub) {
            case "list" -> {
                List<String> maps = plugin.maps().maps();
                if (maps.isEmpty()) {
                    plugin.msg().send(sender, "command.map.list-empty");
                } else {
                    // The separator comes from the message file, so how the list is joined is
                    // configured there rather than in code.
                    String sep = plugin.msg().raw("command.list-separator");
                    plugin.msg().send(sender, "command.map.list",
                            "count", maps.size(), "list", String.join(sep, maps));
                }
            }
            case "scan" -> {
                plugin.msg().send(sender, "map-scanning");
                // whenComplete runs on both success and failure. runTask moves the handling onto
                // the server thread, because the arena registry and player messages are used
                // inside it.
                plugin.maps().scanMaps().whenComplete((scanned, err) -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (err != null) {
                        plugin.msg().send(sender, "map.error.scan", "error", errorText(err));
                        return;
                    }
                    List<String> added = new ArrayList<>();
                    for (String name : scanned) {
                        // Only scanned names that have no arena yet get one created and saved, so
                        // running the scan again changes nothing for known maps. For example,
                        // scanning [a, b, c] with a already registered reports count 3 and new "b"
                        // and "c".
                        if (plugin.arenas().get(name) == null) {
                            plugin.arenas().save(plugin.arenas().getOrCreate(name));
                            added.add(name);
                        }
                    }
                    plugin.msg().send(sender, "map-scan-result", "count", scanned.size(),
                            "new", added.isEmpty()
                                    ? plugin.msg().raw("command.none")
                                    : String.join(plugin.msg().raw("command.list-separator"), added));
                }));
            }
            case "create" -> {
                // The map name is required in args[2]. The generator in args[3] is optional.
                if (args.length < 3) {
                    plugin.msg().send(sender, "command.usage.map-create");
                    return;
                }
                String generator = args.length > 3 ? args[3].toLowerCase(Locale.ROOT) : "normal";
                // The generator is checked before the player check, so a console sender with a bad
                // generator gets the usage text rather than players-only.
                if (!GENERATORS.contains(generator)) {
                    plugin.msg().send(sender, "command.usage.map-create");
                    return;
                }
                if (!(sender instanceof Player player)) {
                    plugin.msg().send(sender, "players-only");
                    return;
                }
                // newMapName has already sent the reason when it returns null, so this only stops.
                String name = newMapName(sender, args[2]);
                if (name == null) return;
                World w = plugin.maps().createNewMap(name, generator);
                // A null world means createNewMap failed. No arena is created in that case.
                if (w == null) {
                    plugin.msg().send(player, "command.map.create-failed", "map", name);
                    return;
                }
                Arena arena = plugin.arenas().getOrCreate(name);
                // The generator is stored on the arena because edit() later passes
                // arena.generator() to openEditor.
                arena.generator(generator);
                plugin.arenas().save(arena);
                // The player leaves any game they are in before being moved into the new world.
                if (plugin.games().gameOf(player.getUniqueId()) != null) {
                    plugin.games().leave(player, false);
                }
                // The player is placed one block above the world's spawn location.
                player.teleport(w.getSpawnLocation().add(0, 1, 0));
                player.setGameMode(GameMode.CREATIVE);
                plugin.msg().send(player, "map-created", "map", name);
            }
            case "import" -> {
                // A player without a source name imports the world they are standing in. The
                // console has no world, so it must give the source name in args[3].
                if (args.length < 3 || (args.length < 4 && !(sender instanceof Player))) {
                    plugin.msg().send(sender, "command.usage.map-import");
                    return;
                }
                String name = newMapName(sender, args[2]);
                if (name == null) return;
                String explicit = args.length > 3 ? args[3] : null;
                // The cast holds because a non-player without args[3] was turned away above. An
                // explicit name is looked up only among loaded worlds here.
                World loaded = explicit == null ? ((Player) sender).getWorld() : Bukkit.getWorld(explicit);
                CompletableFuture<Void> copy;
                // A loaded world is copied directly. Otherwise the name is tried as a world folder
                // on disk. If neither exists, nothing is copied.
                if (loaded != null) {
                    copy = plugin.maps().importWorld(loaded, name);
                } else if (explicit != null && plugin.maps().findWorldFolder(explicit) != null) {
                    copy = plugin.maps().importFolder(plugin.maps().findWorldFolder(explicit), name);
                } else {
                    plugin.msg().send(sender, "command.map.source-missing", "world", explicit);
                    return;
                }
                plugin.msg().send(sender, "map-copying");
                copy.whenComplete((v, err) -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (err != null) {
                        plugin.msg().send(sender, "map.error.import", "error", errorText(err));
                        return;
                    }
                    // The arena entry is created only after the copy finishes without error.
                    plugin.arenas().save(plugin.arenas().getOrCreate(name));
                    plugin.msg().send(sender, "map-imported", "map", name);
                }));
            }
            default -> plugin.msg().send(sender, "command.usage.map");
        }
    }

    private String newMapName(CommandSender sender, String raw) {
        // The name is sanitized first, so the existence checks and the name that is returned use
        // the same form.
        String name = MapWorlds.sanitize(raw);
        if (plugin.games().isBusy()) {
            plugin.msg().send(sender, "editor-busy");
            return null;
        }
        // A name is taken if a saved map exists or an editor world named "hg_edit_" plus the name
        // is loaded.
        if (plugin.maps().mapExists(name) || Bukkit.getWorld("hg_edit_" + name) != null) {
            plugin.msg().send(sender, "map-exists");
            return null;
        }
        return name;
    }

    void edit(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.msg().send(sender, "command.usage.edit");
            return;
        }
        // The map name is sanitized before it is used in lookups. The original args[1] is not
        // kept.
        String name = MapWorlds.sanitize(args[1]);
        if (!(sender instanceof Player player)) {
            plugin.msg().send(sender, "players-only");
            return;
        }
        if (!plugin.maps().mapExists(name)) {
            plugin.msg().send(player, "map-missing", "map", name);
            return;
        }
        // Refuse while rooms of this map are running.
        Arena existing = plugin.arenas().get(name);
        // get is used rather than getOrCreate, so the running-room check does not register an
        // arena. A missing arena counts as zero rooms.
        int rooms = existing == null ? 0 : plugin.games().gamesOf(existing).size();
        if (rooms > 0) {
            plugin.msg().send(player, "command.edit.rooms-running", "map", name, "count", rooms);
            return;
        }
        // The arena is created only once no rooms are running. Its stored generator is used to
        // open the editor.
        Arena arena = plugin.arenas().getOrCreate(name);
        if (plugin.games().gameOf(player.getUniqueId()) != null) {
            plugin.games().leave(player, false);
        }
        plugin.msg().send(player, "map-copying");
        // openEditor completes with the editor world. Its callback goes back onto the server
        // thread before the player is teleported.
        plugin.maps().openEditor(name, arena.generator()).whenComplete((w, err) ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // A null world is treated as a failure as well. errorText(null) then gives the
                    // generic fallback text.
                    if (err != null || w == null) {
                        plugin.msg().send(player, "map.error.open", "error", errorText(err));
                        return;
                    }
                    Locs.Pos c = arena.center();
                    // The player goes to the arena center if it is set. Otherwise they go to the
                    // spawn location shifted by 0.5 on x and z.
                    Location dest = c != null ? c.in(w) : w.getSpawnLocation().add(0.5, 0, 0.5);
                    player.teleportAsync(dest);
                    player.setGameMode(GameMode.CREATIVE);
                    plugin.msg().send(player, "editor-opened", "map", name);
                    // The player sees the setup status right after arriving.
                    progress(player, arena);
                }));
    }

    void save(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.msg().send(sender, "players-only");
            return;
        }
        // The map name comes from the world the player stands in, so save only works from inside
        // an editor world.
        String name = MapWorlds.editorMap(player.getWorld());
        if (name == null) {
            plugin.msg().send(player, "not-in-editor");
            return;
        }
        // Refuse while a room of this map is still loading.
        for (Game room : plugin.games().gamesOf(plugin.arenas().get(name))) {
            if (room.phase() == GamePhase.LOADING) {
                plugin.msg().send(player, "command.save.rooms-loading", "map", name);
                return;
            }
        }
        Arena arena = plugin.arenas().getOrCreate(name);
        // Each problem is sent as its own raw line after the blocked message. Nothing is saved
        // while any problem remains.
        List<String> reasons = arena.readinessProblems();
        if (!reasons.isEmpty()) {
            plugin.msg().send(player, "save-blocked", "map", name);
            for (String reason : reasons) {
                plugin.msg().sendRaw(player, "save-problem", "problem", reason);
            }
            return;
        }
        // saveEditor receives the current world, the map name and the lobby location. Its result
        // is handled on the server thread.
        plugin.maps().saveEditor(player.getWorld(), name, plugin.games().lobbyLocation())
                .whenComplete((v, err) -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (err != null) {
                        plugin.msg().send(player, "editor-failed", "error", errorText(err));
                        return;
                    }
                    plugin.msg().send(player, "editor-saved", "map", name);
                    // Remind that a saved arena still has to be enabled.
                    Arena saved = plugin.arenas().get(name);
                    if (saved != null && !saved.enabled()) {
                        plugin.msg().send(player, "command.save.next-step", "map", name);
                    }
                }));
        // Dedicated server: a few ticks after the save starts, send the
        // player to the lobby unless they already left the editor world.
        if (plugin.games().dedicated()) {
            // 5 ticks is a quarter second at the normal 20 ticks per second. Offline players are
            // skipped.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline() && !MapWorlds.isEditorWorld(player.getWorld())) {
                    plugin.games().sendToLobby(player);
                }
            }, 5L);
        }
    }

    void spawns(CommandSender sender) {
        // The pedestal count is shown, followed by the full setup progress.
        editor(sender, (p, a) -> {
            plugin.msg().send(p, "spawn-list", "count", a.pedestals().size());
            progress(p, a);
        });
    }

    void delspawn(CommandSender sender, String[] args) {
        editor(sender, (p, arena) -> {
            // Spawns are numbered from 1 in the order they were added.
            int count = arena.pedestals().size();
            if (count == 0) {
                plugin.msg().send(p, "command.delspawn.none");
                return;
            }
            // With no number given, the last spawn is removed. For example, with 4 pedestals and
            // no argument, n is 4 and index 3 is removed.
            Integer n = args.length > 1 ? HgCommand.parseInt(args[1]) : Integer.valueOf(count);
            // n must lie between 1 and count. parseInt yielding null counts as invalid, so 0, 5
            // (with 4 spawns) and non-numbers are all rejected.
            if (n == null || n < 1 || n > count) {
                plugin.msg().send(p, "command.delspawn.invalid", "input", args.length > 1 ? args[1] : "", "count", count);
                return;
            }
            // n - 1 is an int, so this calls List.remove(int index) and not remove(Object).
            arena.pedestals().remove(n - 1);
            plugin.arenas().save(arena);
            plugin.msg().send(p, "spawn-removed", "n", n);
            progress(p, arena);
        });
    }

    void set(CommandSender sender, String[] args) {
        // The option is read before the editor check. A missing option becomes an empty string,
        // which reaches the default usage branch.
        String option = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        editor(sender, (p, arena) -> {
            // true means the arena changed and must be saved and reported. The helper methods
            // return false when their input is rejected.
            boolean changed = switch (option) {
                case "spawn", "pedestal" -> {
                    // Pedestals and the center are stored with Locs.Pos.centered, while the
                    // waiting and spectator spawns use Locs.Pos.of.
                    arena.pedestals().add(Locs.Pos.centered(p.getLocation()));
                    // The number reported is the new pedestal count. It equals the 1-based index
                    // that delspawn takes to remove this spawn.
                    plugin.msg().send(p, "spawn-added", "n", arena.pedestals().size());
                    yield true;
                }
                case "center", "cornucopia" -> {
                    arena.center(Locs.Pos.centered(p.getLocation()));
                    plugin.msg().send(p, "center-set");
                    yield true;
                }
                case "waiting", "lobby", "espera" -> {
                    arena.waitingSpawn(Locs.Pos.of(p.getLocation()));
                    plugin.msg().send(p, "waiting-set");
                    yield true;
                }
                case "spectator" -> {
                    arena.spectatorSpawn(Locs.Pos.of(p.getLocation()));
                    plugin.msg().send(p, "spectator-set");
                    yield true;
                }
                case "players" -> setPlayers(p, arena, args);
                case "border" -> setBorder(p, arena, args);
                case "deathmatch" -> setDeathmatch(p, arena, args);
                case "tier2" -> setTier2(p, arena);
                case "refill" -> setRefill(p, arena, args);
                case "dome" -> {
                    setDome(p, arena, args); // builds/removes async; saves on completion
                    // false here avoids saving before the dome radius is updated in the builder
                    // callback. No progress is printed for dome.
                    yield false;
                }
                case "name" -> {
                    // Without a name, the usage message shows the current display name.
                    if (args.length < 3) {
                        plugin.msg().send(p, "command.usage.set-name", "name", arena.displayName());
                        yield false;
                    }
                    // Every word from args[2] onward is joined with single spaces, so "set name
                    // The Big Arena" becomes "The Big Arena".
                    arena.displayName(String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
                    plugin.msg().send(p, "command.set.name-set", "name", arena.displayName());
                    yield true;
                }
                default -> {
                    plugin.msg().send(p, "command.usage.set");
                    yield false;
                }
            };
            if (changed) {
                plugin.arenas().save(arena);
                progress(p, arena);
            }
        });
    }

    private boolean setPlayers(Player p, Arena a, String[] args) {
        Integer min = args.length > 2 ? HgCommand.parseInt(args[2]) : null;
        Integer max = args.length > 3 ? HgCommand.parseInt(args[3]) : null;
        // The minimum must be at least 2 and the maximum at least the minimum. "2 1" is rejected
        // and "2 2" is accepted.
        if (min == null || max == null || min < 2 || max < min) {
            plugin.msg().send(p, "command.usage.set-players", "min", a.minPlayers(), "max", a.maxPlayers());
            return false;
        }
        a.players(min, max);
        // The message reads the values back from the arena, so it shows what was stored.
        plugin.msg().send(p, "players-set", "min", a.minPlayers(), "max", a.maxPlayers());
        // Warn when the player cap is above the number of spawns.
        if (a.pedestals().size() >= 2 && a.maxPlayers() > a.pedestals().size()) {
            plugin.msg().send(p, "command.set.players-capped",
                    "max", a.maxPlayers(), "count", a.pedestals().size());
        }
        return true;
    }

    private boolean setBorder(Player p, Arena a, String[] args) {
        Integer start = args.length > 2 ? HgCommand.parseInt(args[2]) : null;
        Integer end = args.length > 3 ? HgCommand.parseInt(args[3]) : null;
        // The start must be at least 1 and the end between 0 and the start. "200 50" is accepted
        // and "50 200" is rejected. Any accepted pair also meets the border requirement in
        // progress().
        if (start == null || end == null || start < 1 || end < 0 || end > start) {
            plugin.msg().send(p, "command.usage.set-border", "start", a.borderStart(), "end", a.borderEnd());
            return false;
        }
        a.border(start, end);
        plugin.msg().send(p, "border-set", "start", a.borderStart(), "end", a.borderEnd());
        return true;
    }

    private boolean setDeathmatch(Player p, Arena a, String[] args) {
        Integer r = args.length > 2 ? HgCommand.parseInt(args[2]) : null;
        // Radii below 5 and non-numbers are rejected, and the current radius is shown in the usage
        // message.
        if (r == null || r < 5) {
            plugin.msg().send(p, "command.usage.set-deathmatch", "radius", a.deathmatchRadius());
            return false;
        }
        a.deathmatchRadius(r);
        plugin.msg().send(p, "deathmatch-set", "radius", a.deathmatchRadius());
        return true;
    }

    private boolean setTier2(Player p, Arena a) {
        // Only a block within 6 blocks in the player's line of sight is considered, and it must be
        // a chest, trapped chest or barrel.
        Block b = p.getTargetBlockExact(6);
        if (b == null || (b.getType() != Material.CHEST
                && b.getType() != Material.TRAPPED_CHEST
                && b.getType() != Material.BARREL)) {
            plugin.msg().send(p, "look-at-chest");
            return false;
        }
        String key = Locs.blockKey(b);
        // When add reports false, the key is taken as already marked and is removed. Repeating the
        // command on the same chest therefore switches it between tier 2 and tier 1.
        boolean added = a.tier2Chests().add(key);
        if (!added) {
            a.tier2Chests().remove(key);
        }
        plugin.msg().send(p, "tier2-toggled", "tier", added ? 2 : 1);
        return true;
    }

    private boolean setRefill(Player p, Arena a, String[] args) {
        Integer sec = args.length > 2 ? HgCommand.parseInt(args[2]) : null;
        // 0 falls back to the global interval; otherwise at least 10 seconds.
        if (sec == null || sec < 0 || (sec > 0 && sec < 10)) {
            plugin.msg().send(p, "command.usage.set-refill");
            return false;
        }
        a.refillSeconds(sec);
        if (sec == 0) {
            // For 0 the message shows the configured refill.base-seconds, which is 60 when that
            // value is absent.
            plugin.msg().send(p, "command.set.refill-global",
                    "seconds", plugin.getConfig().getInt("refill.base-seconds", 60));
        } else {
            plugin.msg().send(p, "refill-arena-set", "seconds", a.refillSeconds());
        }
        return true;
    }

    private void setDome(Player p, Arena a, String[] args) {
        // The dome is built around the arena center, so the center must be set first.
        if (a.center() == null) {
            plugin.msg().send(p, "command.set.dome-needs-center");
            return;
        }
        // Optional action word: /hg set dome remove|quitar [radius]
        boolean remove = args.length > 2
                && (args[2].equalsIgnoreCase("remove") || args[2].equalsIgnoreCase("quitar"));
        // An existing dome is not rebuilt.
        if (!remove && a.domeRadius() > 0) {
            plugin.msg().send(p, "dome-exists", "radius", a.domeRadius());
            return;
        }
        // With the action word, the radius moves to args[3] and defaults to the stored dome
        // radius. Without it, the radius is required in args[2]. Removing with no stored dome
        // gives 0, which fails the check below.
        Integer r = remove
                ? (args.length > 3 ? HgCommand.parseInt(args[3]) : Integer.valueOf(a.domeRadius()))
                : (args.length > 2 ? HgCommand.parseInt(args[2]) : null);
        if (r == null || r < 5) {
            plugin.msg().send(p, "command.usage.set-dome");
            return;
        }
        if (!remove) {
            // Refuse radii above the builder's limit.
            int maxR = DomeBuilder.maxRadius(plugin);
            if (r > maxR) {
                plugin.msg().send(p, "dome.too-big", "radius", r, "max", maxR);
                return;
            }
        }
        // The radius is copied into an int so the callback lambda can capture it.
        int radius = r;
        plugin.msg().send(p, remove ? "dome-removing" : "dome-building", "radius", radius);
        DomeBuilder.build(plugin,
                a.center().in(p.getWorld()), radius, remove, blocks -> {
                    if (!remove) {
                        // After a removal the stored radius is cleared only if it matches the
                        // removed one. For example, with 30 stored, "remove 20" keeps 30 recorded.
                        a.domeRadius(radius);
                    } else if (a.domeRadius() == radius) {
                        a.domeRadius(0);
                    }
                    plugin.arenas().save(a);
                    plugin.msg().send(p, remove ? "dome-removed" : "dome-built",
                            "radius", radius, "blocks", blocks);
                });
    }

    /**
     * Reports the setup progress and mentions the optional waiting spawn
     * when it is missing.
     */
    void progress(Player p, Arena a) {
        // Three items are required: at least 2 pedestals, a center, and a border with start above
        // 0 and end not above start. For example, 1 pedestal, a center and border 200/50 report
        // done 2 of total 3.
        List<String> missing = new ArrayList<>();
        int pedestals = a.pedestals().size();
        if (pedestals < 2) {
            missing.add(plugin.msg().raw("command.setup.req.pedestals", "count", pedestals));
        }
        if (a.center() == null) {
            missing.add(plugin.msg().raw("command.setup.req.center"));
        }
        if (a.borderStart() <= 0 || a.borderEnd() > a.borderStart()) {
            missing.add(plugin.msg().raw("command.setup.req.border"));
        }
        // total must match the number of checks above, because done is derived by subtraction.
        int total = 3;
        int done = total - missing.size();
        if (missing.isEmpty()) {
            plugin.msg().send(p, "command.setup.complete", "done", done, "total", total);
        } else {
            plugin.msg().send(p, "command.setup.progress", "done", done, "total", total,
                    "missing", String.join(plugin.msg().raw("command.list-separator"), missing));
        }
        // The waiting spawn message is sent whether or not the required items are complete.
        if (!a.hasWaitingSpawn()) {
            plugin.msg().send(p, "command.setup.optional-waiting");
        }
    }

    void test(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.msg().send(sender, "command.usage.test");
            return;
        }
        if (!(sender instanceof Player player)) {
            plugin.msg().send(sender, "players-only");
            return;
        }
        // The arena is looked up by sanitized name, but the error message echoes the name as
        // typed.
        Arena arena = plugin.arenas().get(MapWorlds.sanitize(args[1]));
        if (arena == null || !plugin.maps().mapExists(arena.name())) {
            plugin.msg().send(player, "map-missing", "map", args[1]);
            return;
        }
        // A test needs a center and at least one pedestal. If readinessProblem returns null, the
        // center problem text is shown as the reason.
        if (arena.center() == null || arena.pedestals().isEmpty()) {
            String why = arena.readinessProblem();
            plugin.msg().send(player, "arena-not-ready", "map", arena.name(),
                    "reason", why == null ? plugin.msg().raw("arena.problem.center") : why);
            return;
        }
        boolean fast = false;
        int bots = 0;
        int i = 2;
        // Flags may come in any order. "bots" takes the next word as its count, so "fast bots 3"
        // gives fast and 3 bots. A repeated "bots" keeps the last count, and "bots" as the final
        // word falls through to usage.
        while (i < args.length) {
            String flag = args[i];
            if (flag.equalsIgnoreCase("fast") || flag.equalsIgnoreCase("rapido")) {
                fast = true;
            } else if (flag.equalsIgnoreCase("bots") && i + 1 < args.length) {
                Integer b = HgCommand.parseInt(args[++i]);
                if (b == null || b < 0) {
                    plugin.msg().send(player, "command.usage.test");
                    return;
                }
                bots = b;
            } else {
                plugin.msg().send(player, "command.usage.test");
                return;
            }
            i++;
        }
        // The editor check comes after the flags are parsed, so bad flags are reported first.
        if (MapWorlds.isEditorWorld(player.getWorld())) {
            plugin.msg().send(player, "leave-editor-first");
            return;
        }
        // When startTest returns false, nothing more is sent from here.
        if (!plugin.games().startTest(player, arena, fast, bots)) {
            return;
        }
        plugin.msg().send(player, "test-started", "map", arena.displayName(), "bots", bots);
    }

    void arena(CommandSender sender, String[] args) {
        String sub = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "list";
        if (sub.equals("list")) {
            if (plugin.arenas().all().isEmpty()) {
                plugin.msg().send(sender, "command.arena.list-empty");
                return;
            }
            List<String> names = new ArrayList<>();
            for (Arena ar : plugin.arenas().all()) {
                // Each entry takes its enabled or disabled form first. The not-ready marker is
                // then appended to it.
                String key = ar.enabled() ? "command.arena.entry-enabled" : "command.arena.entry-disabled";
                String entry = plugin.msg().raw(key, "map", ar.name());
                // Mark arenas that could not start.
                if (ar.readinessProblem() != null) {
                    entry += plugin.msg().raw("command.arena.entry-not-ready");
                }
                names.add(entry);
            }
            plugin.msg().send(sender, "arena-list",
                    "list", String.join(plugin.msg().raw("command.list-separator"), names));
            return;
        }
        if (sub.equals("delete")) {
            delete(sender, args);
            return;
        }
        // The remaining subcommands need a map name in args[2]. The usage key is built from the
        // subcommand, for example "command.usage.arena-info".
        if (!List.of("info", "check", "enable", "disable").contains(sub)) {
            plugin.msg().send(sender, "command.usage.arena");
            return;
        }
        if (args.length < 3) {
            plugin.msg().send(sender, "command.usage.arena-" + sub);
            return;
        }
        // The lookup uses the sanitized name, while the error echoes args[2] as typed.
        Arena ar = plugin.arenas().get(MapWorlds.sanitize(args[2]));
        if (ar == null) {
            plugin.msg().send(sender, "map-missing", "map", args[2]);
            return;
        }
        // Only info, check, enable and disable reach this switch, so default handles disable.
        switch (sub) {
            case "info" -> plugin.msg().send(sender, "arena-info",
                    "map", ar.displayName(),
                    "state", plugin.msg().raw(ar.enabled()
                            ? "command.arena.state-enabled" : "command.arena.state-disabled"),
                    "spawns", ar.pedestals().size(),
                    "center", ar.center() == null
                            ? plugin.msg().raw("command.arena.no-center")
                            : plugin.msg().raw("command.arena.center", "pos", ar.center().pretty()),
                    "min", ar.minPlayers(), "max", ar.maxPlayers(),
                    "start", ar.borderStart(), "end", ar.borderEnd(),
                    "tier2", ar.tier2Chests().size());
            // Lists why an arena cannot start.
            case "check" -> {
                // check lists every problem and adds a not-saved problem when the map world does
                // not exist. enable looks only at the first problem.
                List<String> reasons = ar.readinessProblems();
                if (!plugin.maps().mapExists(ar.name())) {
                    reasons.add(plugin.msg().raw("arena.problem.not-saved"));
                }
                if (reasons.isEmpty()) {
                    plugin.msg().send(sender, "arena-ok", "map", ar.name());
                } else {
                    plugin.msg().send(sender, "save-blocked", "map", ar.name());
                    for (String reason : reasons) {
                        plugin.msg().sendRaw(sender, "save-problem", "problem", reason);
                    }
                }
            }
            case "enable" -> {
                // Only a ready arena with a saved map can be enabled.
                String why = ar.readinessProblem();
                // The map-existence check runs only when there is no readiness problem. That
                // problem is then reported before the not-saved reason.
                if (why != null || !plugin.maps().mapExists(ar.name())) {
                    plugin.msg().send(sender, "arena-not-ready", "map", ar.name(),
                            "reason", why != null ? why : plugin.msg().raw("arena.problem.not-saved"));
                } else {
                    // The flag is persisted at once, and the next-step hint follows the
                    // confirmation.
                    ar.enabled(true);
                    plugin.arenas().save(ar);
                    plugin.msg().send(sender, "arena-enabled", "map", ar.name());
                    plugin.msg().send(sender, "command.arena.enable-next", "map", ar.name());
                }
            }
            default -> {
                // Disabling is done without any readiness check and is saved at once.
                ar.enabled(false);
                plugin.arenas().save(ar);
                plugin.msg().send(sender, "arena-disabled", "map", ar.name());
            }
        }
    }

    /** /hg arena delete: preview, then on confirm tear everything down. */
    private void delete(CommandSender sender, String[] args) {
        // args[2] names the arena. An optional confirm word in args[3] turns the preview into a
        // real deletion.
        if (args.length < 3) {
            plugin.msg().send(sender, "command.usage.arena-delete");
            return;
        }
        String name = MapWorlds.sanitize(args[2]);
        Arena arena = plugin.arenas().get(name);
        boolean worldExists = plugin.maps().mapExists(name);
        // Either a registered arena or a saved map world is enough to continue, so leftover
        // folders or entries can still be removed.
        if (arena == null && !worldExists) {
            plugin.msg().send(sender, "map-missing", "map", args[2]);
            return;
        }
        // Prefer the stored arena name.
        String arenaName = arena != null ? arena.name() : name;
        // Running rooms can only be counted when an arena entry exists.
        int rooms = arena == null ? 0 : plugin.games().gamesOf(arena).size();
        // The editor world is named "hg_edit_" plus the map name, the same form newMapName checks.
        boolean open = Bukkit.getWorld("hg_edit_" + arenaName) != null;
        // When the sign service is absent, the sign count is 0.
        int signs = plugin.signs() == null ? 0 : plugin.signs().countFor(arenaName);
        boolean confirmed = args.length > 3
                && (args[3].equalsIgnoreCase("confirm") || args[3].equalsIgnoreCase("confirmar"));

        // The preview does not look at running rooms or an open editor. Those checks happen only
        // on confirm.
        if (!confirmed) {
            // Preview only; the folder size is computed asynchronously.
            String none = plugin.msg().raw("command.none");
            // The arena file path is shown only when the arena has a file. Otherwise the "none"
            // text is shown.
            String yml = arena != null && plugin.arenas().hasFile(arena)
                    ? "arenas/" + arenaName + ".yml" : none;
            plugin.maps().mapSizeMb(arenaName).whenComplete((mb, err) -> {
                // A null size becomes -1, which shows the folder as "none".
                long megabytes = mb == null ? -1 : mb;
                String folder = megabytes < 0
                        ? none
                        : plugin.msg().raw("command.arena.delete.folder",
                                "map", arenaName, "mb", megabytes);
                plugin.msg().sendRaw(sender, "command.arena.delete.preview",
                        "map", arenaName, "yml", yml, "folder", folder, "signs", signs);
            });
            return;
        }
        // Nothing is deleted until both the room check and the editor check pass.
        if (rooms > 0) {
            plugin.msg().send(sender, "command.arena.delete.rooms-running",
                    "map", arenaName, "count", rooms);
            return;
        }
        if (open) {
            plugin.msg().send(sender, "command.arena.delete.editor-open", "map", arenaName);
            return;
        }
        // With no arena entry, the file counts as already gone. Signs are removed even if deleting
        // the file failed, and the failure is reported while deletion continues.
        boolean ymlGone = arena == null || plugin.arenas().delete(arena);
        int signsGone = plugin.signs() == null ? 0 : plugin.signs().removeArena(arenaName);
        if (!ymlGone) {
            plugin.msg().send(sender, "command.arena.delete.yml-failed", "map", arenaName);
        }
        // With no map world folder, the deletion ends here and reports the removed sign count.
        if (!worldExists) {
            plugin.msg().send(sender, "command.arena.delete.done",
                    "map", arenaName, "signs", signsGone);
            return;
        }
        plugin.msg().send(sender, "command.arena.delete.deleting", "map", arenaName);
        // Folder deletion runs through the returned future. A failure is both logged and sent to
        // the sender, and success is logged with the sender's name.
        plugin.maps().deleteMap(arenaName).whenComplete((v, err) -> {
            if (err != null) {
                plugin.getLogger().warning("Could not delete the folder of map "
                        + arenaName + ": " + errorText(err));
                plugin.msg().send(sender, "command.arena.delete.folder-failed",
                        "map", arenaName, "error", errorText(err));
                return;
            }
            plugin.getLogger().info("Arena " + arenaName + " deleted by " + sender.getName() + ".");
            plugin.msg().send(sender, "command.arena.delete.done",
                    "map", arenaName, "signs", signsGone);
        });
    }

    /** Message of the underlying cause, or a generic fallback. */
    private String errorText(Throwable err) {
        // Nested CompletionExceptions are unwrapped down to the first other cause. For example, a
        // CompletionException around an exception with message "disk full" yields "disk full".
        Throwable cause = err;
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        String message = cause == null ? null : cause.getMessage();
        // A null error, a null message or a blank message all give the configured unknown-error
        // text.
        return message == null || message.isBlank()
                ? plugin.msg().raw("command.unknown-error")
                : message;
    }

    /** Runs the action when the sender stands on an editor world. */
    private void editor(CommandSender sender, EditorAction action) {
        // Only players can use editor actions, since the map is found from the world they stand
        // in.
        if (!(sender instanceof Player player)) {
            plugin.msg().send(sender, "players-only");
            return;
        }
        String name = MapWorlds.editorMap(player.getWorld());
        if (name == null) {
            plugin.msg().send(player, "not-in-editor");
            return;
        }
        // getOrCreate means the first setting on a map without an arena entry registers one.
        action.run(player, plugin.arenas().getOrCreate(name));
    }

    /**
     * Callback that editor() runs with the player and the arena of the editor world they stand in.
     */
    @FunctionalInterface
    private interface EditorAction {
        void run(Player p, Arena a);
    }
}
