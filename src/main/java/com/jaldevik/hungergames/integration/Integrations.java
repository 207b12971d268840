/*
 * Switches the PlaceholderAPI hook on and off over the plugin's lifecycle. enable tells PapiText
 * whether to resolve placeholders and registers the hg expansion. disable switches PapiText off
 * first and unregisters the expansion only if one was registered. reload simply runs disable and
 * then enable.
 */
package com.jaldevik.hungergames.integration;

import com.jaldevik.hungergames.HungerGamesPlugin;

import java.util.logging.Level;

import org.bukkit.Bukkit;

/**
 * Lifecycle glue for the optional PlaceholderAPI hook. The plugin runs
 * unchanged without PlaceholderAPI installed.
 */
public final class Integrations {

    /**
     * True only after registerExpansion reported success; disable checks it so an expansion that
     * never registered is never unregistered.
     */
    private static boolean placeholderApi;

    private Integrations() {}

    /** Enables all soft integrations. */
    public static void enable(HungerGamesPlugin plugin) {
        // PapiText is switched on whenever PlaceholderAPI is present, even if registering the hg
        // expansion below fails.
        PapiText.setEnabled(Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI"));
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            try {
                placeholderApi = HgExpansion.registerExpansion(plugin);
                if (placeholderApi) plugin.getLogger().info("PlaceholderAPI found: %hg_...% placeholders registered.");
                else plugin.getLogger().warning("PlaceholderAPI found, but the hg expansion could not be registered.");
            } catch (Throwable t) {
                // never let a hook failure take the plugin down
                placeholderApi = false;
                plugin.getLogger().log(Level.WARNING, "Could not hook into PlaceholderAPI", t);
            }
        }
    }

    /** Re-synchronizes the hooks by disabling and enabling them again. */
    public static void reload(HungerGamesPlugin plugin) {
        disable(plugin);
        enable(plugin);
    }

    /** Tears down any hooks. */
    public static void disable(HungerGamesPlugin plugin) {
        PapiText.setEnabled(false);
        if (!placeholderApi) return;
        placeholderApi = false;
        try {
            HgExpansion.unregisterExpansion();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.WARNING, "Could not unregister the PlaceholderAPI expansion", t);
        }
    }
}
