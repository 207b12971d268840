/*
 * Declares what every output mechanism provides: chat messages to any sender, plus action bars,
 * titles and boss bars to players. AdventureOutput and BukkitOutput each implement all of it, so
 * either can serve a caller, and close ends whatever the chosen mechanism holds.
 */
package com.jaldevik.hungergames.platform.spigot;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Routes kyori component text to a player through one mechanism the running
 * server can carry it on. Each implementation is a complete way of doing the job.
 */
interface SpigotOutput {

    /** Name of the mechanism in use. */
    String name();

    void sendMessage(CommandSender sender, Component message);

    void sendActionBar(Player player, Component message);

    /**
     * Timings are counted in server ticks.
     */
    void showTitle(Player player, Component title, Component subtitle,
                   int fadeInTicks, int stayTicks, int fadeOutTicks);

    void clearTitle(Player player);

    void showBossBar(Player player, BossBar bar);

    void hideBossBar(Player player, BossBar bar);

    void close();
}
