/*
 * Maps placeholder keys to legacy section-sign text, and returns null for any key it does not
 * recognise. resolve sends "season" and "season_*" keys to season and "mastery_*" keys to mastery.
 * Season keys read the running season, its end time, the cached top standings and per-player stats
 * from the plugin's SeasonManager. Mastery keys are split into a kit and a value and read progress
 * from MasteryManager. Every MiniMessage string goes through legacy, which converts it with
 * Msg.color and the shared serializer and memoizes the result in a static concurrent map.
 */
package com.jaldevik.hungergames.season;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.mastery.MasteryManager;
import com.jaldevik.hungergames.mastery.MasteryView;
import com.jaldevik.hungergames.util.Msg;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.OfflinePlayer;

/**
 * Resolves the {@code season} and {@code mastery} placeholders to legacy {@code §} text.
 */
public final class SeasonPlaceholders {

    /** Component → §-legacy text, with hex colours in the repeated-{@code x} format. */
    private static final LegacyComponentSerializer SECTION =
            LegacyComponentSerializer.builder().character('§').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    /** Memoized MiniMessage → §-legacy results, cleared once it reaches {@link #CACHE_MAX} entries. */
    private static final Map<String, String> LEGACY_CACHE = new ConcurrentHashMap<>();
    /**
     * The cache is emptied all at once rather than evicting single entries, so it never holds more
     * than 256 conversions.
     */
    private static final int CACHE_MAX = 256;

    private SeasonPlaceholders() {}

    /**
     * The text for one placeholder, or {@code null} if it isn't one of ours.
     *
     * @param plugin      the shared plugin instance
     * @param player      the target player (may be null)
     * @param placeholder the placeholder without the {@code %} signs
     * @return the replacement text, or {@code null} if the key doesn't match a season/mastery placeholder
     */
    public static String resolve(HungerGamesPlugin plugin, OfflinePlayer player, String placeholder) {
        if (placeholder == null) return null;
        // Only the exact key "season" or a key with the underscore prefix matches, so a key like
        // "seasons" falls through and returns null.
        if (placeholder.equals("season") || placeholder.startsWith("season_")) return season(plugin, player, placeholder);
        if (placeholder.startsWith("mastery_")) return mastery(plugin, player, placeholder);
        return null;
    }

    /**
     * Builds the personal season {@code season_*} replies and the server-wide
     * {@code season} name. Returns a fallback text when no season is running.
     */
    private static String season(HungerGamesPlugin plugin, OfflinePlayer player, String placeholder) {
        SeasonManager mgr = plugin.seasons();
        SeasonManager.Season running = mgr == null ? null : mgr.current();
        if (placeholder.equals("season")) {
            // Without a manager or a running season, the locale "none" text is returned instead of
            // null, so the key still counts as handled.
            return running == null ? text(plugin, "season.placeholder.none") : legacy(running.name());
        }
        // key is what follows "season_", so "season_top_3_name" becomes "top_3_name".
        String key = placeholder.substring("season_".length());

        if (key.equals("ends_in")) {
            // ends_in is answered whenever the manager reports an end time, even if no season is
            // currently running.
            Long end = mgr == null ? null : mgr.endsAt();
            if (end == null) return text(plugin, "season.placeholder.none");
            // Remaining whole days, rounded up
            long days = (Math.max(0L, end - System.currentTimeMillis()) + SeasonPlayerView.DAY_MS - 1) / SeasonPlayerView.DAY_MS;
            // Example: 36 hours left is 129,600,000 ms, and adding 86,399,999 then dividing by
            // 86,400,000 gives 2; an end already passed is clamped to 0.
            return String.valueOf(days);
        }
        if (key.startsWith("top_")) return top(plugin, mgr, running, key);
        // Unknown metric names return null, so they stay unhandled; a known metric with no player
        // returns an empty string.
        if (!isPlayerMetric(key)) return null;
        if (player == null) return "";
        UUID id = player.getUniqueId();

        if (key.equals("rank")) {
            // The running == null check short-circuits, so mgr is only used after it has produced
            // a season.
            Integer rank = running == null ? null : mgr.rankOf(id);
            return rank == null ? text(plugin, "season.placeholder.unranked") : String.valueOf(rank);
        }
        SeasonManager.SeasonStats live = running == null ? null : mgr.statsFor(id);
        // With no running season, or no stats for this player, every numeric metric reads as 0.
        if (live == null) return "0";
        return String.valueOf(switch (key) {
            case "points" -> live.points();
            case "wins" -> live.wins();
            case "kills" -> live.kills();
            case "deaths" -> live.deaths();
            case "games" -> live.games();
            // rank was answered above and isPlayerMetric filtered every other key, so the default
            // arm only keeps the switch complete.
            default -> 0;
        });
    }

    /**
     * Parses "top_<rank>_<name|value>": "top_3_name" splits into ["top","3","name"] and returns
     * the name of the third cached standing; any other shape returns null.
     */
    private static String top(HungerGamesPlugin plugin, SeasonManager mgr, SeasonManager.Season running, String key) {
        String[] p = key.split("_");
        if (p.length != 3) return null;
        int rank;
        try {
            rank = Integer.parseInt(p[1]);
        } catch (NumberFormatException ignored) {
            return null;
        }
        boolean name = p[2].equals("name");
        // Because && binds tighter than ||, this rejects ranks outside 1..20 and any suffix other
        // than name or value, so "top_21_name" returns null.
        if (rank < 1 || rank > SeasonManager.CACHED_TOP || !name && !p[2].equals("value")) return null;
        List<SeasonManager.FinalEntry> standings = running == null ? List.of() : mgr.cachedTop();
        // A rank past the end of the standings, including the empty list used when no season runs,
        // gets the locale empty text for names or values.
        if (rank > standings.size()) {
            return text(plugin, name ? "placeholder.top.empty-name" : "placeholder.top.empty-value");
        }
        // Ranks are 1-based, so rank 1 reads index 0.
        SeasonManager.FinalEntry entry = standings.get(rank - 1);
        if (!name) return String.valueOf(entry.points());
        String entryName = entry.name();
        // A row with a blank name falls back to the locale entry
        return entryName == null || entryName.isBlank() ? text(plugin, "placeholder.top.empty-name") : entryName;
    }

    private static boolean isPlayerMetric(String key) {
        return switch (key) {
            case "rank", "points", "wins", "kills", "deaths", "games" -> true;
            default -> false;
        };
    }

    /**
     * Splitting at the last underscore lets kit names contain underscores: "mastery_fire_mage_xp"
     * gives kit "fire_mage" and value "xp".
     */
    private static String mastery(HungerGamesPlugin plugin, OfflinePlayer player, String placeholder) {
        String rest = placeholder.substring("mastery_".length());
        int idx = rest.lastIndexOf('_');
        // idx <= 0 rejects a key with no underscore or with an empty kit, such as "mastery__xp".
        if (idx <= 0) return null;
        String kit = rest.substring(0, idx);
        String value = rest.substring(idx + 1);
        if (!(value.equals("level") || value.equals("stars") || value.equals("title") || value.equals("xp"))) return null;
        MasteryManager mgr = plugin.mastery();
        // A valid value key with no player, or with mastery absent or disabled, returns an empty
        // string rather than null.
        if (player == null || mgr == null || !mgr.enabled()) return "";
        MasteryManager.Progress p = mgr.progress(player.getUniqueId(), kit);
        int level = mgr.level(p);
        return switch (value) {
            case "level" -> String.valueOf(level);
            case "stars" -> legacy(MasteryView.stars(plugin, level));
            case "title" -> legacy(mgr.title(level));
            // value has already been limited to four options, so the default arm always means
            // "xp".
            default -> String.valueOf(mgr.xp(p));
        };
    }

    /** A locale value as legacy text — placeholder replies must contain no MiniMessage. */
    private static String text(HungerGamesPlugin plugin, String key) {
        Msg msg = plugin.msg();
        // If no message service is available, the reply is an empty string.
        return msg == null ? "" : legacy(msg.raw(key));
    }

    /**
     * MiniMessage (which may carry tags or {@code &#RRGGBB} codes) → legacy {@code §} text.
     */
    private static String legacy(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        // The cache is keyed by the raw MiniMessage string, so identical locale texts are
        // converted only once.
        String cached = LEGACY_CACHE.get(raw);
        if (cached != null) return cached;
        String converted = SECTION.serialize(Msg.color(raw));
        // A full map is cleared before the insert, so the value just converted is always stored.
        if (LEGACY_CACHE.size() >= CACHE_MAX) LEGACY_CACHE.clear();
        LEGACY_CACHE.put(raw, converted);
        return converted;
    }

}
