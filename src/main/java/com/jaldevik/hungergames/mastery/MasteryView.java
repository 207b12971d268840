/*
 * Renders kit mastery for players: decorateKitIcon adds a rank suffix and lore lines to a kit icon
 * from cached progress, profile fills one slot of the statistics menu, and printStats sends a
 * block of chat lines. The data comes from MasteryManager; pairs builds the placeholder set every
 * template receives, and lines chooses and renders up to eight kits ordered by XP. Every entry
 * point returns early when mastery is off. The two asynchronous views wait on MasteryManager.all,
 * and profile moves back to the main thread through sync before touching items.
 */
package com.jaldevik.hungergames.mastery;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.command.ConsoleReply;
import com.jaldevik.hungergames.kit.KitManager;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.season.SeasonView;
import com.jaldevik.hungergames.util.Msg;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Display-side of kit mastery: the kit icon decoration, the profile item, and
 * the mastery block of the stats output.
 *
 * <p>{@link MasteryManager} owns the data; this owns how it looks.</p>
 */
public final class MasteryView {

    /** Slot of the mastery item in the statistics menu. */
    public static final int PROFILE_SLOT = 23;

    /** The most kits a profile or stats block lists. */
    private static final int MAX_LINES = 8;

    private MasteryView() {
    }

    /** The mastery manager, or null when it is switched off. */
    private static MasteryManager manager(HungerGamesPlugin plugin) {
        // A disabled manager is treated like a missing one, so each view needs a single null
        // check.
        MasteryManager mastery = plugin.mastery();
        return mastery == null || !mastery.enabled() ? null : mastery;
    }

    /* ---------------------------------------------------------- private */

    /** The variables every mastery template can draw on. */
    static Object[] pairs(HungerGamesPlugin plugin, MasteryManager mastery,
                          String kit, MasteryManager.Progress progress) {
        // At the top rank nextLevelXp returns -1, which pairs replaces with the mastery.max-short
        // text for the next placeholder.
        int level = mastery.level(progress);
        long next = mastery.nextLevelXp(level);
        // Alternating name/value pairs, the form the message templates take.
        return new Object[]{
                "kit", mastery.kitName(kit),
                "level", level,
                "max", mastery.maxLevel(),
                "stars", stars(plugin, level),
                "title", mastery.title(level),
                "xp", mastery.xp(progress),
                "next", next < 0 ? plugin.msg().raw("mastery.max-short") : next,
                "games", progress.games(),
                "kills", progress.kills(),
                "wins", progress.wins()};
    }

    /* --------------------------------------------------------- stars */

    /**
     * The star meter for a rank, from the {@code mastery.stars} message, or
     * {@code mastery.stars-none} for level zero.
     */
    public static String stars(HungerGamesPlugin plugin, int level) {
        // Level 0 uses the separate none message; both variants get the level as a placeholder.
        return plugin.msg().raw(level > 0 ? "mastery.stars" : "mastery.stars-none",
                "level", level);
    }

    /* ---------------------------------------------------------- places */

    /**
     * Adds the mastery summary to a kit icon: a suffix on the name and the rank
     * in the lore.
     */
    public static ItemStack decorateKitIcon(HungerGamesPlugin plugin, Player viewer,
                                            KitManager.Kit kit, ItemStack icon) {
        MasteryManager mastery = manager(plugin);
        // Any missing input returns the icon unchanged.
        if (mastery == null || icon == null || kit == null || viewer == null)
            return icon;
        // A RuntimeException while rendering is logged at FINE and the icon is returned;
        // setItemMeta only runs at the end, so a failure leaves the icon undecorated.
        try {
            MasteryManager.Progress progress =
                    mastery.progress(viewer.getUniqueId(), kit.id());
            Object[] p = pairs(plugin, mastery, kit.id(), progress);
            int level = mastery.level(progress);

            ItemMeta meta = icon.getItemMeta();
            // Items without meta are returned undecorated.
            if (meta == null) return icon;
            Component name = Platform.get().displayName(meta);
            // An untrained kit uses its own suffix message.
            String suffix = plugin.msg().raw(
                    level > 0 ? "mastery.menu.name-suffix" : "mastery.menu.name-suffix-none", p);
            // A suffix that is empty once color codes are stripped leaves the name untouched.
            if (name != null && !Msg.strip(suffix).isEmpty())
                Platform.get().displayName(meta,
                        name.append(SeasonView.plain(Msg.color(suffix))));
            // Kits at the top rank use the max lore variant, since they have no next threshold.
            String loreKey = mastery.nextLevelXp(level) < 0
                    ? "mastery.menu.kit-lore-max" : "mastery.menu.kit-lore";
            List<Component> rankLore = SeasonView.lore(plugin.msg(), loreKey, p);
            if (!rankLore.isEmpty()) {
                // Insert the rank before the last blank lore line, or at the
                // end when there is none.
                List<Component> current = Platform.get().lore(meta);
                List<Component> all = current == null ? new ArrayList<>() : new ArrayList<>(current);
                int insertAt = all.size();
                // The scan runs from the end, so the last blank line is the insertion point.
                // Example: lore [description, blank, click hint] gets the rank lines before the
                // blank, and the hint stays last.
                for (int i = all.size() - 1; i >= 0; i--) {
                    if (Msg.strip(PlainTextComponentSerializer.plainText()
                            .serialize(all.get(i))).isBlank()) { insertAt = i; break; }
                }
                all.addAll(insertAt, rankLore);
                Platform.get().lore(meta, all);
            }
            icon.setItemMeta(meta);
        } catch (RuntimeException ex) {
            plugin.getLogger().log(Level.FINE,
                    "Kit mastery: could not decorate a kit icon", ex);
        }
        return icon;
    }

    /* --------------------------------------------------------- profile */

    /**
     * The mastery item of the statistics menu. Delivers a loading item first,
     * then the filled item once the progress has been read.
     */
    public static void profile(HungerGamesPlugin plugin, UUID uuid,
                               BiConsumer<Integer, ItemStack> deliver) {
        MasteryManager mastery = manager(plugin);
        // Nothing is shown while the stats database is closed.
        if (mastery == null || !plugin.stats().isOpen()) return;
        // The loading item fills the slot at once; the finished item later replaces it in the same
        // slot.
        deliver.accept(PROFILE_SLOT, SeasonView.item(plugin,
                Material.EXPERIENCE_BOTTLE, "mastery.menu.profile-loading"));

        // Completion may happen off the main thread, so rendering and delivery go through sync; a
        // failed read leaves the loading item in place.
        mastery.all(uuid).whenComplete((progress, error) -> sync(plugin, () -> {
            if (error != null || progress == null) return;
            List<String> lines = lines(plugin, mastery, progress,
                    "mastery.menu.profile-line");
            ItemStack icon = SeasonView.item(plugin, Material.EXPERIENCE_BOTTLE,
                    lines.isEmpty() ? "mastery.menu.profile-empty"
                            : "mastery.menu.profile", "count", lines.size());
            if (!lines.isEmpty()) {
                ItemMeta meta = icon.getItemMeta();
                List<Component> current = Platform.get().lore(meta);
                List<Component> all = current == null ? new ArrayList<>() : new ArrayList<>(current);
                for (String line : lines)
                    all.add(SeasonView.plain(Msg.color(line)));
                Platform.get().lore(meta, all);
                icon.setItemMeta(meta);
            }
            deliver.accept(PROFILE_SLOT, icon);
        }));
    }

    /**
     * One rendered line per kit with any progress, highest XP first. Kits with
     * neither XP nor games are skipped.
     */
    private static List<String> lines(HungerGamesPlugin plugin, MasteryManager mastery,
                                      Map<String, MasteryManager.Progress> progress, String key) {
        List<Map.Entry<String, MasteryManager.Progress>> kits = new ArrayList<>();
        for (Map.Entry<String, MasteryManager.Progress> entry : progress.entrySet())
            if (mastery.xp(entry.getValue()) > 0 || entry.getValue().games() > 0)
                kits.add(entry);
        // Highest XP first, with ties broken by kit id, so the order is the same on every call.
        kits.sort(Comparator.<Map.Entry<String, MasteryManager.Progress>>
                        comparingLong(entry -> mastery.xp(entry.getValue())).reversed()
                .thenComparing(Map.Entry::getKey));

        List<String> lines = new ArrayList<>();
        // Only the first eight sorted kits are rendered.
        for (int i = 0; i < Math.min(MAX_LINES, kits.size()); i++) {
            Map.Entry<String, MasteryManager.Progress> entry = kits.get(i);
            lines.add(plugin.msg().raw(key,
                    pairs(plugin, mastery, entry.getKey(), entry.getValue())));
        }
        return lines;
    }

    /* ------------------------------------------------------------- stats */

    /**
     * The mastery block of the stats output: a header and one line per kit,
     * sent once the progress has been read.
     */
    public static void printStats(HungerGamesPlugin plugin,
                                  CommandSender sender, UUID uuid) {
        MasteryManager mastery = manager(plugin);
        if (mastery == null || !plugin.stats().isOpen()) return;
        // The callback gets the sender, the progress map and any error from mastery.all; a failed
        // read sends nothing.
        ConsoleReply.reply(plugin, mastery.all(uuid), sender, (s, progress, error) -> {
            if (error != null || progress == null) return;
            List<String> lines = lines(plugin, mastery, progress, "mastery.stats.line");
            // With no qualifying kit the header is skipped too, so an empty block is never
            // printed.
            if (lines.isEmpty()) return;
            plugin.msg().sendRaw(s, "mastery.stats.header");
            for (String line : lines)
                if (!Msg.strip(line).isEmpty()) Platform.get().sendMessage(s, Msg.color(line));
        });
    }

    private static void sync(HungerGamesPlugin plugin, Runnable task) {
        if (!plugin.isEnabled()) return;
        // Runs inline when already on the main thread, otherwise schedules the task; a scheduling
        // exception is dropped.
        if (Bukkit.isPrimaryThread()) task.run();
        else {
            try {
                Bukkit.getScheduler().runTask(plugin, task);
            } catch (RuntimeException ignored) {
            }
        }
    }
}
