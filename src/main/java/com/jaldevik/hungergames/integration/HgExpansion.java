/*
 * Publishes this plugin's data to PlaceholderAPI under the identifier "hg" by passing every
 * request to an HgPlaceholders resolver that the expansion owns. A static field holds the single
 * registered expansion, so registering again first stops and unregisters the old one. The Taskable
 * start and stop hooks start or stop the resolver's timers.
 */
package com.jaldevik.hungergames.integration;

import com.jaldevik.hungergames.HungerGamesPlugin;

import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.clip.placeholderapi.expansion.Taskable;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI expansion exposing HungerGames data under the {@code %hg_...%} prefix.
 */
public final class HgExpansion extends PlaceholderExpansion implements Taskable {

    private final HungerGamesPlugin plugin;
    private final HgPlaceholders resolver;

    private HgExpansion(HungerGamesPlugin plugin, HgPlaceholders resolver) {
        this.plugin = plugin;
        this.resolver = resolver;
    }

    /**
     * The single registered expansion, or null when none is registered.
     */
    private static HgExpansion active;

    /**
     * Replaces any previously registered expansion; the resolver is stopped again if registration fails.
     */
    static boolean registerExpansion(HungerGamesPlugin plugin) {
        unregisterExpansion();

        HgPlaceholders resolver = new HgPlaceholders(plugin);
        // The resolver starts before registration so its timers are running when the first
        // requests arrive.
        resolver.start();
        HgExpansion expansion = new HgExpansion(plugin, resolver);

        boolean registered = false;
        try {
            registered = expansion.register();
        } finally {
            // This also runs when register() throws, so a failed attempt never leaves timers
            // running; the exception still propagates.
            if (!registered) {
                resolver.stop();
            }
        }
        if (!registered) {
            return false;
        }
        active = expansion;
        return true;
    }

    static void unregisterExpansion() {
        HgExpansion expansion = active;
        // The field is cleared first, so a later call finds nothing to stop even if unregister()
        // throws.
        active = null;
        if (expansion == null) {
            return;
        }
        expansion.resolver.stop();
        expansion.unregister();
    }

    /**
     * ensureStarted restarts only when a timer is missing, so this does nothing after
     * registerExpansion has already started the resolver.
     */
    @Override public void start() { resolver.ensureStarted(); }
    @Override public void stop() { resolver.stop(); }
    @Override public String getIdentifier() { return "hg"; }
    @Override public String getAuthor() { return "ExampleDev"; }
    @Override public String getVersion() { return plugin.getDescription().getVersion(); }
    @Override public boolean persist() { return true; }

    @Override public boolean canRegister() { return true; }

    @Override public List<String> getPlaceholders() { return HgPlaceholders.EXAMPLES; }

    @Override public String onRequest(OfflinePlayer player, String params) { return resolver.resolve(player, params); }

}
