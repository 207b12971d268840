/*
 * Builds chest menus that show one player's statistics and leaderboards by points, wins or kills,
 * either overall or seasonal. Each menu object is its own InventoryHolder. The constructor fills
 * every slot with a filler pane. The static openers then place items and record a click action per
 * slot in the actions map, and click reads that map. Data that may not be ready yet arrives
 * through futures, and their results pass through sync so that the already opened window is
 * updated in place on the main thread. A static map shared by all menus throttles clicks per
 * player.
 */
package com.jaldevik.hungergames.ui;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.cosmetic.CosmeticMenu;
import com.jaldevik.hungergames.kit.KitManager;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.season.SeasonView;
import com.jaldevik.hungergames.stats.PlayerStats;
import com.jaldevik.hungergames.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Игровая статистика через инвентари:
 * <ul>
 *   <li>{@link #openStats} — статистика игрока (3 ряда): голова с местом в топе по очкам,
 *       ряд показателей, выбранный кит, кнопки топов и закрытия;</li>
 *   <li>{@link #openTop} — топ по выбранной колонке (4 ряда), общий или сезонный.</li>
 * </ul>
 * Тексты берутся из локализации ({@code menu.stats.*} / {@code menu.top.*}).
 */
public final class StatsMenu implements InventoryHolder {

    /** Колонки топа. */
    public static final List<String> TOP_COLUMNS = List.of("points", "wins", "kills");

    /** Минимальный интервал между кликами одного игрока, мс. */
    private static final long CLICK_COOLDOWN_MS = 300L;
    /**
     * Last accepted click time per player UUID, shared by every menu; click writes it and prunes
     * it.
     */
    private static final Map<UUID, Long> LAST_CLICK = new HashMap<>();

    /** Сколько игроков из топа по очкам просматриваем, чтобы найти место игрока. */
    private static final int RANK_SCAN = 100;
    /** Сколько строк показывает топ. */
    private static final int TOP_SIZE = 10;

    // === Раскладка окна топа ===
    /** Голова-хедер. */
    private static final int TOP_SLOT_HEADER = 4;
    /** Первая вкладка колонок. */
    private static final int TOP_SLOT_FIRST_TAB = 30;
    /** Назад к своей статистике. */
    private static final int TOP_SLOT_BACK = 27;
    /** Закрыть. */
    private static final int TOP_SLOT_CLOSE = 35;

    // === Раскладка окна статистики ===
    /** Голова игрока. */
    private static final int SLOT_HEAD = 4;
    /** Слоты показателей во 2-м ряду. */
    private static final int[] SLOT_STATS = {10, 11, 12, 13, 14, 15, 16};
    /**
     * Slot for the selected kit, or for the no-kit placeholder.
     */
    private static final int SLOT_KIT = 22;
    /** Кнопки топов. */
    private static final int SLOT_TOP_POINTS = 18;
    /**
     * Slots 18–20 follow TOP_COLUMNS order; showProfile places these buttons at SLOT_TOP_POINTS + i
     * rather than reading these two constants.
     */
    private static final int SLOT_TOP_WINS = 19;
    private static final int SLOT_TOP_KILLS = 20;

    /**
     * Close button in the last slot of the third row.
     */
    private static final int SLOT_CLOSE = 26;

    /** Слоты строк топа. */
    private static final int[] TOP_SLOTS = {
            11, 12, 13, 14, 15,   // 1-я строка: 1–5
            20, 21, 22, 23, 24    // 2-я строка: 6–10
    };

    private final HungerGamesPlugin plugin;
    /**
     * Created with this object as holder, so the menu can be reached again from the inventory's
     * holder.
     */
    private final Inventory inventory;
    /** Действия по слоту; нет записи — декорация/информация. */
    private final Map<Integer, Consumer<Player>> actions = new HashMap<>();

    /**
     * Size is rows * 9, so 3 rows give 27 slots and 4 rows give 36.
     */
    private StatsMenu(HungerGamesPlugin plugin, int rows, Component title) {
        this.plugin = plugin;
        this.inventory = Platform.get().createInventory(this, rows * 9, title);
        // Сразу заполняем всё стеклом — пустых ячеек не остаётся.
        ItemStack filler = filler();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, filler);
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Статистика игрока target: из кэша сразу, иначе после асинхронной загрузки.
     */
    public static void openStats(HungerGamesPlugin plugin, Player viewer, UUID target) {
        // A cache hit opens the profile at once on the calling thread; only a miss goes through
        // peek and the asynchronous path.
        PlayerStats cached = plugin.stats().cached(target);
        if (cached != null) {
            showProfile(plugin, viewer, cached.copy());
            return;
        }
        // The lookup may complete off the main thread, so sync moves handling back to it. An
        // offline viewer gets nothing, and a failed or empty result sends stats-none instead of
        // opening a menu.
        plugin.stats().peek(target).whenComplete((fetched, error) -> sync(plugin, () -> {
            if (!viewer.isOnline()) return;
            if (error != null || fetched == null) {
                plugin.msg().send(viewer, "stats-none");
                return;
            }
            showProfile(plugin, viewer, fetched.copy());
        }));
    }

    /** Общий топ по колонке. */
    public static void openTop(HungerGamesPlugin plugin, Player viewer, String column) {
        openTop(plugin, viewer, column, false);
    }

    /**
     * <b>Топ</b> по колонке; seasonal — сезонный топ, если сезоны доступны.
     */
    public static void openTop(HungerGamesPlugin plugin, Player viewer, String column, boolean seasonal) {
        // season is true only when requested and available, so a seasonal request falls back to
        // the overall top; seasonName is still read because both title variants receive it as a
        // placeholder.
        boolean season = seasonal && SeasonView.available(plugin);
        String seasonName = SeasonView.seasonName(plugin);
        // Case is ignored, and null or unknown columns become points: "KILLS" gives "kills",
        // "deaths" gives "points". key is an unchanging copy so the lambdas below can capture it.
        String normalized = column == null ? "points" : column.toLowerCase(Locale.ROOT);
        if (!TOP_COLUMNS.contains(normalized)) normalized = "points";
        String key = normalized;
        Msg msg = plugin.msg();
        String columnName = msg.raw("menu.top.column." + key);

        // Layout of the 36 slots: header 4, entry rows 11–15 and 20–24, back 27, tabs 30–32,
        // season toggle 34, close 35.
        StatsMenu menu = new StatsMenu(plugin, 4,
                msg.component(season ? "season.menu.top.title" : "menu.top.title",
                        "column", columnName, "season", seasonName));

        // Голова-хедер — сразу, до данных.
        menu.inventory.setItem(TOP_SLOT_HEADER,
                menu.item(topIcon(key), season ? "season.menu.top.header" : "menu.top.header",
                        "column", columnName, "season", seasonName));

        // Пока топ грузится — заглушки загрузки.
        ItemStack loading = menu.item(Material.LIGHT_GRAY_STAINED_GLASS_PANE, "menu.top.loading");
        // Loading panes get no action, so entry slots stay unclickable until fillTop installs
        // buttons.
        for (int slot : TOP_SLOTS) menu.inventory.setItem(slot, loading);

        // Назад + вкладки колонок (текущая выделена).
        menu.button(TOP_SLOT_BACK, menu.item(Material.ARROW, "menu.top.button.back"),
                v -> openStats(plugin, v, v.getUniqueId()));
        // Tabs land on 30, 31 and 32 in TOP_COLUMNS order. Each one reopens a fresh menu for its
        // column and keeps the current season flag.
        for (int i = 0; i < TOP_COLUMNS.size(); i++) {
            String col = TOP_COLUMNS.get(i);
            ItemStack tab = menu.item(topIcon(col), "menu.stats.button.top-" + col);
            if (col.equals(key)) tab = menu.selectedTab(tab);
            menu.button(TOP_SLOT_FIRST_TAB + i, tab, v -> openTop(plugin, v, col, season));
        }
        menu.button(TOP_SLOT_CLOSE, menu.item(Material.BARRIER, "menu.stats.button.close"),
                HumanEntity::closeInventory);
        // Переключатель общий/сезонный топ.
        if (SeasonView.available(plugin)) {
            // Shown whenever seasons are available; it reopens the same column with the opposite
            // flag.
            menu.button(34, SeasonView.toggle(plugin, season), v -> openTop(plugin, v, key, !season));
        }

        // The window opens before the top is queried. The callback later fills this same menu
        // object, and a failed query reaches fillTop as null, which shows the empty marker.
        viewer.openInventory(menu.inventory);

        (season ? plugin.seasons().top(key, TOP_SIZE) : plugin.stats().top(key, TOP_SIZE))
                .whenComplete((entries, error) -> sync(plugin,
                () -> menu.fillTop(key, columnName, error == null ? entries : null, viewer.getUniqueId())));
    }

    // =============================== окно статистики ===============================

    private static void showProfile(HungerGamesPlugin plugin, Player viewer, PlayerStats stats) {
        // Fills a 27-slot profile window from a stats snapshot. The head goes in first with a
        // loading rank line and is replaced once the rank scan below completes.
        Msg msg = plugin.msg();
        String name = nameOf(stats);
        StatsMenu menu = new StatsMenu(plugin, 3, msg.component("menu.stats.title", "player", name));

        // Голова: место пока загружается.
        menu.inventory.setItem(SLOT_HEAD, menu.head(stats, name, null, true));

        int games = stats.getGames();
        int wins = stats.getWins();
        int kills = stats.getKills();
        int deaths = stats.getDeaths();
        // losses is clamped at zero if wins exceed games. winRate is rounded to a whole percent: 7
        // wins in 9 games is 77.8, shown as 78. Zero games gives 0 rather than dividing by zero.
        int losses = Math.max(0, games - wins);
        long winRate = games == 0 ? 0 : Math.round(100.0 * wins / games);

        // Flat name/value placeholder list passed to every stat item, so any text can use any
        // value; win-rate, kills-per-game and losses have no slot of their own. For example, 13
        // kills in 4 games gives kills-per-game "3.25".
        Object[] common;
        common = new Object[]{
                "player", name,
                "points", stats.getPoints(),
                "wins", wins,
                "kills", kills,
                "deaths", deaths,
                "games", games,
                "kd", format(stats.getKdr()),
                "streak", stats.getCurrentStreak(),
                "best", stats.getBestStreak(),
                "win-rate", winRate,
                "kills-per-game", format(games == 0 ? 0 : 1.0 * kills / games),
                "losses", losses
        };

        // icons, keys and SLOT_STATS are parallel arrays of seven. The loop walks keys and indexes
        // the other two, so adding a stat means extending all three.
        Material[] icons = {
                Material.GOLD_INGOT,       // points
                Material.EMERALD_BLOCK,    // wins
                Material.IRON_SWORD,    // kills
                Material.SKELETON_SKULL,   // deaths
                Material.MAP,              // games
                Material.TARGET,        // kd
                Material.BLAZE_POWDER      // streak
        };
        String[] keys = {"points", "wins", "kills", "deaths", "games", "kd", "streak"};
        for (int i = 0; i < keys.length; i++) {
            menu.inventory.setItem(SLOT_STATS[i],
                    menu.item(icons[i], "menu.stats." + keys[i], common));
        }

        // Кит: выбранный кит с уровнем или заглушка «нет кита».
        KitManager.Kit selected = plugin.kits().selected(stats.getUuid());
        // When a kit is selected, its icon, name and the target's level for it are shown;
        // otherwise a chest stands in.
        if (selected != null) {
            menu.inventory.setItem(SLOT_KIT, menu.item(selected.icon(), "menu.stats.kit",
                    "kit", selected.name(),
                    "level", plugin.kits().level(stats.getUuid(), selected),
                    "player", name));
        } else {
            menu.inventory.setItem(SLOT_KIT, menu.item(Material.CHEST, "menu.stats.kit-none",
                    "player", name));
        }

        // Сезонные предметы профиля.
        SeasonView.profile(plugin, stats.getUuid(), menu.inventory::setItem);

        // Кнопки топов по колонкам.
        for (int i = 0; i < TOP_COLUMNS.size(); i++) {
            String col = TOP_COLUMNS.get(i);
            // Buttons at 18, 19 and 20 for points, wins and kills. They always open the overall
            // top, because the three-argument openTop passes false.
            menu.button(SLOT_TOP_POINTS + i, menu.item(topIcon(col), "menu.stats.button.top-" + col),
                    v -> openTop(plugin, v, col));
        }

        menu.button(SLOT_CLOSE, menu.item(Material.BARRIER, "menu.stats.button.close"), HumanEntity::closeInventory);

        // Кнопка косметики.
        if (CosmeticMenu.showStatsButton(plugin, viewer, stats.getUuid())) {
            // Slot 24 is used only when showStatsButton allows it for this viewer and target.
            menu.button(24, menu.item(Material.NETHER_STAR, "cosmetic.menu.stats-button"),
                    v -> CosmeticMenu.open(plugin, v));
        }

        // Opened before the rank scan, so the head shows the loading line first.
        viewer.openInventory(menu.inventory);

        // Место в общем топе по очкам среди первых RANK_SCAN; не найдено — без места.
        UUID targetUuid = stats.getUuid();
        // Searches the first RANK_SCAN rows of the points top for the target's UUID, and index i
        // means rank i + 1, so index 4 shows as 5th. If the target is not found or the query
        // fails, rank stays null and the head is rebuilt without a rank line.
        plugin.stats().top("points", RANK_SCAN).whenComplete((rows, err) -> sync(plugin, () -> {
            Integer rank = null;
            if (err == null && rows != null) {
                for (int i = 0; i < rows.size(); i++) {
                    if (targetUuid.equals(rows.get(i).getUuid())) { rank = i + 1; break; }
                }
            }
            menu.inventory.setItem(SLOT_HEAD, menu.head(stats, name, rank, false));
        }));
    }

    // =============================== окно топа ===============================

    /**
     * Заполняет строки топа; лишние слоты — заглушки, при пустом топе первая — «пусто».
     *
     * @param entries строки топа по порядку; null = загрузка не удалась
     * @param viewerId игрок, чья строка выделяется как своя
     */
    private void fillTop(String column, String columnName, List<PlayerStats> entries, UUID viewerId) {
        // shown caps entries at the ten slots, and null counts as zero. With 3 entries, slots
        // 11–13 get heads and 14–24 get free panes with ranks 4–10. With none, slot 11 gets the
        // empty skull.
        Msg msg = plugin.msg();
        int shown = entries == null ? 0 : Math.min(entries.size(), TOP_SLOTS.length);
        for (int i = 0; i < TOP_SLOTS.length; i++) {
            int slot = TOP_SLOTS[i];
            if (i >= shown) {
                // Actions are removed here so placeholder slots never stay clickable.
                actions.remove(slot);
                inventory.setItem(slot, i == 0
                        ? item(Material.SKELETON_SKULL, "menu.top.empty", "column", columnName)
                        : item(Material.GRAY_STAINED_GLASS_PANE, "menu.top.free", "rank", i + 1));
                continue;
            }
            PlayerStats stats = entries.get(i);
            String name = nameOf(stats);
            // value is the ranked column's figure; any other column falls back to points, matching
            // topIcon and the normalization in openTop.
            int value = switch (column) {
                case "wins" -> stats.getWins();
                case "kills" -> stats.getKills();
                default -> stats.getPoints();
            };
            // Marks the viewer's own row, which uses the name-self text instead of the normal
            // name.
            boolean ownRow = stats.getUuid().equals(viewerId);
            Object[] args = {
                    "rank", i + 1, "player", name, "value", value, "column", columnName,
                    "points", stats.getPoints(), "wins", stats.getWins(), "kills", stats.getKills(),
                    "deaths", stats.getDeaths(), "games", stats.getGames(), "kd", format(stats.getKdr())
            };

            // Each row is the player's head, and clicking it opens that player's profile through
            // openStats, which may load asynchronously.
            ItemStack skull = skull(stats.getUuid(), name);
            ItemMeta meta = skull.getItemMeta();
            Platform.get().displayName(meta, LobbyItems.plain(
                    msg.component(ownRow ? "menu.top.entry.name-self" : "menu.top.entry.name", args)));
            List<Component> lore = lore("menu.top.entry.lore", args);
            if (!lore.isEmpty()) Platform.get().lore(meta, lore);
            skull.setItemMeta(meta);
            UUID targetUuid = stats.getUuid();
            button(slot, skull, v -> openStats(plugin, v, targetUuid));
        }
    }

    // =============================== клики ===============================

    /** Обработка клика по слоту с защитой от повторных кликов. */
    public void click(Player viewer, int slot) {
        // Clicks within 300 ms of the last accepted one are dropped: after an accepted click at
        // 1000, a click at 1250 is ignored and one at 1300 passes. Slots without an action return
        // before the time is stored, so they never restart the cooldown.
        UUID id = viewer.getUniqueId();
        long now = System.currentTimeMillis();
        Long last = LAST_CLICK.get(id);
        if (last != null && now - last < CLICK_COOLDOWN_MS) return;
        Consumer<Player> action = actions.get(slot);
        if (action == null) return;

        LAST_CLICK.put(id, now);
        // Once more than 200 players are tracked, entries older than 10 seconds are removed, so
        // the map grows past 200 only with recent clickers.
        if (LAST_CLICK.size() > 200) LAST_CLICK.values().removeIf(t -> now - t > 10_000);
        // The sound plays before the action, which may replace the open window.
        plugin.msg().playSound(viewer, "menu-click", "ui.button.click 1 1");

        action.accept(viewer);
    }

    // =============================== предметы ===============================

    private void button(int slot, ItemStack stack, Consumer<Player> action) {
        // The action belongs to the slot, not the item, so a later setItem on the slot keeps the
        // old action unless it is removed.
        inventory.setItem(slot, stack);
        actions.put(slot, action);
    }

    /**
     * The name comes from key + ".name" and the lore from key + ".lore", both with the same args.
     * Every ItemFlag is added so vanilla tooltip details stay hidden.
     */
    private ItemStack item(Material material, String key, Object... args) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        Platform.get().displayName(meta, LobbyItems.plain(plugin.msg().component(key + ".name", args)));
        List<Component> lore = lore(key + ".lore", args);
        if (!lore.isEmpty()) Platform.get().lore(meta, lore);
        meta.addItemFlags(ItemFlag.values());
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Строки лора по ключу. Нет ключа или одна пустая строка — предмет без лора.
     */
    private List<Component> lore(String key, Object... args) {
        // A missing key gives an empty list. A single line that is blank after stripping colors is
        // also treated as no lore, so the texts can disable lore with one blank line.
        List<Component> out = new ArrayList<>();
        Msg msg = plugin.msg();
        if (!msg.has(key)) return out;
        for (String line : msg.list(key, args)) out.add(LobbyItems.plain(Msg.color(line)));
        if (out.size() == 1 && Msg.strip(msg.list(key, args).get(0)).isEmpty()) out.clear();
        return out;
    }

    /**
     * Голова игрока в окне статистики. pending — место ещё загружается.
     */
    private ItemStack head(PlayerStats stats, String name, Integer rank, boolean pending) {
        // An unknown rank becomes an empty string, so the text still gets a value for its
        // placeholder.
        Object[] args = {
                "player", name,
                "rank", rank == null ? "" : rank,
                "points", stats.getPoints()
        };
        ItemStack skull = skull(stats.getUuid(), name);
        ItemMeta meta = skull.getItemMeta();
        Platform.get().displayName(meta, LobbyItems.plain(plugin.msg().component("menu.stats.head.name", args)));
        List<Component> lore = lore("menu.stats.head.lore", args);
        // The rank-loading line is used while pending, the rank line once a rank is known, and no
        // extra line when the scan found none. The chosen line is appended after the configured
        // lore unless it is blank after stripping.
        String rankKey = pending ? "menu.stats.head.rank-loading" : rank != null ? "menu.stats.head.rank" : null;
        if (rankKey != null) {
            String rankLore = plugin.msg().raw(rankKey, args);
            if (!Msg.strip(rankLore).isEmpty()) lore.add(LobbyItems.plain(Msg.color(rankLore)));
        }
        if (!lore.isEmpty()) Platform.get().lore(meta, lore);
        skull.setItemMeta(meta);
        return skull;
    }

    /** Голова игрока: онлайн — по игроку, иначе по профилю из UUID и ника. */
    private static ItemStack skull(UUID owner, String name) {
        // An online player is used directly. Otherwise a profile is built from the UUID and the
        // checked name. If that throws, the code falls back to setOwningPlayer, and if that fails
        // too, the head stays without an owner.
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        if (skull.getItemMeta() instanceof SkullMeta meta) {
            Player online = Bukkit.getPlayer(owner);
            try {
                if (online != null) {
                    meta.setOwningPlayer(online);
                } else {
                    meta.setOwnerProfile(Bukkit.createPlayerProfile(owner, validName(name)));
                }
            } catch (Throwable t) {
                // Запасной путь, если профиль создать не удалось.
                try { meta.setOwningPlayer(online != null ? online : Bukkit.getOfflinePlayer(owner)); }
                catch (Throwable ignored) { }
            }
            skull.setItemMeta(meta);
        }
        return skull;
    }

    /** Ник для профиля, если он допустим; иначе null. */
    private static String validName(String name) {
        // Accepts 1–16 ASCII letters, digits or underscores: "Steve_1" passes, while a
        // 17-character or non-Latin name gives null, leaving the profile with only the UUID.
        return name != null && name.matches("[A-Za-z0-9_]{1,16}") ? name : null;
    }

    /** Выделяет выбранную вкладку: лор и свечение. */
    private ItemStack selectedTab(ItemStack stack) {
        // Changes and returns the same stack, replacing its lore with the tab-selected lore when
        // that is not empty. If the glint call fails, the tab keeps only the lore marker.
        ItemMeta meta = stack.getItemMeta();
        List<Component> lore = lore("menu.top.tab-selected");
        if (!lore.isEmpty()) Platform.get().lore(meta, lore);
        try { meta.setEnchantmentGlintOverride(true); } catch (Throwable ignored) { }
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * A gray pane named with a single space. If hiding the tooltip fails, that blank name is what
     * shows on hover.
     */
    private static ItemStack filler() {
        ItemStack stack = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = stack.getItemMeta();
        Platform.get().displayName(meta, Component.text(" "));
        try { meta.setHideTooltip(true); } catch (Throwable ignored) { }
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Any column other than wins or kills gets the points icon.
     */
    private static Material topIcon(String column) {
        return switch (column) {
            case "wins" -> Material.EMERALD;
            case "kills" -> Material.DIAMOND_SWORD;
            default -> Material.GOLD_BLOCK; // points
        };
    }

    /** Ник из {@link PlayerStats}; если пуст — из Bukkit, иначе начало UUID. */
    private static String nameOf(PlayerStats stats) {
        // For example, a blank stored name with no known offline name for UUID 123e4567-e89b-…
        // gives "123e4567".
        String name = stats.getName();
        if (name == null || name.isBlank()) {
            String offline = Bukkit.getOfflinePlayer(stats.getUuid()).getName();
            name = offline != null ? offline : stats.getUuid().toString().substring(0, 8);
        }
        return name;
    }

    /**
     * Two decimals with Locale.ROOT, so the separator is always a dot: 1.5 becomes "1.50".
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** Выполняет action в главном потоке, если плагин включён. */
    private static void sync(HungerGamesPlugin plugin, Runnable action) {
        // On the main thread the action runs immediately, so cache hits and already completed
        // futures update without waiting a tick; from any other thread it is scheduled as a task.
        if (!plugin.isEnabled()) return;
        if (Bukkit.isPrimaryThread()) action.run();
        else Bukkit.getScheduler().runTask(plugin, action);
    }
}
