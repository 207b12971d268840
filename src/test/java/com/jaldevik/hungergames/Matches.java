/*
 * Test setup for the match jobs (B, C): a run folder with a config.yml (telemetry and the update
 * check off, plus the test's own YAML) and a loot.yml with one item per chest (tier 1 a stick,
 * tier 2 a diamond, airdrop an emerald), then the console lines that build the arena alpha before
 * the test's lines. Alpha is flat (ground y -3), center 0.5 -1 0.5, spawns 5.5 -2 0.5, -4.5 -2 0.5
 * and 0.5 -2 -5.5, waiting and spectator spot 0.5 -2 10.5, border 200 to 20, 2-3 players, chests at
 * 20 -2 0 (marked tier 2), -20 -2 0 (tier 1) and 0 -2 3 (tier 2 near the center). After DUEL, a and
 * b are in a live game (second 1, room hg_game_1_alpha).
 */
package com.jaldevik.hungergames;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

final class Matches {
    static final String[] ARENA = {
        "op admin", "join admin", "as admin hg map create alpha flat", "as admin hg set center",
        "move admin 5.5 -2 0.5", "as admin hg set spawn", "move admin -4.5 -2 0.5", "as admin hg set spawn",
        "move admin 0.5 -2 -5.5", "as admin hg set spawn", "move admin 0.5 -2 10.5", "as admin hg set waiting",
        "as admin hg set spectator", "as admin hg set border 200 20", "as admin hg set players 2 3",
        "place admin 20 -2 0 CHEST", "place admin -20 -2 0 CHEST", "place admin 0 -2 3 CHEST",
        "move admin 20.5 -2 -2.5 hg_edit_alpha 0 30", "as admin hg set tier2",
        "as admin hg save", "tick 40", "as admin hg arena enable alpha"};

    static final String[] DUEL = {"join a", "join b", "as a hg join alpha", "tick 40", "as b hg join alpha",
        "tick 40", "hg start", "tick 440"};

    static final String QUIET = "events: {enabled: false}\nairdrops: {enabled: false}\n";

    private static final String LOOT = "items-per-chest: {tier1: {min: 1, max: 1}, tier2: {min: 1, max: 1},"
            + " airdrop: {min: 1, max: 1}}\npower-chance: {tier1: 0, tier2: 0, airdrop: 0}\n"
            + "tier1: [{item: STICK, weight: 1}]\ntier2: [{item: DIAMOND, weight: 1}]\n"
            + "airdrop: [{item: EMERALD, weight: 1}]\nloot-version: 2\n";

    private Matches() {
    }

    /** Writes the plugin files into the folder; returns it. */
    static Path folder(Path dir, String config) {
        try {
            Path data = Files.createDirectories(dir.resolve("plugins/HungerGames"));
            Files.writeString(data.resolve("config.yml"),
                    "telemetry: {enabled: false}\nupdate-checker: {enabled: false}\n" + config);
            Files.writeString(data.resolve("loot.yml"), LOOT);
            return dir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The lines joined in order (arrays and single lines). */
    static String[] lines(Object... parts) {
        return Stream.of(parts).flatMap(p -> p instanceof String[] a ? Stream.of(a) : Stream.of((String) p))
                .toArray(String[]::new);
    }

    /** ARENA, then the lines, on a server in the folder with that config; everything printed. */
    static String run(Path dir, boolean paper, String config, Object... lines) {
        return StandIn.run(folder(dir, config), paper, lines(ARENA, lines(lines)));
    }
}
