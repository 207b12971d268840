/*
 * Handles the admin event command. args[1] names the event type, and an optional args[2] names an
 * arena whose first live game is used. Without an arena the sender must be a player, and their own
 * game is used, or failing that the game in their world. The chosen game's events().trigger starts
 * the event, and its result decides the reply. complete supplies tab-completion candidates.
 */
package com.jaldevik.hungergames.event;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.arena.Arena;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.game.GamePhase;
import com.jaldevik.hungergames.world.MapWorlds;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Admin command that forces a global event in a live game. */
public final class EventCommand {

    private EventCommand() {}

    public static void run(HungerGamesPlugin plugin, CommandSender sender, String[] args) {
        // The comma-joined ids are shown in both the usage and the unknown-type messages.
        String list = String.join(", ", EventType.ids());
        if (args.length < 2) {
            plugin.msg().send(sender, "event.admin.usage", "types", list);
            return;
        }
        EventType type = EventType.parse(args[1]);
        if (type == null) {
            plugin.msg().send(sender, "event.admin.unknown", "type", args[1], "types", list);
            return;
        }

        Game game = null;
        if (args.length > 2) {
            // The typed name is passed through MapWorlds.sanitize before the arena lookup.
            Arena arena = plugin.arenas().get(MapWorlds.sanitize(args[2]));
            if (arena == null) {
                plugin.msg().send(sender, "arena-unknown", "map", args[2]);
                return;
            }
            for (Game candidate : plugin.games().gamesOf(arena)) {
                if (candidate.phase() == GamePhase.LIVE) {
                    game = candidate;
                    break;
                }
            }
            if (game == null) {
                plugin.msg().send(sender, "event.admin.no-game-arena", "arena", arena.displayName());
                return;
            }
        } else {
            // A non-player sender cannot be matched to a game, so without an arena it gets the
            // usage text.
            if (!(sender instanceof Player player)) {
                plugin.msg().send(sender, "event.admin.usage", "types", list);
                return;
            }
            game = plugin.games().gameOf(player.getUniqueId());
            if (game == null) game = plugin.games().gameInWorld(player.getWorld());
            if (game == null) {
                plugin.msg().send(sender, "event.admin.no-game");
                return;
            }
        }

        String name = plugin.msg().raw(type.lang("name"));
        GameEvents.Trigger result = game.events().trigger(type);
        switch (result.result()) {
            case STARTED -> plugin.msg().send(sender, "event.admin.started",
                "event", name,
                "arena", game.arena().displayName(),
                "room", game.instance(),
                "seconds", result.seconds());
            case BUSY -> plugin.msg().send(sender, "event.admin.busy", "event", name);
            // Any result other than STARTED or BUSY is reported as the game not being live.
            default -> plugin.msg().send(sender, "event.admin.not-live");
        }
    }

    public static void complete(HungerGamesPlugin plugin, List<String> candidates, int argIndex) {
        if (argIndex == 2) {
            // Candidates are appended without filtering: argIndex 2 completes the event type and
            // argIndex 3 the arena name.
            candidates.addAll(EventType.ids());
        } else if (argIndex == 3) {
            for (Arena arena : plugin.arenas().all()) candidates.add(arena.name());
        }
    }
}
