/*
 * Renders paged help for the /hg command. The player list is built from the PLAYER_LINES catalog,
 * followed by lines that LobbyRole and PlayAgain contribute and then an admin hint. The admin list
 * comes from ADMIN_LINES, and the setup section is one raw message with no paging. A catalog entry
 * appears only when HgCommand.allowed permits its subcommand and its message text is non-empty, so
 * the page count differs per sender. page() checks the requested number against that count and
 * prints a header, the slice of lines and, except on the last page, a footer naming the next
 * page's command. pages() computes the same count for tab completion.
 */
package com.jaldevik.hungergames.command;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.game.PlayAgain;
import com.jaldevik.hungergames.network.LobbyRole;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;

final class HelpCommand {

    private final HungerGamesPlugin plugin;

    HelpCommand(HungerGamesPlugin plugin) {
        this.plugin = plugin;
    }

    void run(CommandSender sender, String[] args) {
        // The second argument selects the section; anything other than admin or the setup aliases
        // is read as a player page number, so "/hg help 2" shows page 2 and input that is not a
        // valid page gets the bad-page message.
        switch (args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "") {
            case "admin" -> {
                if (!HgCommand.anyAdmin(sender)) {
                    plugin.msg().send(sender, "no-permission");
                    return;
                }
                // For the admin section the page number is the third argument.
                page(sender, "admin", lines(sender, ADMIN_LINES), args.length > 2 ? args[2] : null, "/hg help admin ");
            }
            case "setup", "guide", "guia" -> {
                if (!sender.hasPermission("hg.admin.setup")) {
                    plugin.msg().send(sender, "no-permission");
                    return;
                }
                plugin.msg().sendRaw(sender, "command.help.setup");
            }
            default -> page(sender, "player", playerLines(sender), args.length > 1 ? args[1] : null, "/hg help ");
        }
    }

    /** Help page counts for tab completion. */
    int pages(CommandSender sender, boolean admin) {
        // Uses the same rounded-up division as page(), e.g. 19 lines at 8 per page give (19+7)/8 =
        // 3; an empty list still counts as 1 page.
        return Math.max(1, (((admin ? lines(sender, ADMIN_LINES) : playerLines(sender)).size())
                + pageSize() - 1) / pageSize());
    }

    /* {message key suffix, subcommand} for each line: the line is shown only to
     * senders allowed to use the subcommand. */
    private static final String[][] PLAYER_LINES = {
            {"join", "join"}, {"leave", "leave"},
            {"arenas", "arenas"}, {"kits", "kits"},
            {"kits-list", "kits"}, {"kits-buy", "kits"},
            {"kits-select", "kits"}, {"party", "party"},
            {"ready", "ready"}, {"stats", "stats"}, {"top", "top"},
            {"modifiers", "modifiers"}, {"join-vote", "join"},
            {"vote", "vote"}, {"cosmetics", "cosmetics"},
            {"sponsor", "sponsor"}, {"top-season", "top"},
            {"season", "season"}};
    /**
     * Same layout as PLAYER_LINES; many lines share one subcommand, so every set-* line appears or
     * disappears together with the permission for set.
     */
    private static final String[][] ADMIN_LINES = {
            {"map-list", "map"}, {"map-create", "map"},
            {"map-import", "map"}, {"map-scan", "map"}, {"edit", "edit"},
            {"save", "save"}, {"set-spawn", "set"},
            {"set-center", "set"}, {"set-border", "set"},
            {"set-waiting", "set"}, {"set-spectator", "set"},
            {"set-players", "set"}, {"set-deathmatch", "set"},
            {"set-tier2", "set"}, {"set-refill", "set"},
            {"set-dome", "set"}, {"set-dome-remove", "set"},
            {"set-name", "set"}, {"spawns", "spawns"},
            {"delspawn", "delspawn"}, {"arena-list", "arena"},
            {"arena-info", "arena"}, {"arena-check", "arena"},
            {"arena-enable", "arena"}, {"arena-disable", "arena"},
            {"arena-delete", "arena"}, {"setlobby", "setlobby"},
            {"arena-set-loot", "arena"}, {"arena-team-size", "arena"},
            {"test", "test"}, {"start", "start"}, {"stop", "stop"},
            {"airdrop", "airdrop"}, {"event", "event"},
            {"mode", "mode"}, {"refill", "refill"},
            {"points", "points"}, {"power", "power"},
            {"reload", "reload"}, {"modifiers-force", "start"},
            {"season-start", "season-admin"}, {"season-end", "season-admin"},
            {"season-info", "season-admin"}, {"hologram-create", "hologram"},
            {"hologram-remove", "hologram"}, {"hologram-list", "hologram"},
            {"status", "status"}, {"storage-migrate", "storage"},
            {"storage-import", "storage"}, {"panel", "panel"},
            {"telemetry", "telemetry"}};

    /**
     * The catalog lines come first, then the list is handed to LobbyRole and PlayAgain.helpLines,
     * and the admin hint is appended last.
     */
    private List<String> playerLines(CommandSender sender) {
        List<String> lines = lines(sender, PLAYER_LINES);
        LobbyRole.helpLines(plugin, sender, lines);
        PlayAgain.helpLines(plugin, sender, lines);
        if (HgCommand.anyAdmin(sender)) {
            lines.add(plugin.msg().raw("command.help.lines.admin-hint"));
        }
        return lines;
    }

    private List<String> lines(CommandSender sender, String[][] catalog) {
        List<String> lines = new ArrayList<>();
        for (String[] entry : catalog) {
            if (HgCommand.allowed(sender, entry[1])) {
                String line = plugin.msg().raw("command.help.lines." + entry[0]);
                // An empty message drops the line, so blanking a help entry in the messages
                // removes it from both the display and the page count.
                if (!line.isEmpty()) lines.add(line);
            }
        }
        return lines;
    }

    private int pageSize() {
        // Never fewer than 3 lines per page; 8 when unset, so a configured 1 becomes 3.
        return Math.max(3, plugin.getConfig().getInt("commands.help-page-size", 8));
    }

    private void page(CommandSender sender, String who, List<String> lines, String raw, String next) {
        int page = 1;
        int size = pageSize();
        int pages = Math.max(1, (lines.size() + size - 1) / size);
        if (raw != null) {
            Integer requested = HgCommand.parseInt(raw);
            // Rejects unparsable input and numbers outside 1..pages; with 3 pages both "0" and "4"
            // are refused and nothing else is sent.
            if (requested == null || requested < 1 || requested > pages) {
                plugin.msg().send(sender, "command.help.bad-page", "page", raw, "pages", pages);
                return;
            }
            page = requested;
        }
        plugin.msg().sendRaw(sender, "command.help.header-" + who, "page", page, "pages", pages);
        // Shows indexes (page-1)*size up to the list end, e.g. page 2 at size 8 shows indexes 8
        // through 15.
        for (int i = (page - 1) * size; i < Math.min(lines.size(), (page - 1) * size + size); i++) {
            String line = lines.get(i);
            // Re-checks emptiness because lines added by other classes or the admin hint were not
            // filtered.
            if (!line.isEmpty()) Platform.get().sendMessage(sender, Msg.color(line));
        }
        // The footer command is the prefix plus the next number, e.g. "/hg help admin " becomes
        // "/hg help admin 3" on page 2.
        if (page < pages) {
            plugin.msg().sendRaw(sender, "command.help.footer",
                    "page", page, "pages", pages, "command", next + (page + 1));
        }
    }

}
