/*
 * Handles the arena subcommand that reads or changes which loot profile an arena's chests use, and
 * supplies its tab completions. arenaSet expects "loot" at args[2], an optional profile at args[3]
 * and an optional arena name at args[4]. It resolves the arena, then either reports the current
 * profile, resets it to the global table, or checks, creates if needed and stores a named profile
 * before saving the arena. complete offers suggestions for the same argument positions, and list
 * formats the available profile names for the messages.
 */
package com.jaldevik.hungergames.loot;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.arena.Arena;
import com.jaldevik.hungergames.world.MapWorlds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Chooses which loot profile an arena's chests use.
 */
public final class LootProfileCommand {

    private LootProfileCommand() {
    }

    public static void arenaSet(HungerGamesPlugin plugin, CommandSender sender, String[] args) {
        LootProfiles profiles = plugin.lootProfiles();
        // Without a LootProfiles instance the command only shows usage, because no profile can be
        // read or created.
        if (profiles == null || args.length < 3 || !args[2].equalsIgnoreCase("loot")) {
            plugin.msg().send(sender, "loot-profile.usage", "profiles", list(plugin));
            return;
        }

        // A player standing in an editor map world may leave out both profile and arena, since the
        // arena can then be taken from that world.
        boolean editorWorld = sender instanceof Player player
                && MapWorlds.editorMap(player.getWorld()) != null;
        if (args.length < 4 && !editorWorld) {
            plugin.msg().send(sender, "loot-profile.usage", "profiles", list(plugin));
            return;
        }

        // A null arena means arena() has already told the sender why, so nothing more is sent.
        Arena arena = arena(plugin, sender, args.length > 4 ? args[4] : null);
        if (arena == null) {
            return;
        }

        // With no profile argument the current setting is shown; an empty stored profile is
        // displayed as the global table.
        if (args.length < 4) {
            String current = arena.lootProfile();
            plugin.msg().send(sender, "loot-profile.current", "arena", arena.name(),
                    "profile", current.isEmpty() ? plugin.msg().raw("loot-profile.global") : current,
                    "profiles", list(plugin));
            return;
        }

        String requested = args[3].toLowerCase(Locale.ROOT);
        // For example "Global" lowercases to "global", a default word, so the arena's profile is
        // cleared to "" rather than a file being created.
        if (LootProfiles.DEFAULT_WORDS.contains(requested)) {
            arena.lootProfile("");
            plugin.arenas().save(arena);
            plugin.msg().send(sender, "loot-profile.reset", "arena", arena.name());
            return;
        }

        // clean rejects anything outside lowercase letters, digits, "_" and "-" up to 32
        // characters; the error echoes the text as typed.
        String profile = LootProfiles.clean(requested);
        if (profile == null) {
            plugin.msg().send(sender, "loot-profile.invalid-name", "profile", args[3]);
            return;
        }

        String location = "loot-profiles/" + profile + ".yml";
        // An unknown profile is first created from loot.yml; if creation fails the method returns
        // before assigning, so the arena is never saved pointing at a file that could not be
        // written.
        if (!profiles.exists(profile)) {
            try {
                profiles.create(profile);
            } catch (IOException | RuntimeException ex) {
                plugin.getLogger().warning("Could not create the loot profile " + location + ": " + ex);
                plugin.msg().send(sender, "loot-profile.create-failed", "profile", profile,
                        "error", ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
                return;
            }
            plugin.msg().send(sender, "loot-profile.created", "profile", profile, "file", location);
        }

        arena.lootProfile(profile);
        plugin.arenas().save(arena);
        plugin.msg().send(sender, "loot-profile.set", "arena", arena.name(),
                "profile", profile, "file", location);
        // The assignment is saved even when the feature is off, but forArena then ignores it, so
        // the sender is warned.
        if (!profiles.enabled()) {
            plugin.msg().send(sender, "loot-profile.disabled");
        }
    }

    /**
     * A given name is sanitized the same way as map names before lookup; without one, the player's
     * editor map is used and getOrCreate may add an arena entry for it.
     */
    private static Arena arena(HungerGamesPlugin plugin, CommandSender sender, String name) {
        if (name != null) {
            Arena arena = plugin.arenas().get(MapWorlds.sanitize(name));
            if (arena == null) {
                plugin.msg().send(sender, "map-missing", "map", name);
            }
            return arena;
        }
        String map = sender instanceof Player player ? MapWorlds.editorMap(player.getWorld()) : null;
        if (map == null) {
            plugin.msg().send(sender, "loot-profile.missing-arena");
            return null;
        }
        return plugin.arenas().getOrCreate(map);
    }

    private static String list(HungerGamesPlugin plugin) {
        // A missing LootProfiles instance is treated like an empty folder, which shows the "none"
        // message.
        List<String> names = plugin.lootProfiles() == null ? List.of() : plugin.lootProfiles().names();
        return names.isEmpty() ? plugin.msg().raw("loot-profile.none")
                : String.join(plugin.msg().raw("command.list-separator"), names);
    }

    /**
     * args.length counts the word being typed: 3 suggests "loot", 4 suggests "default" plus the
     * profile names, 5 suggests arena names; the suggestions are not filtered by what has been
     * typed.
     */
    public static List<String> complete(HungerGamesPlugin plugin, String[] args) {
        List<String> result = new ArrayList<>();
        if (args.length == 3) {
            result.add("loot");
        } else if (args.length == 4 && args[2].equalsIgnoreCase("loot")) {
            result.add(LootProfiles.DEFAULT_WORDS.get(0));
            if (plugin.lootProfiles() != null) {
                result.addAll(plugin.lootProfiles().names());
            }
        } else if (args.length == 5 && args[2].equalsIgnoreCase("loot")) {
            for (Arena arena : plugin.arenas().all()) {
                result.add(arena.name());
            }
        }
        return result;
    }
}
