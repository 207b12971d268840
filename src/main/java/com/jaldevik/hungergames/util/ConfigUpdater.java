/*
 * Updates the plugin's YAML files on disk from the defaults bundled in the jar without losing what
 * the admin wrote. update works through Bukkit's YamlConfiguration: it loads both files, lets
 * migrate move renamed config.yml options, adds every missing default key with its comments, and
 * saves. updateLoot instead edits the loot file as raw lines through the pure upgradeLoot, then
 * re-parses the result and rejects it unless every old value survived. Both paths write a
 * timestamped backup via backupFile before the first write, and they report YAML errors through
 * describe. Every method is static and shares no mutable state.
 */
package com.jaldevik.hungergames.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

// Brings the plugin's files on disk up to date with the bundled defaults:
//  - update: renamed config.yml options are migrated forward (value translated
//    when valid, kept with a warning when not), then missing options are added
//    with their defaults and comments.
//  - updateLoot: a loot file gets the new loot of its loot-version once,
//    tracked by its `loot-version` key (see upgradeLoot).
// Before any applied change the old file is copied to <name>.bak-v<old>-<date>.
// A file that is currently broken (YAML error) is reported and left untouched.
public final class ConfigUpdater {

    /**
     * Backup suffix stamp: four-digit year, month, day, a dash, then hour, minute and second on a
     * 24-hour clock, so backups taken in the same second collide and backupFile must add a
     * counter.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Finds each "line N, column M" position in a parser message; describe keeps only the last
     * match.
     */
    private static final Pattern LINE_COL = Pattern.compile("line (\\d+), column (\\d+)");

    // How an old value may be translated into a valid new one.
    private enum Kind { INT_MIN_0, INT_MIN_1, PERCENT, POSITIVE_DOUBLE, HEALTH }

    /**
     * from and to are dotted YAML paths; kind chooses the range check that translate applies and
     * the text that hint shows when the check fails.
     */
    private record Rename(String from, String to, Kind kind) {
    }

    // Old config.yml options -> their new home.
    private static final List<Rename> CONFIG_RENAMES = List.of(
            new Rename("stats.win-points", "points.win", Kind.INT_MIN_0),
            new Rename("stats.kill-steal-percent", "points.kill-steal-percent", Kind.PERCENT),
            new Rename("stats.kill-steal-min", "points.kill-steal-min", Kind.INT_MIN_0),
            new Rename("powers.lightning_storm.leave-health", "powers.lightning_storm.min-health", Kind.HEALTH),
            new Rename("powers.lightning_storm.slowness-seconds", "powers.lightning_storm.slow-seconds", Kind.INT_MIN_0),
            new Rename("powers.lightning_storm.slowness-level", "powers.lightning_storm.slow-level", Kind.INT_MIN_1),
            new Rename("powers.swap.range", "powers.swap.max-range", Kind.POSITIVE_DOUBLE));
    static final String LOOT_VERSION_KEY = "loot-version";

    private ConfigUpdater() {
    }

    // Adds missing options from the bundled default of `fileName` into the file
    // on disk.
    public static List<String> update(JavaPlugin plugin, String fileName) {
        // The same list is returned on every path, so a caller gets an empty list both when
        // nothing was missing and when the file could not be read or saved.
        List<String> added = new ArrayList<>();
        File file = new File(plugin.getDataFolder(), fileName);
        // A file that does not exist yet is not created here; only an existing file is updated.
        if (!file.isFile()) {
            return added;
        }

        YamlConfiguration defaults;
        try (InputStream in = plugin.getResource(fileName)) {
            if (in == null) {
                return added;
            }
            // The bundled default is read as UTF-8 whatever the platform charset is.
            defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return added;
        }

        YamlConfiguration userConfig = new YamlConfiguration();
        try {
            userConfig.load(file);
        } catch (InvalidConfigurationException e) {
            // Refuse to touch a broken file and report it clearly.
            plugin.getLogger().severe("==================================================================");
            plugin.getLogger().severe(fileName + " has a YAML error and was NOT updated or changed: " + describe(e));
            plugin.getLogger().severe("Fix the file (check the indentation and quotes around that line) and restart or /hg reload.");
            plugin.getLogger().severe("==================================================================");
            return added;
        } catch (IOException e) {
            plugin.getLogger().severe("Could not read " + fileName + ", it was not updated: " + e.getMessage());
            return added;
        }

        // A file without a version marker counts as version 0, which also becomes the number in
        // the backup name.
        int oldVersion = userConfig.getInt("config-version", 0);

        // Sections of the default that the user's file lacks; their comments
        // are copied below once they exist.
        Set<String> newSections = new LinkedHashSet<>();
        // The sections are collected before migrate and the add loop run, because both can create
        // these sections implicitly and they would then no longer count as missing.
        for (String key : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(key) && !userConfig.contains(key, true)) {
                newSections.add(key);
            }
        }

        // Renames apply only to config.yml; any other file just gets its missing keys.
        List<String> migrated = fileName.equals("config.yml") ? migrate(plugin, userConfig, defaults) : List.of();

        // getKeys(true) walks every nested path, so leaves such as "points.win" are set one by one
        // and their parent sections come into being as a side effect.
        for (String key : defaults.getKeys(true)) {
            if (userConfig.contains(key, true)) {
                continue;
            }
            // Skip keys whose parent is a plain value in the user's file;
            // adding them would overwrite that value with a section.
            String parent = key.contains(".") ? key.substring(0, key.lastIndexOf('.')) : null;
            // Example: the user has "swap: 5" at the top while the default has "swap.range"; the
            // parent "swap" exists and is not a section, so "swap.range" is skipped and the 5 is
            // kept.
            if (parent != null && userConfig.contains(parent, true) && !userConfig.isConfigurationSection(parent)) {
                continue;
            }
            if (defaults.isConfigurationSection(key)) {
                // Only empty sections are created here; non-empty ones come
                // with their keys.
                ConfigurationSection defaultSection = defaults.getConfigurationSection(key);
                // A default section with children is skipped here because setting those children
                // creates it; its comments are copied in the newSections loop.
                if (defaultSection == null || !defaultSection.getKeys(false).isEmpty()) {
                    continue;
                }
                userConfig.createSection(key);
            } else {
                userConfig.set(key, defaults.get(key));
            }
            // Comments are copied only for keys this run added, so comments on keys the user
            // already had are left as they are.
            copyComments(defaults, userConfig, key);
            added.add(key);
        }

        // Sections created along with their keys get their comments, too.
        for (String key : newSections) {
            if (userConfig.isConfigurationSection(key)) {
                copyComments(defaults, userConfig, key);
            }
        }

        // A version bump also updates the version marker; the pre-update file
        // is backed up before anything is written.
        int newVersion = defaults.getInt("config-version", 0);
        // A changed version number alone is enough to rewrite the file, even when no option was
        // added or moved.
        boolean bumped = defaults.contains("config-version") && oldVersion != newVersion;
        // When nothing changed no backup is taken and the file is never rewritten.
        if (added.isEmpty() && migrated.isEmpty() && !bumped) {
            return added;
        }
        try {
            // If the copy throws, the save below never runs, so a failed backup leaves the
            // original untouched.
            File backup = backupFile(file, oldVersion);
            Files.copy(file.toPath(), backup.toPath());
            if (defaults.contains("config-version")) {
                // The marker is set to the default's number even when the user's number is higher,
                // so a downgrade also rewrites it.
                userConfig.set("config-version", newVersion);
            }
            userConfig.save(file);
            plugin.getLogger().info(fileName + ": backup of the previous file written to " + backup.getName());
            if (!added.isEmpty()) {
                plugin.getLogger().info(fileName + ": added " + added.size() + " new option(s): " + String.join(", ", added));
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not update " + fileName + ": " + e.getMessage());
        }
        // Moved options are not in this list; migrate logs them on its own.
        return added;
    }

    // Returns a short, human-readable description of a YAML error in the given
    // file, or of a read error, or null when the file parses or does not exist.
    public static String validate(File file) {
        // A missing file reports the same null as a valid one, so a caller cannot tell them apart
        // from this result.
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            new YamlConfiguration().load(file);
            return null;
        } catch (InvalidConfigurationException e) {
            return describe(e);
        } catch (IOException e) {
            return "could not read the file: " + e.getMessage();
        }
    }

    public static boolean hasEntries(ConfigurationSection section) {
        // Null-safe: a missing section and a section with no direct children both give false.
        return section != null && !section.getKeys(false).isEmpty();
    }

    // Top-level keys and tier2 powers that loot-version 2 added. Each is added
    // to an older file once, tracked by the loot-version key - a deleted line
    // is not added back.
    private static final List<String> LOOT_V2_KEYS = List.of("feast-items", "feast-power-chance", "feast");
    /**
     * Power names matched case-insensitively against the "power" field of entries whose type is
     * "power".
     */
    private static final List<String> LOOT_V2_POWERS = List.of("tracker_pulse", "decoy");
    /**
     * The top-level list that newly shipped powers are inserted into.
     */
    private static final String LOOT_POWER_TABLE = "tier2";

    /**
     * text is the complete new file or null when the change could not be verified; added names
     * each piece of loot placed in the file and notes explains powers that were left out.
     */
    record LootUpgrade(String text, int oldVersion, int newVersion, List<String> added, List<String> notes) {
    }

    // Adds the new loot of the bundled loot.yml to the given loot file, after
    // backing it up. A file that cannot be upgraded safely is left unchanged.
    public static void updateLoot(JavaPlugin plugin, File file) {
        if (file == null || !file.isFile()) {
            return;
        }
        String defaultText;
        // The loot template is always the bundled loot.yml, whatever the name of the file being
        // upgraded.
        try (InputStream in = plugin.getResource("loot.yml")) {
            if (in == null) {
                return;
            }
            defaultText = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return;
        }
        // Files outside the data folder itself are named with their folder.
        String name = file.getName();
        File parent = file.getAbsoluteFile().getParentFile();
        // Example: a file at <data folder>/arenas/loot.yml is logged as "arenas/loot.yml", while
        // one directly in the data folder is logged by its file name only.
        if (parent != null && !parent.equals(plugin.getDataFolder().getAbsoluteFile())) {
            name = parent.getName() + "/" + name;
        }
        String currentText;
        try {
            // Kept as raw text rather than parsed, because upgradeLoot edits lines so that the
            // user's comments and layout survive.
            currentText = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not read " + name + ", the new loot was not added: " + e.getMessage());
            return;
        }
        LootUpgrade upgrade;
        try {
            // Only a YAML error in the user's file escapes as an exception; a bad bundled default
            // turns into a null result.
            upgrade = upgradeLoot(currentText, defaultText);
        } catch (InvalidConfigurationException e) {
            plugin.getLogger().severe("==================================================================");
            plugin.getLogger().severe(name + " has a YAML error and was NOT updated or changed: " + describe(e));
            plugin.getLogger().severe("Fix the file (check the indentation and quotes around that line) and restart or /hg reload.");
            plugin.getLogger().severe("==================================================================");
            return;
        }
        // Null means the file is already on the current loot-version or the default could not be
        // parsed; nothing is logged for either case.
        if (upgrade == null) {
            return;
        }
        // The text is null when the check inside upgradeLoot failed; added still lists what would
        // have gone in, so the admin knows what to copy by hand.
        if (upgrade.text() == null) {
            plugin.getLogger().warning(name + ": the new loot (" + String.join(", ", upgrade.added())
                    + ") could not be added automatically to this file; it was NOT changed. Copy it by hand from the default loot.yml inside the jar, then add 'loot-version: "
                    + upgrade.newVersion() + "'.");
            return;
        }
        try {
            // The backup carries the old loot-version, so several upgrades leave separate,
            // recognisable backups.
            File backup = backupFile(file, upgrade.oldVersion());
            Files.copy(file.toPath(), backup.toPath());
            // The whole file is replaced with text that was already re-parsed and checked, so the
            // write never applies a partial edit.
            Files.writeString(file.toPath(), upgrade.text(), StandardCharsets.UTF_8);
            plugin.getLogger().info(name + ": backup of the previous file written to " + backup.getName());
            // An empty list means only the version marker changed, yet the file was still
            // rewritten and backed up.
            if (upgrade.added().isEmpty()) {
                plugin.getLogger().info(name + ": no new loot was missing; marked as loot-version: "
                        + upgrade.newVersion() + ".");
            } else {
                plugin.getLogger().info(name + ": added the new loot (once; if you delete it, it is not added again): "
                        + String.join(", ", upgrade.added()));
            }
            for (String note : upgrade.notes()) {
                plugin.getLogger().info(name + ": " + note);
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not update " + name + ": " + e.getMessage());
        }
    }

    // Brings an older user loot file up to the current revision without
    // touching anything the user wrote: only whole top-level sections and
    // power entries that are missing are added (verbatim, including their
    // comment lines from the default). Returns null when there is nothing to
    // do; the text is null when the file cannot be upgraded safely (the caller
    // reports it and leaves the file untouched). Pure - no I/O.
    static LootUpgrade upgradeLoot(String currentText, String defaultText) throws InvalidConfigurationException {
        YamlConfiguration current = new YamlConfiguration();
        current.loadFromString(currentText);
        YamlConfiguration defaults = new YamlConfiguration();
        try {
            defaults.loadFromString(defaultText);
        } catch (InvalidConfigurationException e) {
            return null; // the shipped default should always parse
        }

        // Both versions default to 1, so a default without the key never triggers an upgrade, and
        // a user file without it counts as revision 1.
        int newVersion = defaults.getInt("loot-version", 1);
        int oldVersion = current.contains("loot-version", true) ? current.getInt("loot-version", 1) : 1;
        if (oldVersion >= newVersion) {
            return null; // already on the current revision
        }

        // The result keeps the file's own line endings: any CRLF in the text makes every joined
        // line CRLF.
        String newline = currentText.contains("\r\n") ? "\r\n" : "\n";
        // The split limit of -1 keeps trailing empty strings, and the loop below then strips all
        // trailing blank lines so that appended blocks follow the last real line.
        List<String> lines = new ArrayList<>(Arrays.asList(currentText.split("\r?\n", -1)));
        while (!lines.isEmpty() && lines.get(lines.size() - 1).isBlank()) {
            lines.remove(lines.size() - 1);
        }
        List<String> defaultLines = Arrays.asList(defaultText.split("\r?\n", -1));
        List<String> added = new ArrayList<>();   // loot that is newly in the file
        List<String> notes = new ArrayList<>();   // loot that was not added automatically
        // Lines appended to the end of the file.
        List<String> appended = new ArrayList<>();
        // Tracked apart from added so that the safety check knows exactly how many entries the
        // tier2 list must have gained.
        List<String> addedTierTwoPowers = new ArrayList<>();

        // Raise the revision marker.
        int versionLine = keyLine(lines, "loot-version");
        // Only a top-level marker line is rewritten; a file that has none gets the marker appended
        // further down.
        if (versionLine >= 0) {
            lines.set(versionLine, "loot-version: " + newVersion);
        }
        if (oldVersion < 2) {
            // 1. The v2 top-level keys the file is missing, from the default.
            for (String key : LOOT_V2_KEYS) {
                // The parsed view is checked rather than the text, so a key the user wrote under
                // any quoting still counts as present.
                if (current.contains(key, true)) {
                    continue; // kept as the user had it
                }
                List<String> block = chunk(defaultLines, key);
                if (block.isEmpty()) {
                    continue; // odd default - leave it out rather than break the file
                }
                // A single blank line separates the user's content from the first appended block;
                // later blocks follow directly after it.
                if (appended.isEmpty()) {
                    appended.add("");
                }
                appended.addAll(block);
                added.add(key);
            }
            // 2. The v2 tier-2 powers the file is missing - one by one, because a
            //    v1 file already has tier2 and must not be rebuilt.
            List<String> missing = new ArrayList<>();
            for (String power : LOOT_V2_POWERS) {
                // hasPower searches every top-level list, so a power the user placed in some other
                // list also counts as present and is not added to tier2.
                if (!hasPower(current, power)) {
                    missing.add(power);
                }
            }
            int keyLine = keyLine(lines, LOOT_POWER_TABLE);
            // Powers are added only into a list that already holds at least one power entry; a
            // tier2 that is missing, empty or not a list gets a note instead.
            if (!missing.isEmpty() && !hasPowerEntry(current.get(LOOT_POWER_TABLE))) {
                notes.add(LOOT_POWER_TABLE + " has no power entries, so the powers " + String.join(", ", missing) + " were not added.");
            } else if (!missing.isEmpty() && (keyLine < 0 || !blockValue(lines.get(keyLine)))) {
                notes.add("the '" + LOOT_POWER_TABLE + ":' list was not found in the usual layout, so the powers "
                        + String.join(", ", missing) + " were not added (copy them by hand from the default loot.yml).");
            } else if (!missing.isEmpty()) {
                // end falls just past the last item, so inserted entries come after the user's
                // items but before any trailing blank or comment lines.
                int end = blockEnd(lines, keyLine);
                // Match the existing entry indentation (default: two spaces).
                String indent = "  ";
                // The loop keeps the last match, so the indentation of the user's final list item
                // wins, e.g. "    - " gives four spaces.
                for (int i = keyLine + 1; i < end; i++) {
                    Matcher m = LIST_ITEM.matcher(lines.get(i));
                    if (m.find()) {
                        indent = m.group(1);
                    }
                }
                int defKey = keyLine(defaultLines, LOOT_POWER_TABLE);
                int defEnd = defKey < 0 ? -1 : blockEnd(defaultLines, defKey);
                List<String> insertion = new ArrayList<>();
                for (String power : missing) {
                    // Matches a one-line flow mapping such as {type: power, power: decoy, ...}:
                    // "power" as a whole word, the name in optional quotes, then a comma or a
                    // closing brace.
                    Pattern entry = Pattern.compile("\\bpower\\s*:\\s*['\"]?" + Pattern.quote(power) + "['\"]?\\s*[,}]");
                    // When the default has no tier2 line, defKey is -1, i starts at 0 and fails i
                    // >= 1, so no power is inserted; the lower bound also keeps i - 1 valid below.
                    for (int i = defKey + 1; i >= 1 && i < defEnd; i++) {
                        if (!entry.matcher(defaultLines.get(i)).find()) {
                            continue;
                        }
                        // Take the comment line right above the entry too.
                        if (isComment(defaultLines.get(i - 1))) {
                            // Each copied line is stripped and given the user's indentation, so it
                            // lines up with the entries already in the list.
                            insertion.add(indent + defaultLines.get(i - 1).strip());
                        }
                        insertion.add(indent + defaultLines.get(i).strip());
                        addedTierTwoPowers.add(power);
                        added.add(LOOT_POWER_TABLE + " power " + power);
                        break;
                    }
                }
                // All insertions happen before appended is added, so the index end still points
                // into the user's original lines.
                lines.addAll(end, insertion);
            }
        }
        // A file without a loot-version key gets it appended.
        if (versionLine < 0) {
            List<String> block = chunk(defaultLines, "loot-version");
            appended.add("");
            // Falls back to a bare marker line when the default's marker cannot be located as a
            // top-level line.
            appended.addAll(block.isEmpty() ? List.of("loot-version: " + newVersion) : block);
        }
        lines.addAll(appended);
        String result = String.join(newline, lines) + newline;

        // Safety net: the result must parse, must still say what the user's
        // file said, and must contain everything that was added. Anything else
        // means this file is too unusual to touch - the caller warns and keeps
        // the file byte-identical.
        YamlConfiguration check = new YamlConfiguration();
        try {
            check.loadFromString(result);
        } catch (InvalidConfigurationException e) {
            return new LootUpgrade(null, oldVersion, newVersion, added, notes);
        }
        // The marker is checked first; a result that does not parse back to the new revision fails
        // at once.
        boolean intact = check.getInt("loot-version", -1) == newVersion;
        for (String key : current.getKeys(true)) {
            if (!intact) {
                break;
            }
            // Every leaf of the user's file must parse to an equal value, so a moved or changed
            // line anywhere rejects the whole result.
            if (key.equals("loot-version") || current.isConfigurationSection(key)) {
                continue; // the marker, and sections (their values are checked key by key)
            }
            if (key.equals(LOOT_POWER_TABLE) && !addedTierTwoPowers.isEmpty()) {
                // The table may only GROW: every existing entry stays first,
                // in place.
                List<?> before = current.getList(key);
                List<?> after = check.getList(key);
                // Example: five entries before and two powers added means the list must hold
                // seven, and its first five must equal the old ones in the same order.
                intact = before != null && after != null && after.size() == before.size() + addedTierTwoPowers.size()
                        && after.subList(0, before.size()).equals(before);
            } else if (!Objects.equals(current.get(key), check.get(key))) {
                intact = false;
            }
        }
        for (String key : LOOT_V2_KEYS) {
            if (added.contains(key) && !check.contains(key, true)) {
                intact = false;
            }
        }
        for (String power : addedTierTwoPowers) {
            if (!hasPower(check, power)) {
                intact = false;
            }
        }
        // The versions and lists are returned either way, so the caller can still report what
        // would have been added.
        return new LootUpgrade(intact ? result : null, oldVersion, newVersion, added, notes);
    }

    // A YAML list item line; group 1 is its indentation.
    private static final Pattern LIST_ITEM = Pattern.compile("^(\\s*)-(\\s|$)");

    // Index of the top-level "<key>:" line (the key optionally quoted, after an
    // optional byte order mark), or -1.
    private static int keyLine(List<String> lines, String key) {
        // The backreference makes the closing quote match the opening one, and the missing leading
        // whitespace restricts matches to top-level keys; "tier2s:" does not match "tier2".
        Pattern line = Pattern.compile("^\\uFEFF?(['\"]?)" + Pattern.quote(key) + "\\1\\s*:(\\s.*)?$");
        for (int i = 0; i < lines.size(); i++) {
            if (line.matcher(lines.get(i)).matches()) {
                return i;
            }
        }
        return -1;
    }

    // True when the key line has no inline value (only a nested block, or a
    // comment, follows the colon).
    private static boolean blockValue(String line) {
        // Takes everything after the first colon, so "tier2:   # note" counts as a block while
        // "tier2: []" does not.
        String value = line.substring(line.indexOf(':') + 1).trim();
        return value.isEmpty() || value.startsWith("#");
    }

    // Exclusive end of a top-level block: just past its last indented or
    // list-item line - trailing blank lines and comments stay outside.
    private static int blockEnd(List<String> lines, int keyLine) {
        // If no content line follows, end stays at keyLine and the block is only the key line
        // itself.
        int end = keyLine;
        for (int i = keyLine + 1; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isBlank() || isComment(line)) {
                continue;
            }
            // A "-" in the first column still belongs to the block, because YAML allows a list
            // under a top-level key to sit unindented.
            if (!Character.isWhitespace(line.charAt(0)) && !line.startsWith("-")) {
                break; // the next top-level key
            }
            end = i;
        }
        return end + 1;
    }

    // The comment block and the key line with its whole value, ready to append.
    private static List<String> chunk(List<String> lines, String key) {
        int keyLine = keyLine(lines, key);
        if (keyLine < 0) {
            return List.of();
        }
        int start = keyLine;
        // Walks up through directly adjacent comment lines only; a blank line ends the comment
        // block that is taken along with the key.
        while (start > 0 && isComment(lines.get(start - 1))) {
            start--;
        }
        // A copy is returned so the caller can add to it without changing the default's line list.
        return new ArrayList<>(lines.subList(start, blockEnd(lines, keyLine)));
    }

    private static boolean isComment(String line) {
        // Leading whitespace is ignored, so indented comments count as comments too.
        return line.stripLeading().startsWith("#");
    }

    private static boolean hasPower(YamlConfiguration config, String power) {
        for (String key : config.getKeys(false)) {
            Object value = config.get(key);
            // Only top-level lists are searched; entries nested deeper are not found.
            if (!(value instanceof List<?> items)) {
                continue;
            }
            for (Object item : items) {
                if (item instanceof Map<?, ?> map
                        && "power".equalsIgnoreCase(String.valueOf(map.get("type")))
                        && power.equalsIgnoreCase(String.valueOf(map.get("power")).trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasPowerEntry(Object tier) {
        // A tier that is missing or is not a list gives false, which stops powers from being added
        // to it.
        if (!(tier instanceof List<?> list)) {
            return false;
        }
        for (Object entry : list) {
            if (entry instanceof Map<?, ?> map && "power".equalsIgnoreCase(String.valueOf(map.get("type")))) {
                return true;
            }
        }
        return false;
    }

    private static List<String> migrate(JavaPlugin plugin, YamlConfiguration userConfig, YamlConfiguration defaults) {
        List<String> moved = new ArrayList<>();
        for (Rename rename : CONFIG_RENAMES) {
            // An old path that holds a section instead of a value is not migrated and produces no
            // warning.
            if (!userConfig.contains(rename.from(), true) || userConfig.isConfigurationSection(rename.from())) {
                continue;
            }
            Object oldValue = userConfig.get(rename.from());
            // The translation is computed up front; null means the old value is not a number or is
            // outside the range its kind allows.
            Object newValue = translate(oldValue, rename.kind());
            if (userConfig.contains(rename.to(), true)) {
                Object currentNew = userConfig.get(rename.to());
                // sameValue compares numbers by their double value, so a user's 10 equals a
                // default of 10.0.
                boolean defaultNew = sameValue(currentNew, defaults.get(rename.to()));
                // The new option is still at its default while the old value
                // has a valid, different translation: the old value is moved.
                if (newValue != null && defaultNew && !sameValue(currentNew, newValue)) {
                    // Setting null removes the path in Bukkit's configuration, so the old key is
                    // gone from the saved file.
                    userConfig.set(rename.from(), null);
                    userConfig.set(rename.to(), newValue);
                    copyComments(defaults, userConfig, rename.to());
                    moved.add(rename.from() + " -> " + rename.to());
                    plugin.getLogger().info("config.yml: old option " + rename.from() + " moved to "
                            + rename.to() + " (" + newValue + ").");
                    continue;
                }
                // The new option is set too; it wins and the old value is not
                // carried over. The old option is kept as-is and the warning
                // tells the admin it no longer does anything.
                plugin.getLogger().warning("config.yml: the old option " + rename.from() + ": " + oldValue
                        + " is no longer used (" + rename.to() + ": " + currentNew + " is set and wins). Check the value and delete the old option.");
                continue;
            }
            if (newValue == null) {
                // Could not be translated: keep the old line in place and let
                // the new option use its default.
                plugin.getLogger().warning("config.yml: the old option " + rename.from() + ": " + oldValue
                        + " could not be moved to " + rename.to() + " (" + hint(rename.kind())
                        + "); the default value of the new option is used instead. Check it.");
                continue;
            }
            // Safe to move: remove the old option and set the new one, with the
            // default's comments.
            userConfig.set(rename.from(), null);
            userConfig.set(rename.to(), newValue);
            copyComments(defaults, userConfig, rename.to());
            moved.add(rename.from() + " -> " + rename.to());
            plugin.getLogger().info("config.yml: old option " + rename.from() + " moved to " + rename.to() + " (" + newValue + ").");
        }
        return moved;
    }

    private static Object translate(Object value, Kind kind) {
        // Text such as "5" is not parsed; only values the YAML loader produced as numbers are
        // translated.
        if (!(value instanceof Number number)) {
            return null;
        }
        double d = number.doubleValue();
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return null;
        }
        return switch (kind) {
            // The upper bound keeps intValue from clamping, and intValue truncates, so 2.9 becomes
            // 2.
            case INT_MIN_0 -> (d >= 0 && d <= Integer.MAX_VALUE) ? number.intValue() : null;
            // Example: 0 or 300 fail the 1 to 255 range and return null; 2.0 becomes the integer
            // 2.
            case INT_MIN_1 -> (d >= 1 && d <= 255) ? number.intValue() : null;
            case PERCENT -> (d >= 0 && d <= 100) ? number.intValue() : null;
            case POSITIVE_DOUBLE -> (d > 0) ? d : null;
            // Example: 0.4 returns null and 0.5 is kept as the double 0.5; there is no upper
            // limit.
            case HEALTH -> (d >= 0.5) ? d : null;
        };
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof Number na && b instanceof Number nb) {
            // Double.compare treats two NaN values as equal and 0.0 and -0.0 as different, unlike
            // ==.
            return Double.compare(na.doubleValue(), nb.doubleValue()) == 0;
        }
        // A null first value never matches, not even another null.
        return a != null && a.equals(b);
    }

    private static String hint(Kind kind) {
        // One message per kind; it must match the ranges checked in translate.
        return switch (kind) {
            case INT_MIN_0 -> "a whole number of 0 or more was expected";
            case INT_MIN_1 -> "a level from 1 to 255 was expected";
            case PERCENT -> "a percent from 0 to 100 was expected";
            case POSITIVE_DOUBLE -> "a number above 0 was expected";
            case HEALTH -> "health of 0.5 or more was expected; to let the storm kill use can-kill: true";
        };
    }

    private static void copyComments(YamlConfiguration defaults, YamlConfiguration userConfig, String path) {
        List<String> comments = defaults.getComments(path);
        // Each kind of comment is copied only when the default has one, so the user's own comment
        // on that path stays otherwise.
        if (!comments.isEmpty()) {
            userConfig.setComments(path, comments);
        }
        List<String> inline = defaults.getInlineComments(path);
        if (!inline.isEmpty()) {
            userConfig.setInlineComments(path, inline);
        }
    }

    private static File backupFile(File file, int version) {
        // Example: config.yml at version 3 becomes "config.yml.bak-v3-" followed by the stamp.
        String name = file.getName() + ".bak-v" + version + "-"
                + LocalDateTime.now().format(STAMP);
        File backup = new File(file.getParentFile(), name);
        // Numbering starts at 2, so a clash in the same second gives "-2", then "-3", until a free
        // name is found.
        int tries = 2;
        while (backup.exists()) {
            backup = new File(file.getParentFile(), name + "-" + tries);
            tries++;
        }
        return backup;
    }

    // Reduces a (potentially multi-line) parser error to one short, readable
    // line: the last position, and the last unindented message line.
    static String describe(Throwable e) {
        // The cause is preferred when it has a message, since the outer exception of a YAML load
        // wraps the parser error.
        Throwable cause = e.getCause() != null && e.getCause().getMessage() != null ? e.getCause() : e;
        String message = cause.getMessage();
        if (message == null || message.isBlank()) {
            return cause.getClass().getSimpleName();
        }
        String pos = null;
        Matcher m = LINE_COL.matcher(message);
        // Only the last position is kept, because the loop overwrites pos on every match.
        while (m.find()) {
            pos = "line " + m.group(1) + ", column " + m.group(2);
        }
        String lastLine = null;
        for (String line : message.split("\\R")) {
            // An indented line is a snippet or caret marker from the source, so only unindented
            // lines are kept, and the last one wins.
            if (!line.isBlank() && !Character.isWhitespace(line.charAt(0))) {
                lastLine = line.trim();
            }
        }
        if (lastLine == null) {
            lastLine = message.trim();
        }
        // Drop a leading exception class name.
        int exceptionPrefixAt = lastLine.indexOf("Exception: ");
        // Cuts everything up to and including the first "Exception: ", e.g. "FooException: bad
        // key" becomes "bad key".
        if (exceptionPrefixAt >= 0) {
            lastLine = lastLine.substring(exceptionPrefixAt + "Exception: ".length());
        }
        String summary = pos != null ? pos + ": " + lastLine : lastLine;
        // Capped at 200 characters plus "..." so that one log line stays readable.
        return summary.length() > 200 ? summary.substring(0, 200) + "..." : summary;
    }
}
