/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package me.clip.placeholderapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import standin.Papi;

/** Replaces %identifier_params% through the registered expansions; unknown ones stay as they are. */
public final class PlaceholderAPI {
    private PlaceholderAPI() {
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        return Papi.apply(player, text, '%', '%');
    }

    public static String setPlaceholders(Player player, String text) {
        return setPlaceholders((OfflinePlayer) player, text);
    }

    public static List<String> setPlaceholders(OfflinePlayer player, List<String> text) {
        if (text == null) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (String line : text) {
            out.add(setPlaceholders(player, line));
        }
        return out;
    }

    public static String setBracketPlaceholders(OfflinePlayer player, String text) {
        return Papi.apply(player, text, '{', '}');
    }

    public static boolean isRegistered(String identifier) {
        return Papi.get(identifier) != null;
    }

    public static Set<String> getRegisteredIdentifiers() {
        return Papi.identifiers();
    }

    public static boolean containsPlaceholders(String text) {
        return text != null && text.matches("(?s).*%[^%\\s]+_[^%]*%.*");
    }
}
