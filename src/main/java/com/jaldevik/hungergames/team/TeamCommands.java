/*
 * Parses the /party subcommands and the arena team-size setting, and offers tab completions for
 * both. party maps each English or Spanish alias onto one call on the live module's Parties, and
 * falls back to list when no action is given. arenaSet accepts two argument orders, checks the map
 * and the size, saves the arena and reports the size a match will really use through
 * Teams.teamSize. The completion methods follow the same orders and read online players and party
 * data only while the teams module is live. Nothing is kept between calls; each one reads
 * Teams.get() afresh.
 */
package com.jaldevik.hungergames.team;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.arena.Arena;
import com.jaldevik.hungergames.world.MapWorlds;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The {@code /party} subcommands and the arena team-size setting, with their tab
 * completions. Subcommands accept English and Spanish aliases.
 */
public final class TeamCommands {

    /**
     * Only the English names are offered for completion; party accepts the Spanish aliases but
     * they are never suggested.
     */
    private static final List<String> PARTY_ACTIONS =
            List.of("invite", "accept", "deny", "leave", "kick", "list", "disband", "promote", "chat", "toggle", "ignore");

    /** The words an organiser is likely to reach for, English or not. */
    private static final List<String> TEAM_SIZE_WORDS = List.of("team-size", "teamsize", "teams", "equipo", "equipos");

    private TeamCommands() {}

    /**
     * args[0] is the command word, args[1] picks the action and args[2] is the usual target, so
     * "/party invite <name>" reaches party.invite(p, "<name>").
     */
    public static void party(HungerGamesPlugin plugin, CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            plugin.msg().send(sender, "players-only");
            return;
        }
        Teams teams = Teams.get();
        if (teams == null) return; // the parties module is off with the teams module
        Parties party = teams.parties();
        // No action means list, so a bare /party shows the party.
        String sub = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "list";
        // target may be null. invite, kick and promote stop with the usage message in that case,
        // while accept, deny and ignore pass the null on to Parties.
        String target = args.length > 2 ? args[2] : null;
        switch (sub) {
            case "invite", "invitar" -> {
                if (target == null) { plugin.msg().send(p, "party-plus.usage"); return; }
                party.invite(p, target);
            }
            case "accept", "aceptar", "join" -> party.accept(p, target);
            case "deny", "rechazar", "decline" -> party.deny(p, target);
            case "leave", "salir" -> party.leave(p, false);
            case "kick", "echar" -> {
                if (target == null) { plugin.msg().send(p, "party-plus.usage"); return; }
                party.kick(p, target);
            }
            case "list", "lista" -> party.list(p);
            case "disband", "disolver" -> party.disband(p);
            case "promote", "lider", "ascender" -> {
                if (target == null) { plugin.msg().send(p, "party-plus.usage"); return; }
                party.promote(p, target);
            }
            // Every word after the action is rejoined with single spaces, so "/party chat hi all"
            // sends "hi all"; with no words, chat receives null.
            case "chat", "c" -> party.chat(p, args.length > 2
                    ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null);
            case "toggle", "invites", "invitaciones" -> party.toggle(p);
            case "ignore", "ignorar" -> party.ignore(p, target);
            default -> plugin.msg().send(p, "party-plus.usage");
        }
    }

    /**
     * {@code /game arena set <map> team-size <n>} or {@code /game arena set team-size <n> [<map>]}.
     * {@code 0} un-sets the override and gives the arena back to the global default.
     */
    public static boolean arenaSet(HungerGamesPlugin plugin, CommandSender sender, String[] args) {
        // false tells the caller this was not a team-size command. true means the input was
        // handled, even when only an error message was shown.
        if (args.length < 3 || !args[1].equalsIgnoreCase("set")) return false;

        String name, value;
        // For "arena set lobby team-size 2", args[3] is the word, so name is "lobby" and value is
        // "2". For "arena set team-size 2" this test fails and the next branch takes value "2"
        // with no map.
        if (args.length > 3 && isTeamSizeWord(args[3])) {
            // The map came first: /game arena set <map> team-size <n>
            name = args[2];
            value = args.length > 4 ? args[4] : null;
        } else if (isTeamSizeWord(args[2])) {
            // The word came first: /game arena set team-size <n> [<map>]
            value = args.length > 3 ? args[3] : null;
            // Without a map, the map the player is standing in is used
            name = args.length > 4 ? args[4] : null;
            // Only a player can fall back to the map they stand in; from the console name stays
            // null. If no map is found either way, the null check below shows the usage message.
            if (name == null && sender instanceof Player sp) name = MapWorlds.editorMap(sp.getWorld());
        } else {
            return false;
        }

        if (name == null) {
            plugin.msg().send(sender, "team.usage.arena-set");
            return true;
        }
        // The typed name is sanitised before the lookup, but the error echoes the raw name.
        Arena arena = plugin.arenas().get(MapWorlds.sanitize(name));
        if (arena == null) {
            plugin.msg().send(sender, "map-missing", "map", name);
            return true;
        }
        Integer size = parse(value);
        // 0..64 is accepted: 0 clears the override and 64 is the same clamp as Teams.teamSize. A
        // bad or missing value shows the usage message plus the stored and effective size.
        if (size == null || size < 0 || size > Arena.MAX_TEAM_SIZE) {
            plugin.msg().send(sender, "team.usage.arena-set");
            plugin.msg().send(sender, "team.arena.current",
                    "map", arena.displayName(), "size", arena.teamSize(),
                    "effective", Teams.teamSize(plugin, arena));
            return true;
        }
        arena.teamSize(size);
        plugin.arenas().save(arena);
        // The effective size comes from Teams.teamSize: it is 1 with teams off, and the clamped
        // default when the stored size is 0.
        int effective = Teams.teamSize(plugin, arena);
        if (size == 0) {
            plugin.msg().send(sender, "team.arena.set-default", "map", arena.displayName(), "effective", effective);
        } else if (effective <= 1) {
            plugin.msg().send(sender, "team.arena.set-solo", "map", arena.displayName());
        } else {
            plugin.msg().send(sender, "team.arena.set", "map", arena.displayName(), "size", effective);
        }
        // Warns when the arena cannot hold two full teams; size 4 on a capacity-6 arena triggers
        // it, since 6 < 8.
        if (effective > 1 && arena.capacity() < effective * 2) {
            plugin.msg().send(sender, "team.arena.small",
                    "map", arena.displayName(), "capacity", arena.capacity(), "size", effective);
        }
        if (!Teams.enabled(plugin)) {
            // The value is saved, but teams are switched off globally
            plugin.msg().send(sender, "team.arena.disabled");
        }
        return true;
    }

    private static boolean isTeamSizeWord(String word) {
        // Case-insensitive match against the accepted words; null never matches.
        return word != null && TEAM_SIZE_WORDS.contains(word.toLowerCase(Locale.ROOT));
    }

    private static Integer parse(String s) {
        if (s == null) return null;
        // Surrounding spaces are trimmed; non-numeric or out-of-int-range input gives null, which
        // arenaSet treats as invalid.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    // --- tab completions ---------------------------------------------------------------

    public static void completeParty(HungerGamesPlugin plugin, CommandSender sender, String[] args, List<String> out) {
        // While the action itself is being completed, all English actions are added without
        // filtering by what has been typed so far.
        if (args.length == 2) {
            out.addAll(PARTY_ACTIONS);
            return;
        }
        // Only the target argument gets suggestions, and only when the sender is a player.
        if (args.length != 3 || !(sender instanceof Player p)) return;
        String sub = args[1].toLowerCase(Locale.ROOT);
        Teams teams = Teams.get();
        switch (sub) {
            case "invite", "invitar", "ignore", "ignorar" -> {
                // Only players the sender is allowed to see are suggested
                for (Player online : Bukkit.getOnlinePlayers())
                    if (!online.equals(p) && Parties.visibleTo(p, online)) out.add(online.getName());
            }
            case "accept", "aceptar", "join", "deny", "rechazar", "decline" -> {
                // Suggests the names the party module reports as having invited the sender;
                // nothing is suggested when teams are off.
                if (teams != null) out.addAll(teams.parties().inviterNames(p.getUniqueId()));
            }
            case "kick", "echar", "promote", "lider", "ascender" -> {
                if (teams == null) return;
                // Each member is looked up online by UUID; offline members and the sender are
                // skipped.
                for (UUID u : teams.parties().membersOf(p.getUniqueId())) {
                    Player member = Bukkit.getPlayer(u);
                    if (member != null && !member.equals(p)) out.add(member.getName());
                }
            }
            default -> { }
        }
    }

    /**
     * Follows arenaSet's two orders and suggests the size word, the sample sizes 0 to 4 or arena
     * names, depending on which position holds the word.
     */
    public static void completeArena(HungerGamesPlugin plugin, String[] args, List<String> out) {
        // /game arena set team-size <n> [<map>]   — and /game arena set <map> team-size <n>
        if (args.length == 2) { out.add("set"); return; }
        if (args.length < 3 || !args[1].equalsIgnoreCase("set")) return;
        if (args.length == 3) {
            out.add("team-size");
        } else if (args.length == 4) {
            // Word-first puts the size next; map-first still needs the word
            if (isTeamSizeWord(args[2])) out.addAll(List.of("0", "1", "2", "3", "4"));
            else out.add("team-size");
        } else if (args.length == 5) {
            // The word in args[3] means map-first, so a size comes next. With the word in args[2],
            // args[3] was the size and args[4] is the map.
            if (isTeamSizeWord(args[3])) out.addAll(List.of("0", "1", "2", "3", "4"));
            else if (isTeamSizeWord(args[2])) {
                for (Arena a : plugin.arenas().all()) out.add(a.name());
            }
        }
    }
}
