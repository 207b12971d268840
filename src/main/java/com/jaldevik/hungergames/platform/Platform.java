/*
 * Routes every server call that differs between Paper and Spigot through one shared
 * implementation: text components, boss bars, items, inventories, scoreboards, signs, names,
 * pathfinding, async world access and chat. init must run once at startup, before any get call. It
 * probes for a Paper-only chat class, reflectively builds the Paper implementation when that class
 * is present, and otherwise falls back to the Spigot one, storing the result in Holder's volatile
 * field. get hands that single instance to every caller, and shutdown calls close on it. Chat
 * reaches the plugin as ChatHook callbacks that receive a ChatContext wrapping the
 * implementation's own chat event.
 */
package com.jaldevik.hungergames.platform;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.logging.Level;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.sign.SignSide;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Abstraction over the parts of the server API where Paper and Spigot diverge.
 *
 * <p>The implementation is chosen once at startup:
 * {@code com.jaldevik.hungergames.platform.paper.PaperPlatform} when running on
 * Paper (detected via {@code io.papermc.paper.*} classes), and
 * {@code com.jaldevik.hungergames.platform.spigot.SpigotPlatform} otherwise.
 * Both are named reflectively, so this interface never references a Paper-only class.
 */
public interface Platform {

    /** The active platform. */
    static Platform get() {
        // Returns null until init has run, because the field starts unset.
        return Holder.instance;
    }

    /** Resolves the platform implementation. */
    static void init(JavaPlugin plugin) {
        // Replaces any earlier instance without closing it. If even the Spigot fallback cannot be
        // built, the IllegalStateException from create propagates and the field keeps its previous
        // value.
        Holder.instance = Holder.create(plugin);
    }

    /** Closes the active platform, if any. */
    static void shutdown() {
        // Reads the volatile field once into a local, so the null check and the close call use the
        // same instance. The field stays set afterwards, so get still returns the closed platform.
        Platform instance = Holder.instance;
        if (instance != null) {
            instance.close();
        }
    }

    /**
     * Short label of the implementation, for example "Paper" for PaperPlatform.
     */
    String name();

    /** Whether this is the real Paper implementation (vs the Spigot compatibility layer). */
    boolean isPaper();

    /** Releases per-plugin platform resources. */
    void close();

    // --- Component output ---

    void sendMessage(CommandSender sender, Component component);

    void sendActionBar(Player player, Component component);

    /**
     * Durations are in server ticks. The Paper implementation converts them at 50 ms per tick and
     * clamps negative values to zero.
     */
    void showTitle(Player player, Component title, Component subtitle, int fadeInTicks, int stayTicks, int fadeOutTicks);

    void clearTitle(Player player);

    // --- Boss bars ---

    /** Shows a boss bar to a player. */
    void showBossBar(Player player, BossBar bar);

    /** Hides a boss bar from a player. */
    void hideBossBar(Player player, BossBar bar);

    // --- Items ---

    void displayName(ItemMeta meta, Component component);

    /**
     * In the Paper implementation, returns null when the meta has no display name.
     */
    Component displayName(ItemMeta meta);

    void lore(ItemMeta meta, List<Component> lines);

    /**
     * In the Paper implementation, returns null when the meta carries no lore.
     */
    List<Component> lore(ItemMeta meta);

    // --- Inventories ---

    /** Creates an inventory whose title is the given component. */
    Inventory createInventory(InventoryHolder holder, int size, Component title);

    /** Returns the holder of an inventory without snapshotting the block it belongs to. */
    InventoryHolder holder(Inventory inventory);

    /** Returns a block's state without snapshotting it. */
    BlockState state(Block block);

    // --- Scoreboards ---

    Objective registerObjective(Scoreboard scoreboard, String name, Component displayName);

    void objectiveTitle(Objective objective, Component title);

    /**
     * True blanks the numbers shown beside scoreboard lines; false restores the default number
     * format.
     */
    void hideScoreNumbers(Objective objective, boolean hidden);

    void teamPrefix(Team team, Component prefix);

    void teamSuffix(Team team, Component suffix);

    Component teamPrefix(Team team);

    Component teamSuffix(Team team);

    void teamColor(Team team, NamedTextColor color);

    TextColor teamColor(Team team);

    Component teamDisplayName(Team team);

    void teamDisplayName(Team team, Component displayName);

    // --- Signs ---

    void signLine(SignSide side, int line, Component component);

    /**
     * Reads the line as plain text. The Paper implementation returns an empty string for a missing
     * line, never null.
     */
    String signLine(SignChangeEvent event, int line);

    void signLine(SignChangeEvent event, int line, Component component);

    // --- Names and text displays ---

    void customName(Nameable nameable, Component component);

    Component customName(Nameable nameable);

    /** Sets a text display's text; by default through legacy section-sign formatting. */
    default void displayText(TextDisplay display, Component component) {
        // Null clears the text. Otherwise the component is flattened to a legacy string that uses
        // the section-sign colour character, with hex colours in the repeated-character form, so
        // formatting that legacy codes cannot express is lost. PaperPlatform overrides this to set
        // the component directly.
        display.setText(component == null ? null
                : LegacyComponentSerializer.builder().character('§').hexColors().useUnusualXRepeatedCharacterHexFormat().build().serialize(component));
    }

    /** Directs a mob to move toward {@code location}. Returns whether a path was found. */
    boolean moveTo(Mob mob, Location location, double speed);

    /**
     * Returns the {@link OfflinePlayer} for the given name when the server already knows
     * them, else {@code null}.
     */
    OfflinePlayer cachedOfflinePlayer(String name);

    // --- Async world access ---

    /**
     * Loads (and, when {@code generate} is {@code true}, generates) a chunk off the main thread,
     * where the server supports it.
     */
    CompletableFuture<Chunk> chunkAsync(World world, int x, int z, boolean generate);

    /** Teleports an entity without a main-thread stall, where the server supports it. */
    CompletableFuture<Boolean> teleportAsync(Entity entity, Location location);

    // --- Async chat ---

    /** Registers a chat hook at the given priority. */
    void registerChat(JavaPlugin plugin, EventPriority priority, ChatHook hook);

    /** Registers the platform-divergent listeners (spawn protection and the like). */
    void registerPlatformListeners(JavaPlugin plugin);

    /** A chat event presented platform-agnostically. */
    interface ChatContext {
        Player sender();

        String message();

        /**
         * Replaces the message text. An implementation may keep the original styling where it can,
         * as PaperChat does.
         */
        void message(String message);

        void cancel();

        boolean cancelled();

        /** Removes the player recipients matching {@code remove}. */
        void removeRecipients(Predicate<Player> remove);

        /** A prefix prepended to this message only. */
        void prefix(Component component);

        /** Replaces the chat format with a template using {@code {player}} and {@code {message}} placeholders. */
        void format(Component template);

        /** Appends {@code component} before the line, but only to viewers matching {@code keep}. */
        void viewerPrefix(Predicate<Player> keep, Component component);
    }

    /** Called with a populated context when a chat message is emitted. */
    @FunctionalInterface
    interface ChatHook {
        /**
         * May be called off the main server thread, because the Paper implementation listens to
         * the asynchronous chat event.
         */
        void onChat(ChatContext context);
    }

    /**
     * Resolves the platform implementation once, reflectively, so the Spigot build never
     * references a {@code io.papermc.paper.*} class.
     */
    final class Holder {
        /**
         * Written only by init. It is volatile so that threads reading it through get, such as
         * chat threads, see the instance published at startup.
         */
        private static volatile Platform instance;

        private Holder() {
        }

        private static Platform create(JavaPlugin plugin) {
            boolean paper;
            try {
                // Probes a class that exists only on Paper; its presence alone decides whether the
                // Paper implementation is tried first.
                Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
                paper = true;
            } catch (ClassNotFoundException ignored) {
                paper = false;
            }
            if (paper) {
                try {
                    // Built by name, so this class has no compile-time link to the Paper
                    // implementation. Both implementations must expose a public constructor that
                    // takes the JavaPlugin.
                    return (Platform) Class.forName("com.jaldevik.hungergames.platform.paper.PaperPlatform")
                            .getConstructor(JavaPlugin.class).newInstance(plugin);
                } catch (ReflectiveOperationException | LinkageError failure) {
                    // LinkageError is caught as well, because a Paper API class missing from the
                    // running build shows up as a linkage failure while the implementation loads.
                    // The failure is logged and the Spigot layer is tried next.
                    plugin.getLogger().log(Level.SEVERE,
                            "Paper detected but the Paper platform could not start; using the Spigot compatibility layer (please report this).", failure);
                }
            }
            try {
                return (Platform) Class.forName("com.jaldevik.hungergames.platform.spigot.SpigotPlatform")
                        .getConstructor(JavaPlugin.class).newInstance(plugin);
            } catch (ReflectiveOperationException failure) {
                // Throwing here aborts init, so Holder.instance keeps whatever value it had
                // before.
                throw new IllegalStateException("No platform implementation available", failure);
            }
        }
    }
}
