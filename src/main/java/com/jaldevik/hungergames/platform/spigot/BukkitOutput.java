/*
 * Sends component text without an adventure audience layer: player chat and action bars go through
 * the BungeeCord chat API after serialization, while console senders and titles get legacy text
 * from SpigotText. Each adventure boss bar is shown through a Bukkit boss bar, one per bar
 * instance, held in an identity map. A Mirror listens on its adventure bar and copies name,
 * progress, color, overlay and flag changes onto the Bukkit bar. A mirror lives from the first
 * showBossBar until its last viewer is hidden or close runs, when it stops listening and drops all
 * its players.
 */
package com.jaldevik.hungergames.platform.spigot;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Output through plain Bukkit, converting every component before it is sent. */
final class BukkitOutput implements SpigotOutput {

    /** A Bukkit boss bar mirroring each shown adventure boss bar. */
    private final Map<BossBar, Mirror> bars = new IdentityHashMap<>();

    @Override
    public String name() {
        return "bukkit";
    }

    private static BaseComponent[] bungee(Component message) {
        // Produces the BungeeCord component array that the player.spigot() send methods take.
        return BungeeComponentSerializer.get().serialize(message);
    }

    @Override
    public void sendMessage(CommandSender sender, Component message) {
        // Only players have the spigot() component chat API; other senders, such as the console,
        // get legacy-formatted text.
        if (sender instanceof Player player) {
            player.spigot().sendMessage(bungee(message));
        } else {
            sender.sendMessage(SpigotText.legacy(message));
        }
    }

    @Override
    public void sendActionBar(Player player, Component message) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, bungee(message));
    }

    @Override
    public void showTitle(Player player, Component title, Component subtitle,
                          int fadeInTicks, int stayTicks, int fadeOutTicks) {
        // Titles go as legacy strings, and the tick timings are passed to Bukkit unchanged.
        player.sendTitle(SpigotText.legacy(title), SpigotText.legacy(subtitle),
                fadeInTicks, stayTicks, fadeOutTicks);
    }

    @Override
    public void clearTitle(Player player) {
        player.resetTitle();
    }

    @Override
    public void showBossBar(Player player, BossBar bar) {
        // Lookup is by identity, so only the same bar instance shares a mirror; the first show
        // builds the mirror and its listener, later shows just add the player.
        this.bars.computeIfAbsent(bar, Mirror::new).bukkit.addPlayer(player);
    }

    @Override
    public void hideBossBar(Player player, BossBar bar) {
        Mirror mirror = this.bars.get(bar);
        // A bar never shown through this output has no mirror, so hiding it does nothing.
        if (mirror == null) {
            return;
        }
        mirror.bukkit.removePlayer(player);
        // Once the last viewer is gone the mirror is dropped and detached, so a later showBossBar
        // builds a fresh one from the bar's current state.
        if (mirror.bukkit.getPlayers().isEmpty()) {
            this.bars.remove(bar);
            mirror.dispose();
        }
    }

    @Override
    public void close() {
        // Detaches every mirror so no adventure bar keeps a listener pointing here, then empties
        // the map.
        for (Mirror mirror : this.bars.values()) {
            mirror.dispose();
        }
        this.bars.clear();
    }

    /** Keeps a Bukkit boss bar in sync with a live adventure boss bar. */
    private static final class Mirror implements BossBar.Listener {
        private final BossBar source;
        private final org.bukkit.boss.BossBar bukkit;

        Mirror(BossBar source) {
            this.source = source;
            // The Bukkit bar starts from the adventure bar's current name, color, overlay and
            // flags; later changes arrive through the listener methods below.
            this.bukkit = Bukkit.createBossBar(SpigotText.legacy(source.name()),
                    color(source.color()),
                    style(source.overlay()),
                    flags(source.flags()));
            this.bukkit.setProgress(clamp(source.progress()));
            // Added only after the Bukkit bar exists, so every callback has a bar to update.
            source.addListener(this);
        }

        void dispose() {
            // Removing the listener stops later changes to the adventure bar from reaching a bar
            // nobody sees any more.
            this.source.removeListener(this);
            this.bukkit.removeAll();
        }

        @Override
        public void bossBarNameChanged(BossBar bar, Component oldName, Component newName) {
            this.bukkit.setTitle(SpigotText.legacy(newName));
        }

        @Override
        public void bossBarProgressChanged(BossBar bar, float oldProgress, float newProgress) {
            this.bukkit.setProgress(clamp(newProgress));
        }

        @Override
        public void bossBarColorChanged(BossBar bar, BossBar.Color oldColor, BossBar.Color newColor) {
            this.bukkit.setColor(color(newColor));
        }

        @Override
        public void bossBarOverlayChanged(BossBar bar, BossBar.Overlay oldOverlay, BossBar.Overlay newOverlay) {
            this.bukkit.setStyle(style(newOverlay));
        }

        @Override
        public void bossBarFlagsChanged(BossBar bar, Set<BossBar.Flag> flagsAdded, Set<BossBar.Flag> flagsRemoved) {
            // Only the changed flags are applied, removals first and then additions, instead of
            // rebuilding the whole flag set.
            for (BarFlag flag : flags(flagsRemoved)) {
                this.bukkit.removeFlag(flag);
            }
            for (BarFlag flag : flags(flagsAdded)) {
                this.bukkit.addFlag(flag);
            }
        }

        private static double clamp(float progress) {
            // Keeps progress inside the Bukkit range of 0.0 to 1.0: 1.5 becomes 1.0 and -0.2
            // becomes 0.0.
            return Math.max(0.0, Math.min(1.0, progress));
        }

        private static BarColor color(BossBar.Color color) {
            try {
                // Colors are matched by constant name; a name with no Bukkit counterpart falls
                // back to WHITE instead of throwing.
                return BarColor.valueOf(color.name());
            } catch (IllegalArgumentException unknown) {
                return BarColor.WHITE;
            }
        }

        private static BarStyle style(BossBar.Overlay overlay) {
            // Each notched overlay maps to the segmented style of the same count; any other
            // overlay becomes SOLID.
            return switch (overlay) {
                case NOTCHED_6 -> BarStyle.SEGMENTED_6;
                case NOTCHED_10 -> BarStyle.SEGMENTED_10;
                case NOTCHED_12 -> BarStyle.SEGMENTED_12;
                case NOTCHED_20 -> BarStyle.SEGMENTED_20;
                default -> BarStyle.SOLID;
            };
        }

        private static BarFlag[] flags(Set<BossBar.Flag> flags) {
            // Each adventure flag maps to the Bukkit flag of the same effect; DARKEN_SCREEN and
            // CREATE_WORLD_FOG map to differently named constants.
            return flags.stream().map(flag -> switch (flag) {
                case DARKEN_SCREEN -> BarFlag.DARKEN_SKY;
                case PLAY_BOSS_MUSIC -> BarFlag.PLAY_BOSS_MUSIC;
                case CREATE_WORLD_FOG -> BarFlag.CREATE_FOG;
            }).toArray(BarFlag[]::new);
        }
    }
}
