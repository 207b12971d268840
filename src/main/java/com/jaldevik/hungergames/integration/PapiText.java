/*
 * Resolves %placeholder% tokens in outgoing text through PlaceholderAPI and rewrites its
 * section-sign color codes as ampersand codes. A flag set by Integrations gates every call, so
 * PlaceholderAPI is never touched until the hook is on. apply makes cheap checks first, calls the
 * nested PapiHook, and then passes the result through toAmpersand; the array overload reuses apply
 * for each element.
 */
package com.jaldevik.hungergames.integration;

import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

/**
 * Optional PlaceholderAPI bridge for the plugin's outgoing text. Resolves
 * {@code %placeholder%} tokens against a player and hands back legacy
 * ampersand-coded text.
 *
 * The PlaceholderAPI calls are only made while {@link #active()} reports
 * true, so the plugin runs unchanged on servers without PlaceholderAPI — every
 * method is a cheap no-op until {@link #setEnabled(boolean)} activates the hook.
 */
public final class PapiText {

    /** Matches the section-sign hex form ({@code §x§F§F§A§A§0§0}) PlaceholderAPI emits for colors. */
    private static final Pattern SECTION_HEX = Pattern.compile(
            "§[xX]§([0-9a-fA-F])§([0-9a-fA-F])§([0-9a-fA-F])§([0-9a-fA-F])§([0-9a-fA-F])§([0-9a-fA-F])");

    /**
     * Volatile, so a change made in enable or disable is seen by any thread that later calls
     * apply, without locking.
     */
    private static volatile boolean enabled;

    private PapiText() {}

    /** Activates or deactivates placeholder resolution. Only enable when PlaceholderAPI is present. */
    static void setEnabled(boolean value) {
        enabled = value;
    }

    /** @return whether PlaceholderAPI resolution is currently active. */
    public static boolean active() {
        return enabled;
    }

    /**
     * Resolves {@code %placeholder%} tokens in {@code text} for {@code player},
     * converting the result to ampersand-coded legacy color codes. Returns the
     * text unchanged when the hook is inactive, the text has no placeholders, or
     * resolution fails for any reason.
     */
    public static String apply(OfflinePlayer player, String text) {
        // A null text, or one without '%', cannot hold a token, so it returns before
        // PlaceholderAPI is reached.
        if (!enabled || text == null || text.indexOf('%') < 0) return text;
        try {
            String resolved = PapiHook.apply(player, text);
            // A null result falls back to the original text instead of returning null; for
            // example, a result of "§aHi" comes back as "&aHi".
            return resolved == null ? text : toAmpersand(resolved);
        } catch (Throwable t) {
            // never let an expansion failure break an outgoing message
            return text;
        }
    }

    /** Applies {@link #apply(OfflinePlayer, String)} to every element of {@code texts} in place. */
    public static String[] apply(OfflinePlayer player, String[] texts) {
        // Elements are overwritten in the caller's own array, and that same array is returned;
        // null elements stay null.
        if (!enabled || texts == null) return texts;
        for (int i = 0; i < texts.length; i++) texts[i] = apply(player, texts[i]);
        return texts;
    }

    /**
     * Converts PlaceholderAPI's section-sign output to ampersand codes: the hex
     * form {@code §x§F§F§A§A§0§0} becomes {@code &#FFAA00}, and any plain
     * {@code §} code becomes its {@code &} equivalent.
     */
    private static String toAmpersand(String resolved) {
        if (resolved.indexOf('\u00A7') < 0) return resolved; // no color codes — pass through untouched
        // Hex runs are rewritten before the plain replace, or they would end up as &x&1&2&3&4&5&6;
        // here §x§1§2§3§4§5§6 becomes &#123456.
        String text = SECTION_HEX.matcher(resolved).replaceAll("&#$1$2$3$4$5$6");
        return text.replace('\u00A7', '&');
    }

    /**
     * Isolates the PlaceholderAPI call so it is only linked and loaded
     * once the hook is actually used.
     */
    private static final class PapiHook {
        static String apply(OfflinePlayer player, String text) {
            return PlaceholderAPI.setPlaceholders(player, text);
        }
    }
}
