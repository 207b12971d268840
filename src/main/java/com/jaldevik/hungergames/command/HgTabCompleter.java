/*
 * Produces tab completions for the /hg command. The first argument lists every subcommand the
 * sender may use. Later arguments dispatch on the lowercased subcommand and on current, the number
 * of arguments including the one being typed. The lowercased second argument, mode, selects deeper
 * branches. Many branches delegate to the completer of the feature involved, and map votes and the
 * lobby role may append entries for any subcommand. The finished list is narrowed to entries that
 * start with the last, partly typed argument, ignoring case.
 */
package com.jaldevik.hungergames.command;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.arena.Arena;
import com.jaldevik.hungergames.cosmetic.CosmeticCommand;
import com.jaldevik.hungergames.event.EventCommand;
import com.jaldevik.hungergames.game.PlayAgain;
import com.jaldevik.hungergames.hologram.HologramCommand;
import com.jaldevik.hungergames.loot.LootProfileCommand;
import com.jaldevik.hungergames.network.LobbyRole;
import com.jaldevik.hungergames.season.SeasonCommand;
import com.jaldevik.hungergames.sponsor.SponsorCommand;
import com.jaldevik.hungergames.storage.StorageCommand;
import com.jaldevik.hungergames.team.TeamCommands;
import com.jaldevik.hungergames.vote.MapVoteCommand;
import com.jaldevik.hungergames.world.MapWorlds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class HgTabCompleter {

    private final HungerGamesPlugin plugin;

    HgTabCompleter(HungerGamesPlugin plugin) {
        this.plugin = plugin;
    }

    List<String> complete(CommandSender sender, String[] args) {
        List<String> out = new ArrayList<>();
        // No arguments yields an empty list.
        if (args.length == 0) return out;
        if (args.length == 1) {
            // The first-level order is player subcommands, admin subcommands, status, again, then
            // whatever the lobby role adds.
            for (String sub : HgCommand.PLAYER_SUBS) if (HgCommand.allowed(sender, sub)) out.add(sub);
            for (String sub : HgCommand.ADMIN_SUBS) if (HgCommand.allowed(sender, sub)) out.add(sub);
            if (HgCommand.allowed(sender, "status")) out.add("status");
            if (HgCommand.allowed(sender, "again")) out.add("again");
            LobbyRole.completeSubs(sender, out);
            return filter(out, args[0]);
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        // A subcommand the sender may not use gets no completions at all, not even from
        // MapVoteCommand or LobbyRole.
        if (!HgCommand.allowed(sender, sub)) return out;
        // The argument being typed is counted, so after "/hg join " args holds the subcommand and
        // an empty string and current is 2.
        int current = args.length;
        // Safe because at least two arguments exist at this point.
        String mode = args[1].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "join", "start", "stop", "airdrop" -> {
                if (current == 2) arenas(out);
            }
            case "event" -> EventCommand.complete(plugin, out, current);
            case "mode" -> {
                if (current == 2) {
                    out.addAll(List.of("shared", "dedicated"));
                } else if (current == 3 && (mode.equals("shared") || mode.equals("dedicated"))) {
                    out.add("confirm");
                }
            }
            case "points" -> {
                if (current == 2) players(out, sender);
                else if (current == 3) out.addAll(List.of("10", "50", "100", "-10"));
            }
            case "power" -> {
                if (current == 2) out.addAll(plugin.powers().ids());
                else if (current == 3) players(out, sender);
            }
            case "modifiers", "mods", "modificadores" -> plugin.modifiers().complete(sender, args, out);
            case "refill" -> {
                if (current == 2) out.addAll(List.of("60", "90", "120"));
            }
            case "storage" -> out.addAll(StorageCommand.complete(args));
            case "party", "grupo" -> TeamCommands.completeParty(plugin, sender, args, out);
            case "kit", "kits" -> {
                if (current == 2) out.addAll(List.of("list", "buy", "select", "upgrade"));
                else if (current == 3 && List.of("buy", "select", "comprar", "elegir", "upgrade", "mejorar").contains(mode)) {
                    for (var kit : plugin.kits().all()) out.add(kit.id());
                }
            }
            case "map" -> {
                if (current == 2) out.addAll(List.of("list", "create", "import", "scan"));
                else if (current == 4 && mode.equals("create")) out.addAll(SetupCommands.GENERATORS);
                else if (current == 4 && mode.equals("import")) {
                    for (World world : Bukkit.getWorlds()) {
                        // Offers only loaded worlds that are neither game worlds nor editor
                        // worlds.
                        if (!MapWorlds.isGameWorld(world) && !MapWorlds.isEditorWorld(world)) out.add(world.getName());
                    }
                }
            }
            case "edit" -> { if (current == 2) out.addAll(plugin.maps().maps()); }
            case "set" -> {
                if (current == 2) out.addAll(SetupCommands.SET_OPTIONS);
                else if (mode.equals("dome")) { if (current == 3) out.addAll(List.of("remove", "30", "50", "75")); }
                else if (mode.equals("border")) {
                    if (current == 3) out.addAll(List.of("300", "200", "150"));
                    else if (current == 4) out.addAll(List.of("50", "30", "0"));
                }
                else if (mode.equals("players")) {
                    if (current == 3) out.addAll(List.of("2", "4", "6"));
                    else if (current == 4) out.addAll(List.of("12", "16", "24"));
                }
                else if (mode.equals("deathmatch") && current == 3) out.addAll(List.of("15", "20", "30"));
                else if (mode.equals("refill") && current == 3) out.addAll(List.of("0", "60", "90", "120"));
            }
            case "test" -> {
                if (current == 2) out.addAll(plugin.maps().maps());
                else if (args[current - 2].equalsIgnoreCase("bots")) out.addAll(List.of("1", "3", "5", "10"));
                else out.addAll(List.of("fast", "bots"));
            }
            case "delspawn" -> {
                // Only a player standing in the editor world of a known arena gets numbers, 1 to
                // the pedestal count, e.g. 12 pedestals give 1 through 12.
                if (current == 2 && sender instanceof Player player) {
                    String world = MapWorlds.editorMap(player.getWorld());
                    Arena arena = world == null ? null : plugin.arenas().get(world);
                    if (arena != null) {
                        for (int i = 1; i <= arena.pedestals().size(); i++) out.add(String.valueOf(i));
                    }
                }
            }
            case "arena" -> {
                // Team completions stay out of the "set loot" arguments.
                if (!(current >= 4 && mode.equals("set") && args[2].equalsIgnoreCase("loot"))) {
                    TeamCommands.completeArena(plugin, args, out);
                }
                if (current == 2) out.addAll(List.of("list", "info", "check", "enable", "disable", "delete"));
                else if (current == 3 && !mode.equals("list")) arenas(out);
                else if (current == 4 && mode.equals("delete")) out.add("confirm");
                // "set" leads to the loot profile completions.
                if (current == 2 && !out.contains("set")) out.add("set");
                // Loot profile options are merged without duplicates, since TeamCommands may
                // already have added some entries.
                if (current >= 3 && mode.equals("set")) for (String option : LootProfileCommand.complete(plugin, args)) {
                    if (!out.contains(option)) out.add(option);
                }
            }
            case "cosmetics", "cosmetic", "cosmeticos" -> out.addAll(CosmeticCommand.complete(plugin, args));
            case "sponsor", "patrocinar" -> out.addAll(SponsorCommand.complete(plugin, sender, args));
            case "season", "temporada" -> SeasonCommand.complete(sender, out, args);
            case "hologram", "holo", "holograma" -> HologramCommand.complete(plugin, out, args);
            case "help", "?", "ayuda" -> {
                if (current == 2) {
                    // Page numbers come first, then the admin and setup sections the sender may
                    // open.
                    pages(out, sender, false);
                    if (HgCommand.anyAdmin(sender)) out.add("admin");
                    if (sender.hasPermission("hg.admin.setup")) out.add("setup");
                } else if (current == 3 && mode.equals("admin") && HgCommand.anyAdmin(sender)) {
                    pages(out, sender, true);
                }
            }
            case "again", "playagain", "otravez" -> PlayAgain.complete(args, out);
            case "top" -> {
                if (current == 2) out.addAll(HgCommand.TOP_COLUMNS);
                // Called at every depth, not only when the column list is offered.
                SeasonCommand.completeTop(out, args);
            }
            case "stats" -> {
                // Only the second word completes to player names.
                if (current == 2) players(out, sender);
            }
        }
        // Map votes and the lobby role add their own completions for any subcommand.
        MapVoteCommand.complete(plugin, sender, sub, args, out);
        LobbyRole.complete(sender, sub, args, out);
        // An empty last argument keeps every entry, since every string starts with "".
        return filter(out, args[current - 1]);
    }

    private static List<String> filter(List<String> out, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        // Filters in place and returns the same list.
        out.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith(lower));
        return out;
    }

    private void arenas(List<String> out) {
        for (Arena arena : plugin.arenas().all()) out.add(arena.name());
    }

    private static void players(List<String> out, CommandSender sender) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // A player never sees names of players hidden from them; other senders see everyone
            // online.
            if (sender instanceof Player viewer && !viewer.canSee(player)) continue;
            out.add(player.getName());
        }
    }

    private void pages(List<String> out, CommandSender sender, boolean admin) {
        // Reuses HelpCommand's count so the offered numbers match the pages that help accepts.
        int total = new HelpCommand(plugin).pages(sender, admin);
        for (int i = 1; i <= total; i++) out.add(String.valueOf(i));
    }

}
