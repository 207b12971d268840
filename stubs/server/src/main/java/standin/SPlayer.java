/* Stand-in for the Minecraft server: an online player; what reaches them prints as "[name] ..." lines. */
package standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A player. Chat and titles print as {@code [alice] text}, {@code [alice title] text}, ... through
 * {@link Out}. Damage to zero health runs the death path (PlayerDeathEvent, death message as an
 * INFO line, drops unless inventory is kept) and an immediate respawn (PlayerRespawnEvent, then the
 * player stands at the event's place with full health). Permissions are those of {@link SPermissible}.
 */
public class SPlayer extends SLivingEntity implements Player {
    private final String name;
    private final SPlayerInventory inventory;
    private Component displayName;
    private Component listName;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int foodLevel = 20;
    private float saturation = 5;
    private float exhaustion;
    private float exp;
    private int level;
    private boolean allowFlight;
    private boolean flying;
    private boolean sneaking;
    private boolean sprinting;
    private boolean onGround = true;
    private Location compassTarget;
    private Location respawnLocation;
    private Scoreboard scoreboard = SScoreboardManager.get().getMainScoreboard();
    private SInventoryView openView;
    private SInventoryView ownView;
    /** The ender chest's contents, opened by {@code use} on an ender chest block. */
    final SInventory enderChest = new SInventory(this, org.bukkit.event.inventory.InventoryType.ENDER_CHEST, 27, "Ender Chest");
    private InetSocketAddress address;
    private final Map<UUID, Set<Plugin>> hidden = new HashMap<>();
    private final List<BossBar> adventureBars = new CopyOnWriteArrayList<>();
    private final Player.Spigot spigot = new Player.Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            Out.to(name, null, BaseComponent.toLegacyText(components));
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            Out.to(name, position == ChatMessageType.ACTION_BAR ? "actionbar" : null, BaseComponent.toLegacyText(components));
        }
    };

    /** A player of that name (UUID from the name), standing at the main world's spawn. */
    public SPlayer(String name) {
        super(StandInServer.uuidOf(name));
        this.name = name;
        this.inventory = new SPlayerInventory(this);
        this.equipment = new SEquipment(inventory);
        SWorld main = StandInServer.get().mainWorld();
        if (main != null) {
            place(main.getSpawnLocation());
        }
        try {
            address = new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- identity ---

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return StandInServer.get().player(getUniqueId()) == this;
    }

    @Override
    public boolean isValid() {
        return !isDead() && isOnline();
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    public void setAddress(InetSocketAddress address) {
        this.address = address;
    }

    @Override
    public com.destroystokyo.paper.profile.PlayerProfile getPlayerProfile() {
        return new SPlayerProfile(getUniqueId(), name);
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? name : LegacyComponentSerializer.legacySection().serialize(displayName);
    }

    public void setDisplayName(String name) {
        displayName = name == null ? null : LegacyComponentSerializer.legacySection().deserialize(name);
    }

    public Component displayName() {
        return displayName == null ? Component.text(name) : displayName;
    }

    public void displayName(Component name) {
        displayName = name;
    }

    public String getPlayerListName() {
        return listName == null ? name : LegacyComponentSerializer.legacySection().serialize(listName);
    }

    public void setPlayerListName(String name) {
        listName = name == null ? null : LegacyComponentSerializer.legacySection().deserialize(name);
    }

    public Component playerListName() {
        return listName == null ? Component.text(name) : listName;
    }

    public void playerListName(Component name) {
        listName = name;
    }

    // --- permissions ---

    public boolean isOp() {
        return StandInServer.get().ops().contains(getUniqueId());
    }

    public void setOp(boolean value) {
        StandInServer.get().setOp(getUniqueId(), value);
    }

    @Override
    public boolean hasPermission(String name) {
        return SPermissible.has(isOp(), name);
    }

    @Override
    public boolean isPermissionSet(String name) {
        return SPermissible.isSet(isOp(), name);
    }

    // --- what the player is shown ---

    @Override
    public void sendMessage(String message) {
        Out.to(name, null, message);
    }

    @Override
    public void sendMessage(Component message) {
        Out.to(name, null, message);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        Out.to(name, null, message);
    }

    @Override
    public void sendMessage(Component message, ChatType.Bound boundChatType) {
        Out.to(name, null, message);
    }

    @Override
    public void sendActionBar(Component message) {
        Out.to(name, "actionbar", message);
    }

    @Override
    public void showTitle(Title title) {
        title(Out.plain(title.title()), Out.plain(title.subtitle()));
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        title(Out.plain(title), Out.plain(subtitle));
    }

    private void title(String title, String subtitle) {
        if (!title.isEmpty()) {
            Out.to(name, "title", title);
        }
        if (!subtitle.isEmpty()) {
            Out.to(name, "subtitle", subtitle);
        }
    }

    /**
     * Both clearTitle and resetTitle do nothing here, since titles are only printed; the server
     * sends the client packets to clear or reset them.
     */
    @Override
    public void clearTitle() {
    }

    @Override
    public void resetTitle() {
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (!adventureBars.contains(bar)) {
            adventureBars.add(bar);
            if (!Out.plain(bar.name()).isEmpty()) {
                Out.to(name, "bossbar", bar.name());
            }
        }
    }

    @Override
    public void hideBossBar(BossBar bar) {
        adventureBars.remove(bar);
    }

    /** The adventure boss bars shown to this player, oldest first. */
    public List<BossBar> adventureBars() {
        return new ArrayList<>(adventureBars);
    }

    @Override
    public void playSound(Sound sound) {
        Out.to(name, "sound", sound.name().asString());
    }

    /**
     * The position is ignored here and the sound prints as any other; the server plays it at those
     * coordinates.
     */
    @Override
    public void playSound(Sound sound, double x, double y, double z) {
        playSound(sound);
    }

    @Override
    public void playSound(Sound sound, Sound.Emitter emitter) {
        playSound(sound);
    }

    /**
     * Location, volume and pitch are ignored; only the sound name prints.
     */
    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        Out.to(name, "sound", sound);
    }

    /**
     * Offsets and extra are ignored and only the particle, count and position print, where the
     * server spawns the spread particles.
     */
    @Override
    public void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        Out.to(name, "particle", particle.name().toLowerCase(java.util.Locale.ROOT) + " x" + count + " at " + SWorld.xyz(x, y, z));
    }

    @Override
    public Player.Spigot spigot() {
        return spigot;
    }

    /** Prints the kick; the player leaves as on the console's quit (quit event). */
    @Override
    public void kickPlayer(String message) {
        Out.to(name, "kick", message == null ? "" : message);
        Console.quit(this);
    }

    // --- plugin messages ---

    /** The channels the connection listens on (the proxy's). */
    @Override
    public Set<String> getListeningPluginChannels() {
        return StandInServer.get().messenger().listening();
    }

    /** Sent, as on a server, only on a channel the connection listens on ("BungeeCord" is bungeecord:main). */
    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // Unlike the server, which throws ChannelNotRegisteredException, no check is made that the
        // source plugin registered the channel as outgoing.
        if (getListeningPluginChannels().contains(channel.equals("BungeeCord") ? "bungeecord:main" : channel)) {
            StandInServer.get().messenger().send(this, source, channel, message);
        }
    }

    // --- visibility ---

    @Override
    public boolean canSee(Player player) {
        return !hidden.containsKey(player.getUniqueId());
    }

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        if (player != this) {
            hidden.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>()).add(plugin);
        }
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        Set<Plugin> by = hidden.get(player.getUniqueId());
        if (by != null && by.remove(plugin) && by.isEmpty()) {
            hidden.remove(player.getUniqueId());
        }
    }

    // --- inventories ---

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Opens a view of that inventory (the one open before closes); null when the open event was cancelled. */
    @Override
    public InventoryView openInventory(Inventory top) {
        if (openView != null) {
            closeInventory(InventoryCloseEvent.Reason.OPEN_NEW);
        }
        SInventoryView view = new SInventoryView(this, top);
        InventoryOpenEvent event = StandInServer.get().call(new InventoryOpenEvent(view));
        if (event.isCancelled()) {
            return null;
        }
        openView = view;
        return view;
    }

    @Override
    public void closeInventory() {
        closeInventory(InventoryCloseEvent.Reason.PLUGIN);
    }

    /** Closes the open view (close event); an item on the cursor goes back into the inventory or drops. */
    public void closeInventory(InventoryCloseEvent.Reason reason) {
        SInventoryView view = openView;
        if (view == null) {
            return;
        }
        StandInServer.get().call(new InventoryCloseEvent(view, reason));
        openView = null;
        ItemStack cursor = view.getCursor();
        view.setCursor(null);
        if (cursor != null) {
            for (ItemStack left : inventory.addItem(cursor).values()) {
                world.dropItemNaturally(getLocation(), left);
            }
        }
    }

    /** The open view, or the player's own inventory view when nothing is open. */
    @Override
    public InventoryView getOpenInventory() {
        if (openView != null) {
            return openView;
        }
        if (ownView == null) {
            ownView = new SInventoryView(this, null);
        }
        return ownView;
    }

    /** Whether a view other than the player's own is open. */
    public boolean hasOpenInventory() {
        return openView != null;
    }

    @Override
    public ItemStack getItemOnCursor() {
        ItemStack cursor = getOpenInventory().getCursor();
        return cursor == null ? new ItemStack(org.bukkit.Material.AIR) : cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        getOpenInventory().setCursor(item);
    }

    /**
     * Does nothing here; the server resends the inventory contents to the client.
     */
    public void updateInventory() {
    }

    /**
     * Nothing is written here, where the server saves the player's data to disk.
     */
    @Override
    public void saveData() {
    }

    // --- moving ---

    /** Teleport: PlayerTeleportEvent (cancellable, its target may change), then the move; an open inventory closes. */
    @Override
    public boolean teleport(Location to) {
        return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (dead || to == null || to.getWorld() == null) {
            return false;
        }
        PlayerTeleportEvent event = StandInServer.get().call(new PlayerTeleportEvent(this, getLocation(), to.clone(), cause));
        if (event.isCancelled() || event.getTo() == null) {
            return false;
        }
        leaveVehicle();
        closeInventory(InventoryCloseEvent.Reason.TELEPORT);
        moveTo(event.getTo());
        return true;
    }

    /** The player stands there now (no move or teleport event); a new world fires PlayerChangedWorldEvent. */
    public void moveTo(Location to) {
        World from = world;
        place(to);
        if (from != null && from != world) {
            StandInServer.get().call(new PlayerChangedWorldEvent(this, from));
        }
    }

    // --- damage, death and respawn ---

    @Override
    double defaultBase(org.bukkit.attribute.Attribute attribute) {
        return switch (attribute.getKey().getKey()) {
            case "movement_speed" -> 0.1;
            case "attack_damage" -> 1;
            default -> super.defaultBase(attribute);
        };
    }

    /** Creative and spectator players take only void damage. */
    @Override
    boolean immune(DamageCause cause) {
        return (gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR) && cause != DamageCause.VOID
                || super.immune(cause);
    }

    /**
     * PlayerDeathEvent (drops: the inventory, unless the world keeps inventories; keepInventory from
     * the world's rule), its death message as an INFO line, the drops at the spot, then the respawn.
     */
    @Override
    public void die(Entity killerEntity) {
        if (dead) {
            return;
        }
        health = 0;
        boolean keep = Boolean.TRUE.equals(world.gameRule("keepInventory", "keep_inventory"));
        List<ItemStack> drops = new ArrayList<>();
        if (!keep) {
            for (ItemStack item : inventory.getContents()) {
                if (item != null && !item.getType().isAir()) {
                    drops.add(item);
                }
            }
        }
        String message = killerEntity == null ? name + " died"
                : name + " was slain by " + (killerEntity instanceof SPlayer p ? p.getName() : ((SEntity) killerEntity).getName());
        // Dropped experience is always 0 and the message is only "died" or "was slain by", while
        // the server works out the experience and picks among many death messages.
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, 0, message);
        event.setKeepInventory(keep);
        event.setKeepLevel(keep);
        StandInServer.get().call(event);
        if (event.isCancelled()) {
            return;
        }
        dead = true;
        closeInventory(InventoryCloseEvent.Reason.DEATH);
        Component said = event.deathMessage();
        if (said != null && !Out.plain(said).isEmpty()) {
            Out.log(Level.INFO, Out.plain(said));
        }
        if (!event.getKeepInventory()) {
            inventory.clear();
        }
        if (!event.getKeepLevel()) {
            level = event.getNewLevel();
            exp = 0;
        }
        dropAll(event.getDrops());
        // Respawn follows at once; on the server the player stays dead until the client asks to
        // respawn.
        respawn();
    }

    /** PlayerRespawnEvent at the respawn point (else the main world's spawn), full health, then there. */
    public void respawn() {
        Location at = respawnLocation != null ? respawnLocation.clone() : StandInServer.get().mainWorld().getSpawnLocation();
        PlayerRespawnEvent event = StandInServer.get().call(new PlayerRespawnEvent(this, at, respawnLocation != null,
                false, PlayerRespawnEvent.RespawnReason.DEATH));
        dead = false;
        health = getMaxHealth();
        absorption = 0;
        foodLevel = 20;
        saturation = 5;
        exhaustion = 0;
        fireTicks = 0;
        fallDistance = 0;
        killer = null;
        clearPotionEffects();
        moveTo(event.getRespawnLocation());
    }

    public Location getRespawnLocation() {
        return respawnLocation == null ? null : respawnLocation.clone();
    }

    public void setRespawnLocation(Location location) {
        respawnLocation = location == null ? null : location.clone();
    }

    public Location getBedSpawnLocation() {
        return getRespawnLocation();
    }

    public void setBedSpawnLocation(Location location) {
        setRespawnLocation(location);
    }

    // --- game mode, food, experience, flight, posture ---

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    /** As on a server: creative may fly, spectators fly, survival and adventure stop flying. */
    @Override
    public void setGameMode(GameMode value) {
        // No PlayerGameModeChangeEvent is fired here, unlike the server, where that event can
        // cancel the change.
        gameMode = value;
        allowFlight = value == GameMode.CREATIVE || value == GameMode.SPECTATOR;
        flying = value == GameMode.SPECTATOR || flying && allowFlight;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int value) {
        foodLevel = value;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float value) {
        saturation = value;
    }

    public float getExhaustion() {
        return exhaustion;
    }

    public void setExhaustion(float value) {
        exhaustion = value;
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float value) {
        exp = value;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int value) {
        level = value;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean value) {
        allowFlight = value;
        if (!value) {
            flying = false;
        }
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        flying = value;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean value) {
        sneaking = value;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean value) {
        sprinting = value;
    }

    @Override
    public boolean isOnGround() {
        return onGround;
    }

    public void setOnGround(boolean value) {
        onGround = value;
    }

    public Location getCompassTarget() {
        return compassTarget != null ? compassTarget.clone() : world.getSpawnLocation();
    }

    @Override
    public void setCompassTarget(Location location) {
        compassTarget = location == null ? null : location.clone();
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    @Override
    public String toString() {
        return "SPlayer{" + name + "}";
    }
}
