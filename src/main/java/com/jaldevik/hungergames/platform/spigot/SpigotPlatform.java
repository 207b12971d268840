/*
 * Adapts the game's platform-neutral text, scoreboard, item and world calls to a Spigot server.
 * Chat, action bar, title and boss bar output goes to one SpigotOutput, chosen at construction
 * from a config.yml setting. Item, inventory, scoreboard, sign and entity-name text is converted
 * to and from section-sign strings by SpigotText. Item names and lore that legacy text cannot hold
 * are first offered to CraftItemText and only then flattened. Work that must touch the server runs
 * on the main thread through onMain or supplyOnMain, and close only logs a failure of the output.
 */
package com.jaldevik.hungergames.platform.spigot;

import com.jaldevik.hungergames.platform.Platform;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.sign.SignSide;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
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
 * Platform binding for Spigot: chat, titles and boss bars go through a {@link SpigotOutput}; item, inventory,
 * scoreboard and sign text uses the legacy section-sign format.
 */
public final class SpigotPlatform implements Platform {

  /**
   * Fallback lengths for team prefixes and suffixes, tried in this order by limited only after the
   * setter rejects the full text; TITLE_LIMITS does the same for objective and team display names.
   */
  private static final int[] TEAM_AFFIX_LIMITS = {64, 16};
  private static final int[] TITLE_LIMITS = {128, 32};

  private final JavaPlugin plugin;
  /**
   * Chosen once in the constructor and never replaced; every chat, action bar, title and boss bar
   * call goes through it.
   */
  private final SpigotOutput output;
  private final SpigotChat chat;

  public SpigotPlatform(JavaPlugin plugin) {
    this.plugin = plugin;
    // The setting is read from the file on disk, not from the plugin's loaded configuration
    // object, so a missing file simply means auto.
    this.output = createOutput(plugin, readOutputSetting(plugin));
    this.chat = new SpigotChat(plugin);
  }

  /** Reads {@code platform.spigot-text} straight from the saved config.yml; "auto" when missing or unreadable. */
  private static String readOutputSetting(JavaPlugin plugin) {
    try {
      File file = new File(plugin.getDataFolder(), "config.yml");
      if (!file.isFile()) {
        return "auto";
      }
      // The value is trimmed and lower-cased, so " Bukkit " still selects the Bukkit output; a
      // load or parse failure lands in the catch below and also yields auto.
      return YamlConfiguration.loadConfiguration(file)
          .getString("platform.spigot-text", "auto")
          .trim()
          .toLowerCase(Locale.ROOT);
    } catch (RuntimeException ignored) {
      return "auto";
    }
  }

  private static SpigotOutput createOutput(JavaPlugin plugin, String setting) {
    // Only the exact value bukkit skips the Adventure output; auto and any other or misspelled
    // value try it first.
    if (setting.equals("bukkit")) {
      return new BukkitOutput();
    }
    try {
      return new AdventureOutput(plugin);
    } catch (Throwable t) {
      // Every other Throwable, including linkage errors, is logged and answered with the Bukkit
      // output so the plugin keeps running; only VirtualMachineError, such as running out of
      // memory, is rethrown.
      if (t instanceof VirtualMachineError) {
        throw (VirtualMachineError) t;
      }
      plugin.getLogger().log(Level.SEVERE,
          "adventure-platform-bukkit could not start; chat, titles and boss bars use the Bukkit API instead "
              + "(config.yml platform.spigot-text: bukkit hides this message).",
          t);
      return new BukkitOutput();
    }
  }

  @Override
  public String name() {
    return "Spigot";
  }

  /** Name of the selected text output. */
  public String outputName() {
    return output.name();
  }

  @Override
  public boolean isPaper() {
    return false;
  }

  @Override
  public void close() {
    // A failure while closing is logged as a warning and not thrown, so the caller's own shutdown
    // continues.
    try {
      output.close();
    } catch (RuntimeException e) {
      plugin.getLogger().log(Level.WARNING, "Could not close the Spigot text output", e);
    }
  }

  // ---- Threading ----

  /** Runs on Bukkit's main thread; inline when already there or when the plugin is off. */
  private void onMain(Runnable action) {
    // Bukkit's scheduler does not accept tasks from a disabled plugin, so during shutdown the
    // action runs on the calling thread instead.
    if (Bukkit.isPrimaryThread() || !plugin.isEnabled()) {
      action.run();
      return;
    }
    try {
      // The task runs on a later tick, so a caller off the main thread returns before the action
      // has happened.
      Bukkit.getScheduler().runTask(plugin, action);
    } catch (RuntimeException ignored) {
      action.run(); // the scheduler refused the task: run it inline
    }
  }

  /** Runs on Bukkit's main thread and delivers the result as a future; inline when already there. */
  private <T> CompletableFuture<T> supplyOnMain(Supplier<T> task) {
    CompletableFuture<T> future = new CompletableFuture<>();
    // Any exception or error from the task completes the future exceptionally instead of escaping,
    // so callers see failures only through the returned future.
    Runnable action = () -> {
      try {
        future.complete(task.get());
      } catch (Throwable t) {
        future.completeExceptionally(t);
      }
    };
    // Already on the main thread, the task runs at once and the future is complete before it is
    // returned.
    if (Bukkit.isPrimaryThread()) {
      action.run();
      return future;
    }
    try {
      Bukkit.getScheduler().runTask(plugin, action);
    } catch (RuntimeException e) {
      // Unlike onMain, a refused task is not run inline: the future fails with the scheduler's
      // exception.
      future.completeExceptionally(e);
    }
    return future;
  }

  // ---- Text output ----

  /** True for null, {@link Component#empty()} and an empty text node without children. */
  private static boolean isEmpty(Component component) {
    // For example Component.text("") with no children counts as empty, but an empty text node with
    // a child, even an empty child, does not.
    return component == null
        || component.equals(Component.empty())
        || component instanceof TextComponent text && text.content().isEmpty() && text.children().isEmpty();
  }

  @Override
  public void sendMessage(CommandSender to, Component message) {
    // Null recipients and empty messages are dropped before anything is scheduled.
    if (to == null || isEmpty(message)) {
      return;
    }
    onMain(() -> {
      // Checked inside the task because a player can leave between the call and the scheduled run.
      if (to instanceof Player p && !p.isOnline()) {
        return;
      }
      output.sendMessage(to, message);
    });
  }

  @Override
  public void sendActionBar(Player to, Component message) {
    if (to == null) {
      return;
    }
    // Unlike sendMessage, a null or empty message is not dropped: it is sent as an empty
    // component.
    Component text = message == null ? Component.empty() : message;
    onMain(() -> {
      if (to.isOnline()) {
        output.sendActionBar(to, text);
      }
    });
  }

  @Override
  public void showTitle(Player to, Component title, Component subtitle, int fadeIn, int stay, int fadeOut) {
    // A null title or subtitle becomes an empty component; this call is passed straight to the
    // output on the calling thread, with no onMain step or online check.
    output.showTitle(to, title == null ? Component.empty() : title,
        subtitle == null ? Component.empty() : subtitle, fadeIn, stay, fadeOut);
  }

  @Override
  public void clearTitle(Player to) {
    output.clearTitle(to);
  }

  @Override
  public void showBossBar(Player to, BossBar bar) {
    output.showBossBar(to, bar);
  }

  @Override
  public void hideBossBar(Player to, BossBar bar) {
    output.hideBossBar(to, bar);
  }

  // ---- Items ----

  /** Item text is not italic unless the component sets italic itself. */
  private static Component itemText(Component component) {
    // decorationIfAbsent only fills an unset italic state, so a component already marked italic
    // true or false keeps its own setting.
    return component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
  }

  @Override
  public void displayName(ItemMeta meta, Component component) {
    if (component == null) {
      meta.setDisplayName(null);
      return;
    }
    Component text = itemText(component);
    // Rich text goes through CraftItemText where possible, otherwise down to a legacy line.
    if (SpigotText.needsJson(text) && CraftItemText.displayName(meta, text, plugin.getLogger())) {
      return;
    }
    // Reached for plain text, or when CraftItemText.displayName returns false; parts only JSON can
    // hold are flattened by SpigotText, so a translatable name becomes readable text such as its
    // fallback.
    meta.setDisplayName(SpigotText.itemLine(text));
  }

  @Override
  public Component displayName(ItemMeta meta) {
    if (meta == null || !meta.hasDisplayName()) {
      return null;
    }
    // The rich reader is asked first, and the legacy display name is parsed only when it returns
    // null.
    Component rich = CraftItemText.displayName(meta, plugin.getLogger());
    return rich != null ? rich : SpigotText.parse(meta.getDisplayName());
  }

  @Override
  public void lore(ItemMeta meta, List<Component> lines) {
    // A null or empty list removes the lore entirely rather than setting an empty one.
    if (lines == null || lines.isEmpty()) {
      meta.setLore(null);
      return;
    }
    List<Component> rich = new ArrayList<>(lines.size());
    boolean needsJson = false;
    for (Component line : lines) {
      // A null line becomes an empty line so the other lines keep their positions.
      Component text = itemText(line == null ? Component.empty() : line);
      // One line that needs JSON is enough to send the whole list through CraftItemText, so all
      // lines are written the same way.
      needsJson |= SpigotText.needsJson(text);
      rich.add(text);
    }
    if (needsJson && CraftItemText.lore(meta, rich, plugin.getLogger())) {
      return;
    }
    // Fallback when no line needs JSON or CraftItemText.lore returns false: every line, rich or
    // not, is converted with itemLine.
    List<String> legacy = new ArrayList<>(rich.size());
    for (Component line : rich) {
      legacy.add(SpigotText.itemLine(line));
    }
    meta.setLore(legacy);
  }

  @Override
  public List<Component> lore(ItemMeta meta) {
    if (meta == null || !meta.hasLore()) {
      return null;
    }
    // Rich lore wins; the legacy list is parsed only when the rich reader returns null, and each
    // legacy line becomes its own component.
    List<Component> rich = CraftItemText.lore(meta, plugin.getLogger());
    if (rich != null) {
      return rich;
    }
    List<String> lore = meta.getLore();
    if (lore == null) {
      return null;
    }
    List<Component> legacy = new ArrayList<>(lore.size());
    for (String line : lore) {
      legacy.add(SpigotText.parse(line));
    }
    return legacy;
  }

  // ---- Inventories ----

  @Override
  public Inventory createInventory(InventoryHolder holder, int size, Component title) {
    // The title is flattened to legacy text; a null title gives an empty title string.
    return Bukkit.createInventory(holder, size, SpigotText.legacy(title));
  }

  @Override
  public InventoryHolder holder(Inventory inventory) {
    return inventory.getHolder();
  }

  // ---- Blocks ----

  @Override
  public BlockState state(Block block) {
    return block.getState();
  }

  // ---- Scoreboard ----

  /** Tries the full text first, then cuts it with {@link SpigotText#limit} to each limit in turn. */
  private static void limited(String text, int[] limits, Consumer<String> set) {
    // The full text is always tried first, so the limits only matter when the setter throws
    // IllegalArgumentException.
    try {
      set.accept(text);
      return;
    } catch (IllegalArgumentException tooLong) {
      for (int limit : limits) {
        // Limits the text already fits are skipped: a rejected 100-character title skips 128 and
        // is cut straight to 32.
        if (text.length() > limit) {
          try {
            set.accept(SpigotText.limit(text, limit));
            return;
          } catch (IllegalArgumentException ignored) {
            // try the next, tighter limit
          }
        }
      }
      // If every cut is also rejected, the first exception is rethrown, so the caller sees the
      // error for the untrimmed text.
      throw tooLong;
    }
  }

  @Override
  public Objective registerObjective(Scoreboard board, String name, Component displayName) {
    // A one-element array holds the objective because the lambda cannot assign a local; it
    // receives whichever registration attempt succeeded.
    final Objective[] objective = new Objective[1];
    limited(SpigotText.legacy(displayName), TITLE_LIMITS,
        title -> objective[0] = board.registerNewObjective(name, Criteria.DUMMY, title));
    return objective[0];
  }

  @Override
  public void objectiveTitle(Objective objective, Component title) {
    limited(SpigotText.legacy(title), TITLE_LIMITS, objective::setDisplayName);
  }

  @Override
  public void hideScoreNumbers(Objective objective, boolean hide) {
    // Score numbers always render here.
  }

  @Override
  public void teamPrefix(Team team, Component prefix) {
    limited(SpigotText.legacy(prefix), TEAM_AFFIX_LIMITS, team::setPrefix);
  }

  @Override
  public void teamSuffix(Team team, Component suffix) {
    limited(SpigotText.legacy(suffix), TEAM_AFFIX_LIMITS, team::setSuffix);
  }

  @Override
  public Component teamPrefix(Team team) {
    return SpigotText.parse(team.getPrefix());
  }

  @Override
  public Component teamSuffix(Team team) {
    return SpigotText.parse(team.getSuffix());
  }

  @Override
  public void teamColor(Team team, NamedTextColor color) {
    ChatColor chatColor = ChatColor.RESET;
    if (color != null) {
      // NamedTextColor keys such as dark_red upper-case to a ChatColor constant name such as
      // DARK_RED; a null key or an unknown name leaves RESET.
      String key = NamedTextColor.NAMES.key(color);
      try {
        if (key != null) {
          chatColor = ChatColor.valueOf(key.toUpperCase(Locale.ROOT));
        }
      } catch (IllegalArgumentException ignored) {
        // no such ChatColor: fall back to RESET
      }
    }
    // A null colour also ends here with RESET.
    team.setColor(chatColor);
  }

  @Override
  public TextColor teamColor(Team team) {
    try {
      ChatColor color = team.getColor();
      // Formatting codes and RESET are not colours, so they read back as null, as does a missing
      // colour.
      return color != null && color.isColor()
          ? NamedTextColor.NAMES.value(color.name().toLowerCase(Locale.ROOT))
          : null;
    } catch (IllegalStateException ignored) {
      // An IllegalStateException from getColor also reads as null instead of reaching the caller.
      return null;
    }
  }

  @Override
  public Component teamDisplayName(Team team) {
    // A null or empty display name parses to Component.empty(), not null, and team prefixes and
    // suffixes behave the same way.
    return SpigotText.parse(team.getDisplayName());
  }

  @Override
  public void teamDisplayName(Team team, Component displayName) {
    limited(SpigotText.legacy(displayName), TITLE_LIMITS, team::setDisplayName);
  }

  // ---- Signs - legacy colour codes and plain lines ----

  @Override
  public void signLine(SignSide side, int line, Component text) {
    // Written as legacy section-sign text; a null component writes an empty line.
    side.setLine(line, SpigotText.legacy(text));
  }

  @Override
  public String signLine(SignChangeEvent event, int line) {
    String raw = event.getLine(line);
    // Colour codes are stripped and a missing line becomes an empty string, so callers compare
    // plain text only.
    return raw == null ? "" : ChatColor.stripColor(raw);
  }

  @Override
  public void signLine(SignChangeEvent event, int line, Component text) {
    event.setLine(line, SpigotText.legacy(text));
  }

  // ---- Entities ----

  @Override
  public void customName(Nameable entity, Component name) {
    // A null name clears the custom name; any other component is stored as legacy text.
    entity.setCustomName(name == null ? null : SpigotText.legacy(name));
  }

  @Override
  public Component customName(Nameable entity) {
    String raw = entity.getCustomName();
    // No custom name reads back as null, unlike team text, which reads back as an empty component.
    return raw == null ? null : SpigotText.parse(raw);
  }

  @Override
  public boolean moveTo(Mob mob, Location target, double speed) {
    // Not supported here.
    return false;
  }

  // ---- Players ----

  @Override
  public OfflinePlayer cachedOfflinePlayer(String name) {
    // Only players online right now resolve.
    return name == null || name.isEmpty() ? null : Bukkit.getPlayerExact(name);
  }

  // ---- Worlds ----

  @Override
  public CompletableFuture<Chunk> chunkAsync(World world, int x, int z, boolean generate) {
    // The chunk is fetched synchronously on the main thread; when generate is false and the chunk
    // was never generated, the future completes with null instead.
    return supplyOnMain(() -> generate || world.isChunkGenerated(x, z) ? world.getChunkAt(x, z) : null);
  }

  @Override
  public CompletableFuture<Boolean> teleportAsync(Entity entity, Location to) {
    // Completes with teleport's own success flag, or exceptionally if teleport throws.
    return supplyOnMain(() -> entity.teleport(to));
  }

  // ---- Chat ----

  @Override
  public void registerChat(JavaPlugin plugin, EventPriority priority, ChatHook hook) {
    // Registration uses the plugin passed in here, not the field.
    chat.register(plugin, priority, hook);
  }

  // ---- Listeners ----

  @Override
  public void registerPlatformListeners(JavaPlugin plugin) {
    // Without PlayerSpawnChangeEvent the listener is skipped with a warning.
    if (SpigotSpawnListener.available()) {
      // The availability check comes first because registering the listener resolves its handler's
      // PlayerSpawnChangeEvent parameter, which fails where that class is absent.
      Bukkit.getPluginManager().registerEvents(new SpigotSpawnListener(), plugin);
    } else {
      plugin.getLogger().warning(
          "PlayerSpawnChangeEvent is missing on this server: beds and anchors can set a spawn inside "
              + "game worlds (respawns there are still redirected).");
    }
  }
}
