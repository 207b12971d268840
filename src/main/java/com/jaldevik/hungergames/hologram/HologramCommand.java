/*
 * Parses the hologram subcommand, whose action word sits in args[1], and routes it to create,
 * remove or list, checking input and reporting every result through plugin message keys. Each
 * branch validates arguments, sender kind and the manager's file state before it calls
 * HologramManager, and a null or false from the manager becomes a save-failed message. Type names
 * given by the user go through type(), which folds aliases and letter case onto the entries of
 * HologramManager.TYPES, and typeName() turns them back into localized labels. complete() supplies
 * tab suggestions for the same argument positions.
 */
package com.jaldevik.hungergames.hologram;

import com.jaldevik.hungergames.HungerGamesPlugin;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Handles the hologram create, remove and list subcommands. */
public final class HologramCommand {
    /** Range within which remove (without an id) looks for the nearest hologram. */
    private static final double REMOVE_RANGE = 10;

    private HologramCommand() {
    }

    public static void run(HungerGamesPlugin plugin, CommandSender sender, String[] args) {
        final HologramManager manager = plugin.holograms();
        // Without a manager the command does nothing at all and sends no message.
        if (manager == null) return;
        // Missing or unmatched action words, including an empty args[1], fall through to the usage
        // message listing the valid types.
        switch (args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "") {
            case "create", "crear" -> create(plugin, manager, sender, args);
            case "remove", "delete", "borrar", "quitar" -> remove(plugin, manager, sender, args);
            case "list", "lista" -> list(plugin, manager, sender);
            default -> plugin.msg().send(sender, "hologram.usage", "types", types());
        }
    }

    private static void create(HungerGamesPlugin plugin, HologramManager manager, CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.msg().send(sender, "players-only");
            return;
        }
        if (args.length < 3) {
            plugin.msg().send(sender, "hologram.usage", "types", types());
            return;
        }
        final String type = type(args[2]);
        if (type == null) {
            plugin.msg().send(sender, "hologram.bad-type", "type", args[2], "types", types());
            return;
        }
        // Size defaults to 10 and an explicit value must lie in 1 to 20; "25" or "abc" sends
        // bad-size and creates nothing.
        int size = HologramManager.DEFAULT_SIZE;
        if (args.length > 3) {
            Integer n = parse(args[3]);
            if (n == null || n < 1 || n > HologramManager.MAX_SIZE) {
                plugin.msg().send(sender, "hologram.bad-size", "max", HologramManager.MAX_SIZE);
                return;
            }
            size = n;
        }
        // The lobby-world check and the file check both run before create, so a refused request
        // never touches the hologram store.
        if (!plugin.games().canUseAsLobby(player.getLocation())) {
            plugin.msg().send(sender, "hologram.bad-world");
            return;
        }
        if (!manager.fileOk()) {
            plugin.msg().send(sender, "hologram.file-error");
            return;
        }
        final HologramManager.Hologram created = manager.create(player.getLocation(), type, size);
        if (created == null) {
            plugin.msg().send(sender, "hologram.save-failed");
            return;
        }
        plugin.msg().send(sender, "hologram.created",
                "id", created.id(), "type", typeName(plugin, type), "size", size);
        // Creation still succeeds while holograms are disabled; the extra message only warns that
        // it will not show yet.
        if (!manager.enabled()) plugin.msg().send(sender, "hologram.disabled");
    }

    private static void remove(HungerGamesPlugin plugin, HologramManager manager, CommandSender sender, String[] args) {
        if (!manager.fileOk()) {
            plugin.msg().send(sender, "hologram.file-error");
            return;
        }
        final String given = args.length > 2 ? args[2] : null;
        // The argument is first tried as an id; only when no hologram matches is it reinterpreted
        // as a type filter.
        HologramManager.Hologram target = manager.get(given);
        if (target == null) {
            // Either an unknown id, or a type filter for the nearest search.
            final String type = given == null ? null : type(given);
            // Text that is neither an id nor a known type is reported as an unknown id, so a typo
            // in a type reads as a missing id.
            if (given != null && type == null) {
                plugin.msg().send(sender, "hologram.unknown", "id", given);
                return;
            }
            // The nearest search needs a location, so the console must name an exact id.
            if (!(sender instanceof Player player)) {
                plugin.msg().send(sender, "hologram.usage", "types", types());
                return;
            }
            // With no argument the type is null, meaning the nearest hologram of any type within
            // 10 blocks.
            target = manager.nearest(player.getLocation(), type, REMOVE_RANGE);
            if (target == null) {
                plugin.msg().send(sender, "hologram.none-near", "range", (int) REMOVE_RANGE);
                return;
            }
        }
        if (!manager.remove(target)) {
            plugin.msg().send(sender, "hologram.save-failed");
            return;
        }
        plugin.msg().send(sender, "hologram.removed", "id", target.id(), "type", typeName(plugin, target.type()));
    }

    private static void list(HungerGamesPlugin plugin, HologramManager manager, CommandSender sender) {
        final Collection<HologramManager.Hologram> all = manager.all();
        if (all.isEmpty()) {
            plugin.msg().send(sender, "hologram.list-empty");
            return;
        }
        plugin.msg().send(sender, "hologram.list-header", "count", all.size());
        for (HologramManager.Hologram h : all) {
            // Math.floor before the cast gives block coordinates for negative positions: x = -0.5
            // shows -1, where a bare cast would show 0.
            plugin.msg().sendRaw(sender, "hologram.list-line",
                    "id", h.id(), "type", typeName(plugin, h.type()), "size", h.size(),
                    "world", h.world(),
                    "x", (int) Math.floor(h.x()),
                    "y", (int) Math.floor(h.y()),
                    "z", (int) Math.floor(h.z()));
        }
        if (!manager.enabled()) plugin.msg().send(sender, "hologram.disabled");
    }

    public static void complete(HungerGamesPlugin plugin, List<String> out, String[] args) {
        if (args.length == 2) {
            out.addAll(List.of("create", "remove", "list"));
        } else if (args.length == 3 && args[1].equalsIgnoreCase("create")) {
            // Suggestions match only the English action words, although run() also accepts the
            // other aliases.
            out.addAll(HologramManager.TYPES);
        } else if (args.length == 3 && args[1].equalsIgnoreCase("remove")) {
            final HologramManager manager = plugin.holograms();
            if (manager != null) {
                for (HologramManager.Hologram h : manager.all()) out.add(h.id());
            }
            // Ids and types are offered together because remove takes either in the same position.
            out.addAll(HologramManager.TYPES); // or drop the nearest of a kind
        } else if (args.length == 4 && args[1].equalsIgnoreCase("create")) {
            out.addAll(List.of("5", "10", "15"));
        }
    }

    /** Map any alias the admin writes to its canonical type, or {@code null}. Unknown types are rejected. */
    private static String type(String raw) {
        // Lowercasing and turning dashes into underscores let "Season-Points" become
        // "season_points"; the listed aliases also map there, and the result is kept only if TYPES
        // contains it.
        String key = raw.toLowerCase(Locale.ROOT).replace('-', '_');
        if (key.equals("season") || key.equals("seasonpoints") || key.equals("temporada")) key = "season_points";
        return HologramManager.TYPES.contains(key) ? key : null;
    }

    /** The localized name for a type key; falls back to the key itself if the message is missing. */
    private static String typeName(HungerGamesPlugin plugin, String key) {
        // Underscores become dashes in the message path: "season_points" reads
        // "hologram.type.season-points".
        final String path = "hologram.type." + key.replace('_', '-');
        return plugin.msg().has(path) ? plugin.msg().raw(path) : key;
    }

    private static String types() {
        // Types are joined with "|" for the usage text, for example "a|b".
        return String.join("|", HologramManager.TYPES);
    }

    private static Integer parse(String raw) {
        try {
            // Trimming accepts " 5 "; a value beyond int range throws NumberFormatException and so
            // also yields null.
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
