/*
 * Implements each Platform operation with Paper's native component methods, so text keeps its full
 * formatting instead of being flattened to legacy strings. Setters mostly replace a null argument
 * with Component.empty() before calling the server, and some getters return null when nothing is
 * set. Chat is delegated to one PaperChat owned by this platform. registerPlatformListeners picks
 * the spawn and item-frame listeners by probing which events the running server ships. Nothing
 * needs releasing, so close does nothing.
 */
package com.jaldevik.hungergames.platform.paper;

import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.platform.spigot.SpigotSpawnListener;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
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
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * The real Paper implementation. Loaded only when {@code io.papermc.paper.*}
 * exists (see {@link Platform.Holder}).
 */
public final class PaperPlatform implements Platform {

    private final JavaPlugin plugin;
    /**
     * One PaperChat per platform, so every registered chat hook shares the same per-event Lines
     * map.
     */
    private final PaperChat chat = new PaperChat();

    public PaperPlatform(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name() {
        return "Paper";
    }

    @Override
    public boolean isPaper() {
        return true;
    }

    /** Nothing to release on Paper. */
    @Override
    public void close() {
    }

    // --- Component output ---

    /** Whether a component would render nothing. */
    private static boolean isEmpty(Component component) {
        // Treats as empty both the shared empty component and any text component with no content
        // and no children, such as Component.text(""), even when it is styled. sendMessage skips
        // sending these.
        return component == null || component.equals(Component.empty())
                || (component instanceof TextComponent text
                && text.content().isEmpty() && text.children().isEmpty());
    }

    @Override
    public void sendMessage(CommandSender sender, Component component) {
        if (sender == null || isEmpty(component)) {
            return;
        }
        sender.sendMessage(component);
    }

    @Override
    public void sendActionBar(Player player, Component component) {
        // Null sends an empty action bar, which replaces any action-bar text currently shown.
        player.sendActionBar(component == null ? Component.empty() : component);
    }

    @Override
    public void showTitle(Player player, Component title, Component subtitle, int fadeInTicks, int stayTicks, int fadeOutTicks) {
        player.showTitle(Title.title(
                title == null ? Component.empty() : title,
                subtitle == null ? Component.empty() : subtitle,
                Title.Times.times(ticks(fadeInTicks), ticks(stayTicks), ticks(fadeOutTicks))));
    }

    private static Duration ticks(int count) {
        // One tick is 50 ms and negative counts clamp to zero: 20 ticks gives 1000 ms, and -5
        // gives 0.
        return Duration.ofMillis(Math.max(0, count) * 50L);
    }

    @Override
    public void clearTitle(Player player) {
        player.clearTitle();
    }

    // --- Boss bars ---

    @Override
    public void showBossBar(Player player, BossBar bar) {
        player.showBossBar(bar);
    }

    @Override
    public void hideBossBar(Player player, BossBar bar) {
        player.hideBossBar(bar);
    }

    // --- Items ---

    /**
     * Item names and lore render italic by default, so every item text this plugin sets is
     * non-italic unless the component says otherwise.
     */
    private static Component itemText(Component component) {
        // Adds ITALIC false only when the component sets no italic state itself, so an explicit
        // italic is kept.
        return component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    @Override
    public void displayName(ItemMeta meta, Component component) {
        // Null clears the custom name; any other component gets the non-italic default first.
        meta.displayName(component == null ? null : itemText(component));
    }

    @Override
    public Component displayName(ItemMeta meta) {
        return meta == null || !meta.hasDisplayName() ? null : meta.displayName();
    }

    @Override
    public void lore(ItemMeta meta, List<Component> lines) {
        // Null or empty input removes the lore entirely rather than storing an empty list.
        if (lines == null || lines.isEmpty()) {
            meta.lore(null);
            return;
        }
        List<Component> rendered = new ArrayList<>(lines.size());
        for (Component line : lines) {
            // Null entries become empty lines, so the positions of the other lines are kept.
            rendered.add(itemText(line == null ? Component.empty() : line));
        }
        meta.lore(rendered);
    }

    @Override
    public List<Component> lore(ItemMeta meta) {
        return meta == null || !meta.hasLore() ? null : meta.lore();
    }

    // --- Inventories ---

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return Bukkit.createInventory(holder, size, title == null ? Component.empty() : title);
    }

    @Override
    public InventoryHolder holder(Inventory inventory) {
        // The false argument asks Paper not to snapshot the holder's block state, avoiding that
        // copy.
        return inventory.getHolder(false);
    }

    @Override
    public BlockState state(Block block) {
        // Returns the state without a snapshot, per Paper's getState(false).
        return block.getState(false);
    }

    // --- Scoreboards ---

    @Override
    public Objective registerObjective(Scoreboard scoreboard, String name, Component displayName) {
        // Objectives always use the dummy criterion, so their scores change only when the plugin
        // sets them.
        return scoreboard.registerNewObjective(name, Criteria.DUMMY, displayName == null ? Component.empty() : displayName);
    }

    @Override
    public void objectiveTitle(Objective objective, Component title) {
        objective.displayName(title == null ? Component.empty() : title);
    }

    @Override
    public void hideScoreNumbers(Objective objective, boolean hidden) {
        // A blank number format hides the numbers; null resets them to the server's default
        // format.
        objective.numberFormat(hidden ? NumberFormat.blank() : null);
    }

    @Override
    public void teamPrefix(Team team, Component prefix) {
        team.prefix(prefix == null ? Component.empty() : prefix);
    }

    @Override
    public void teamSuffix(Team team, Component suffix) {
        team.suffix(suffix == null ? Component.empty() : suffix);
    }

    @Override
    public Component teamPrefix(Team team) {
        return team.prefix();
    }

    @Override
    public Component teamSuffix(Team team) {
        return team.suffix();
    }

    @Override
    public void teamColor(Team team, NamedTextColor color) {
        team.color(color);
    }

    @Override
    public TextColor teamColor(Team team) {
        // Checks hasColor first, so a team without a colour yields null.
        return team.hasColor() ? team.color() : null;
    }

    @Override
    public Component teamDisplayName(Team team) {
        return team.displayName();
    }

    @Override
    public void teamDisplayName(Team team, Component displayName) {
        team.displayName(displayName == null ? Component.empty() : displayName);
    }

    // --- Signs ---

    @Override
    public void signLine(SignSide side, int line, Component component) {
        side.line(line, component == null ? Component.empty() : component);
    }

    @Override
    public String signLine(SignChangeEvent event, int line) {
        Component component = event.line(line);
        // A missing line reads as an empty string, and the plain serializer drops any styling.
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public void signLine(SignChangeEvent event, int line, Component component) {
        event.line(line, component == null ? Component.empty() : component);
    }

    @Override
    public void customName(Nameable nameable, Component component) {
        nameable.customName(component);
    }

    @Override
    public Component customName(Nameable nameable) {
        return nameable.customName();
    }

    @Override
    public void displayText(TextDisplay display, Component component) {
        // Overrides the legacy-string default, so the component is stored with its full
        // formatting.
        display.text(component);
    }

    /** Moves via the Paper pathfinder. */
    @Override
    public boolean moveTo(Mob mob, Location location, double speed) {
        // Returns the pathfinder's own result, which is false when no path to the location was
        // found.
        return mob.getPathfinder().moveTo(location, speed);
    }

    @Override
    public OfflinePlayer cachedOfflinePlayer(String name) {
        // Null or empty names return null without any lookup; otherwise only players the server
        // has cached are returned.
        return (name == null || name.isEmpty()) ? null : Bukkit.getOfflinePlayerIfCached(name);
    }

    // --- Async world access ---

    /** Delegates to Paper's async chunk loading. */
    @Override
    public CompletableFuture<Chunk> chunkAsync(World world, int x, int z, boolean generate) {
        return world.getChunkAtAsync(x, z, generate);
    }

    /** Delegates to Paper's async teleport. */
    @Override
    public CompletableFuture<Boolean> teleportAsync(Entity entity, Location location) {
        return entity.teleportAsync(location);
    }

    // --- Async chat ---

    @Override
    public void registerChat(JavaPlugin plugin, EventPriority priority, ChatHook hook) {
        chat.register(plugin, priority, hook);
    }

    /**
     * Registers spawn protection through Paper's dedicated event, falling back to the Spigot
     * listener, and item-frame protection where its event exists.
     */
    @Override
    public void registerPlatformListeners(JavaPlugin plugin) {
        // Paper's own spawn event is preferred, and the Spigot listener is the fallback. With
        // neither available, only a warning is logged and spawn setting is left unprotected.
        if (PaperSpawnListener.available()) {
            Bukkit.getPluginManager().registerEvents(new PaperSpawnListener(), plugin);
        } else if (SpigotSpawnListener.available()) {
            // No PlayerSetSpawnEvent on this server.
            Bukkit.getPluginManager().registerEvents(
                    new SpigotSpawnListener(), plugin);
        } else {
            plugin.getLogger().warning("No spawn-change event on this server: beds and anchors can set a "
                    + "spawn inside game worlds (respawns there are still redirected).");
        }
        // Only where the dedicated event exists; checked before the listener class is loaded.
        if (PaperItemFrameListener.available()) {
            // Built only after available() succeeds, because registering its handler needs the
            // event class to exist.
            Bukkit.getPluginManager().registerEvents(new PaperItemFrameListener(plugin), plugin);
        }
    }

}
