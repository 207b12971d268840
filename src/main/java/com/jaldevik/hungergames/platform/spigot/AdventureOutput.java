/*
 * Delivers component text, titles and boss bars by handing each call to the per-sender or
 * per-player audience of one BukkitAudiences instance made from the plugin. Title timings arrive
 * as server ticks and are turned into durations by ticks before the title is built. The audiences
 * instance lives from construction until close, so close belongs at the end of this output's use.
 */
package com.jaldevik.hungergames.platform.spigot;

import java.time.Duration;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.platform.bukkit.BukkitAudiences;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Output through the adventure-platform-bukkit audiences. */
final class AdventureOutput implements SpigotOutput {

    private final BukkitAudiences audiences;

    AdventureOutput(JavaPlugin plugin) {
        // One audiences instance serves every call on this output; close ends it.
        this.audiences = BukkitAudiences.create(plugin);
    }

    @Override
    public String name() {
        return "adventure-platform-bukkit";
    }

    @Override
    public void sendMessage(CommandSender sender, Component message) {
        this.audiences.sender(sender).sendMessage(message);
    }

    @Override
    public void sendActionBar(Player player, Component message) {
        this.audiences.player(player).sendActionBar(message);
    }

    @Override
    public void showTitle(Player player, Component title, Component subtitle,
                          int fadeInTicks, int stayTicks, int fadeOutTicks) {
        // The three tick counts become the title times in fade-in, stay, fade-out order.
        this.audiences.player(player).showTitle(Title.title(title, subtitle,
                Title.Times.times(ticks(fadeInTicks), ticks(stayTicks), ticks(fadeOutTicks))));
    }

    /** One server tick is 50 milliseconds. */
    static Duration ticks(int ticks) {
        // Negative counts are clamped to zero, and the multiply is done in long: 40 ticks gives
        // 2000 milliseconds, and even the largest int cannot overflow.
        return Duration.ofMillis(Math.max(0, ticks) * 50L);
    }

    @Override
    public void clearTitle(Player player) {
        this.audiences.player(player).clearTitle();
    }

    @Override
    public void showBossBar(Player player, BossBar bar) {
        this.audiences.player(player).showBossBar(bar);
    }

    @Override
    public void hideBossBar(Player player, BossBar bar) {
        this.audiences.player(player).hideBossBar(bar);
    }

    @Override
    public void close() {
        // Ends the audiences instance created in the constructor.
        this.audiences.close();
    }
}
