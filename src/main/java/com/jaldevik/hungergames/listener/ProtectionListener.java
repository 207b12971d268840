/*
 * Decides, for each world-interaction event, whether the acting player is restricted and cancels
 * the event if so. A player counts as restricted when they are in the lobby of a dedicated server
 * without editing rights, or are a participant who is not alive or whose game is outside a combat
 * phase. Every handler runs at HIGH priority and skips events that are already cancelled.
 * Teleports and portals are checked against game worlds instead, and the static helpers let other
 * code reach the last constructed instance and clear ender pearls.
 */
package com.jaldevik.hungergames.listener;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.game.GamePhase;
import com.jaldevik.hungergames.kit.KitMenu;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.world.MapWorlds;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketEntityEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerPickupArrowEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.inventory.InventoryHolder;

/**
 * Rules enforcement: keeps restricted players (lobby, waiting room, dead or
 * spectating) from interacting with the world, and guards teleports and portals
 * into game worlds.
 */
public final class ProtectionListener implements Listener {

    /** Blocks that hold items or other contents without necessarily being an inventory holder. */
    private static final Set<String> ITEM_HOLDERS = Set.of(
            "FLOWER_POT", "DECORATED_POT", "CHISELED_BOOKSHELF", "JUKEBOX", "LECTERN",
            "CAMPFIRE", "SOUL_CAMPFIRE", "COMPOSTER", "CAULDRON",
            "WATER_CAULDRON", "LAVA_CAULDRON", "POWDER_SNOW_CAULDRON",
            "BEEHIVE", "BEE_NEST", "ENDER_CHEST", "RESPAWN_ANCHOR",
            "VAULT", "CRAFTER"
    );

    /** Blocks that can be trampled. */
    private static final Set<String> TRAMPLE = Set.of("FARMLAND", "TURTLE_EGG", "SNIFFER_EGG");

    private final HungerGamesPlugin plugin;

    /**
     * Prefix that calledByThisPlugin matches stack-frame class names against; LISTENER_PACKAGE is
     * carved out of it.
     */
    private static final String OWN_PACKAGE = "com.jaldevik.hungergames.";

    /** Classes of this package do not count as the plugin itself causing a teleport. */
    private static final String LISTENER_PACKAGE = OWN_PACKAGE + "listener.";

    public ProtectionListener(HungerGamesPlugin plugin) {
        this.plugin = plugin;
        // Publishes this instance for the static isRestricted; if more than one listener is
        // constructed, the last one wins.
        active = this;
    }

    /* === Static access === */

    // The registered instance that the static isRestricted check delegates to.
    private static volatile ProtectionListener active;

    /** Whether the player is a participant HG itself restricts right now. */
    public static boolean isRestricted(Player player) {
        // Reads the volatile field once, so the null check and the call use the same instance;
        // before any construction the result is false.
        ProtectionListener them = active;
        return them != null && player != null && them.restricted(player);
    }

    /* === Player state === */

    /** The game this player participates in, or {@code null}. */
    Game gameOf(Player player) {
        // Looks the player up by UUID in the plugin's game registry, so every check below sees the
        // same membership.
        return plugin.games().gameOf(player.getUniqueId());
    }

    /** Whether the player may edit the lobby: an admin in creative mode. */
    boolean canEditLobby(Player player) {
        // Both conditions are required, so an admin in survival mode in the lobby is still
        // restricted there.
        return player.hasPermission("hg.admin") && player.getGameMode() == GameMode.CREATIVE;
    }

    /** Whether the player is in the lobby of a dedicated server. */
    boolean inLobby(Player player) {
        // This does not check editing rights; callers combine it with canEditLobby where an
        // editing admin must pass.
        return gameOf(player) == null
                && !MapWorlds.isEditorWorld(player.getWorld())
                && plugin.games().dedicated();
    }

    /**
     * Whether HG denies this player interaction with the world: outside editor worlds,
     * a non-editing player in the lobby of a dedicated server, or a game participant
     * who is not alive or whose game is not in a combat phase.
     */
    boolean restricted(Player player) {
        // Editor worlds free everyone, including game participants, before any game state is
        // consulted.
        if (MapWorlds.isEditorWorld(player.getWorld())) {
            return false;
        }
        Game game = gameOf(player);
        // Outside a game, players are restricted only on a dedicated server; on a shared server
        // they interact freely.
        if (game == null) return plugin.games().dedicated() && !canEditLobby(player);
        // A living participant in a non-combat phase such as waiting is restricted, and so is a
        // dead participant during combat. Only alive-and-combat passes.
        return !game.isAlive(player.getUniqueId()) || !game.phase().isCombat();
    }

    /** Whether the player's game is still waiting or loading. */
    boolean inWaitingRoom(Player player) {
        Game game = gameOf(player);
        return game != null
                && (game.phase() == GamePhase.WAITING || game.phase() == GamePhase.LOADING);
    }

    /* === Blocks and entities === */

    /** A block that stores items or other contents. */
    static boolean holdsItems(Block block) {
        // A null block holds nothing, which lets callers pass possibly missing blocks directly.
        if (block == null) return false;
        String name = block.getType().name();
        // The set is matched on material names, so no Material constant is referenced and a name
        // unknown to the running server never matches. The platform state lookup comes last, so
        // the cheaper string tests short-circuit it.
        return ITEM_HOLDERS.contains(name)
                || name.startsWith("POTTED_")
                || name.endsWith("SHULKER_BOX")
                || Platform.get().state(block) instanceof InventoryHolder;
    }

    /** A block that can be trampled. */
    static boolean isTrample(Block block) {
        // Matches on names in the same way as holdsItems; null gives false.
        return block != null && TRAMPLE.contains(block.getType().name());
    }

    /** The player behind the entity: the player itself, a projectile's shooter or a TNT's source. */
    static Player playerBehind(Entity entity) {
        // Only a Player shooter or source counts: a skeleton's arrow or TNT lit by a dispenser
        // yields null. A null entity falls through every instanceof test to null.
        if (entity instanceof Player player) return player;
        if (entity instanceof Projectile projectile
                && projectile.getShooter() instanceof Player shooter) return shooter;
        if (entity instanceof TNTPrimed tnt
                && tnt.getSource() instanceof Player source) return source;
        return null;
    }

    /** Whether the entity carries NPC metadata. */
    private static boolean isNpc(Entity entity) {
        // Tests only for the presence of an "NPC" metadata key, not its value.
        return entity.hasMetadata("NPC");
    }

    /* === The player interacts === */

    /** Whether a restricted player's use of the entity is blocked; outside games NPCs stay usable. */
    private boolean blockEntityUse(Player player, Entity entity) {
        if (!restricted(player)) return false;
        // A restricted lobby player may still click NPCs, but a restricted participant is blocked
        // even for NPCs, because their game is non-null.
        return !isNpc(entity) || gameOf(player) != null;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        if (blockEntityUse(event.getPlayer(), event.getRightClicked())) event.setCancelled(true);
    }

    /**
     * The at-entity event has its own handler list in Bukkit, so it is checked separately with the
     * same rule.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteractAtEntity(PlayerInteractAtEntityEvent event) {
        if (blockEntityUse(event.getPlayer(), event.getRightClicked())) event.setCancelled(true);
    }

    /** Restricted players may not manipulate armor stands. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onArmorStand(PlayerArmorStandManipulateEvent event) {
        if (restricted(event.getPlayer())) event.setCancelled(true);
    }

    /** Restricted players may not damage non-player entities other than NPCs. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamageEntity(EntityDamageByEntityEvent event) {
        // Damage dealt to players passes untouched here, whoever causes it.
        if (event.getEntity() instanceof Player) return; // players are not covered here
        // Resolves arrows and TNT to their player, so ranged or explosive damage from a restricted
        // player is stopped as well.
        Player player = playerBehind(event.getDamager());
        if (player == null || !restricted(player)) return;
        // NPCs may be hit even by restricted players.
        if (isNpc(event.getEntity())) return;
        event.setCancelled(true);
    }

    /** Cancels hanging breaks by restricted players and any breaks in frozen game worlds. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakByEntityEvent event) {
        Player player = playerBehind(event.getRemover());
        // A restricted remover is cancelled regardless of world.
        if (player != null && restricted(player)) {
            event.setCancelled(true);
            return;
        }
        // In a game world outside combat every removal is cancelled, even by unrestricted players
        // or non-player entities.
        if (frozenGameWorld(event.getEntity().getWorld())) {
            event.setCancelled(true);
        }
    }

    /** Cancels hanging breaks without a remover in frozen game worlds. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingBreakOther(HangingBreakEvent event) {
        // If a by-entity event reaches this handler, it returns at once, leaving that case to
        // onHangingBreak.
        if (event instanceof HangingBreakByEntityEvent) return; // handled above
        if (frozenGameWorld(event.getEntity().getWorld())) {
            event.setCancelled(true);
        }
    }

    /** Whether the world is a game world whose game is not in a combat phase. */
    private boolean frozenGameWorld(World world) {
        // Non-game worlds are never frozen. A game world with no registered game is not frozen
        // either.
        if (!MapWorlds.isGameWorld(world)) return false;
        Game game = plugin.games().gameInWorld(world);
        // For example, a game in its waiting phase freezes its world, and one in a combat phase
        // does not.
        return game != null && !game.phase().isCombat();
    }

    /** Prevents restricted players from placing hanging entities. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingPlace(HangingPlaceEvent event) {
        Player player = event.getPlayer();
        // The event may carry no player, such as a dispenser placement; those placements are let
        // through.
        if (player != null && restricted(player)) event.setCancelled(true);
    }

    /** Prevents restricted players from placing entities. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPlace(EntityPlaceEvent event) {
        Player player = event.getPlayer();
        // Placements without a player pass, as with hanging entities.
        if (player != null && restricted(player)) event.setCancelled(true);
    }

    /* === Vehicles === */

    /** Prevents restricted players from damaging vehicles. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleDamage(VehicleDamageEvent event) {
        // A missing attacker, such as environmental damage, makes playerBehind return null, so the
        // event passes.
        Player player = playerBehind(event.getAttacker());
        if (player != null && restricted(player)) event.setCancelled(true);
    }

    /** Prevents restricted players from destroying vehicles. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleDestroy(VehicleDestroyEvent event) {
        Player player = playerBehind(event.getAttacker());
        if (player != null && restricted(player)) event.setCancelled(true);
    }

    /* === Picking up === */

    /** Restricted players pick up no items. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        // Mobs picking items up are not affected.
        if (!(event.getEntity() instanceof Player player)) return;
        if (restricted(player)) event.setCancelled(true);
    }

    /** Restricted players pick up no arrows. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickupArrow(PlayerPickupArrowEvent event) {
        if (restricted(event.getPlayer())) event.setCancelled(true);
    }

    /* === Buckets and projectiles === */

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // Buckets follow the general restriction rule: emptying, filling and capturing entities
        // are all blocked for restricted players.
        if (restricted(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        if (restricted(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketEntity(PlayerBucketEntityEvent event) {
        if (restricted(event.getPlayer())) event.setCancelled(true);
    }

    /** Restricted game participants launch no projectiles. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLaunch(ProjectileLaunchEvent event) {
        if (!(event.getEntity().getShooter() instanceof Player player)) return;
        // Only participants are checked, so restricted lobby players who are in no game may still
        // throw projectiles.
        if (gameOf(player) != null && restricted(player)) event.setCancelled(true);
    }

    /* === Inventory and hand === */

    /** Locks the swap key in the waiting room and for non-editing lobby players. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        // Waiting-room players are locked regardless of permissions; in the lobby, creative admins
        // keep the key.
        if (inWaitingRoom(player) || (inLobby(player) && !canEditLobby(player))) {
            event.setCancelled(true);
        }
    }

    /** Blocks inventory drags in the waiting room and in the lobby's own inventory; kit menus are exempt. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Kit menu drags pass first, so kit selection works even in the waiting room.
        if (Platform.get().holder(event.getInventory()) instanceof KitMenu) return;
        // Because of the grouping, a drag in the waiting room is blocked in any inventory, but a
        // drag in the lobby is blocked only in the CRAFTING view, which is the player's own
        // inventory.
        if (inWaitingRoom(player) || (inLobby(player) && !canEditLobby(player)
                && event.getInventory().getType() == InventoryType.CRAFTING)) {
            event.setCancelled(true);
        }
    }

    /**
     * Whether the player may not open an ender chest: always blocked in games and game
     * worlds, blocked for non-editing lobby players, allowed in editor worlds.
     */
    boolean enderChestBlocked(Player player) {
        // Ender chests are allowed in editor worlds even for participants.
        if (MapWorlds.isEditorWorld(player.getWorld())) return false;
        if (gameOf(player) == null && !MapWorlds.isGameWorld(player.getWorld())) {
            // Outside games and game worlds, only non-editing lobby players are blocked. On a
            // non-dedicated server inLobby is false, so the chest opens.
            return inLobby(player) && !canEditLobby(player);
        }
        // Reached by any participant, even a living one during combat, and by anyone standing in a
        // game world.
        return true;
    }

    void denyEnderChest(Player player) {
        // Feedback is given only from the cancelling path in onInventoryOpen.
        plugin.msg().send(player, "rules.ender-chest-blocked");
        plugin.msg().playSound(player, "action-denied", "block.note_block.bass 0.6 0.8");
    }

    /** Blocks ender chests where they are not allowed and world inventories for restricted players. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        // Ender chests return here even when allowed, so the world-inventory rule below never
        // applies to them.
        if (event.getInventory().getType() == InventoryType.ENDER_CHEST) {
            if (enderChestBlocked(player)) {
                event.setCancelled(true);
                denyEnderChest(player);
            }
            return;
        }
        InventoryHolder holder = Platform.get().holder(event.getInventory());
        // Player inventories and menus have non-world holders, so restricted players can still
        // open those.
        if (isWorldInventory(holder) && restricted(player)) {
            event.setCancelled(true);
        }
    }

    /**
     * Whether the inventory belongs to the world rather than to a player or a menu:
     * a block, a double chest or a non-player entity.
     */
    @SuppressWarnings("PatternValueHoldsNull")
    private static boolean isWorldInventory(InventoryHolder holder) {
        // A switch with type patterns throws on a null selector, so null is handled before the
        // switch.
        if (holder == null) return false;
        return switch (holder) {
            case BlockState state -> true;       // chest, barrel, furnace, container
            case DoubleChest chest -> true;
            case Entity entity -> !(entity instanceof Player); // chest cart, horse
            default -> false;                    // menus and other holders
        };
    }

    /* === Teleports === */

    /**
     * Guards teleports into game worlds by players not involved in that game, stops
     * non-alive participants from pearling within their game world, and keeps
     * spectators in their game world unless a command or plugin moves them.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        PlayerTeleportEvent.TeleportCause cause = event.getCause();
        // A missing destination leaves target null, so none of the world comparisons below match
        // it.
        World target = event.getTo() == null ? null : event.getTo().getWorld();

        if (MapWorlds.isGameWorld(target)) {
            Game targetGame = plugin.games().gameInWorld(target);
            // "Involves" covers any tie to the game, so spectators of that game count as their
            // own, not only living players.
            boolean own = targetGame != null && targetGame.involves(id);

            // Outsiders are cancelled unless allowedEntry grants them entry, and the return skips
            // the spectator check.
            if (!own && !allowedEntry(player, cause, target)) {
                event.setCancelled(true);
                return;
            }
            // Participants that are not alive may not use ender pearls in their game world.
            if (own && cause == PlayerTeleportEvent.TeleportCause.ENDER_PEARL && !targetGame.isAlive(id)) {
                event.setCancelled(true);
                return;
            }
        }

        // Spectators stay in their game world unless a command or plugin moves them.
        Game game = gameOf(player);
        // Both the game world and spectator status are needed; a game with no world never holds
        // spectators here.
        if (game != null && game.world() != null && game.isSpectator(id)) {
            // Teleports within the game world, or with no target, are untouched; only leaving the
            // world is guarded.
            if (target != null && !game.world().equals(target)) {
                if (cause == PlayerTeleportEvent.TeleportCause.COMMAND
                        || cause == PlayerTeleportEvent.TeleportCause.PLUGIN) return;
                event.setCancelled(true);
            }
        }
    }

    /**
     * Whether somebody outside the game may enter a game world: admins by command or
     * plugin, others only by a plugin teleport within the same world or one caused by
     * this plugin.
     */
    private static boolean allowedEntry(Player player,
            PlayerTeleportEvent.TeleportCause cause, World target) {
        // Causes other than PLUGIN or COMMAND, such as ENDER_PEARL or SPECTATE, never let an
        // outsider in.
        if (cause != PlayerTeleportEvent.TeleportCause.PLUGIN
                && cause != PlayerTeleportEvent.TeleportCause.COMMAND) return false;
        // Admins may enter by command or plugin without further checks.
        if (player.hasPermission("hg.admin")) return true;
        // A non-admin using COMMAND stops here. From here on only PLUGIN teleports remain.
        if (cause != PlayerTeleportEvent.TeleportCause.PLUGIN) return false;

        // A plugin teleport within a world the player already stands in passes without a stack
        // walk.
        if (player.getWorld().equals(target)) return true;
        // For example, another plugin moving a non-admin from the lobby into a game world fails
        // unless one of this plugin's classes outside the listener package is on the stack.
        return calledByThisPlugin();
    }

    /** Whether a class of this plugin outside the listener package is on the current call stack. */
    private static boolean calledByThisPlugin() {
        // The whole stack is walked and filtered by class name. Listener classes are excluded,
        // because this handler itself is always on the stack and would otherwise match.
        return StackWalker.getInstance().walk(frames -> frames
                .map(StackWalker.StackFrame::getClassName)
                .anyMatch(name -> name.startsWith(OWN_PACKAGE)
                        && !name.startsWith(LISTENER_PACKAGE)));
    }

    /* === Portals === */

    /** Blocks portal travel from or to game worlds. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerPortal(PlayerPortalEvent event) {
        // Both leaving and entering a game world by portal are cancelled, for participants and
        // outsiders alike.
        if (touchesGameWorld(event.getFrom(), event.getTo())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPortal(EntityPortalEvent event) {
        // The same rule applies to non-player entities, so mobs and items cannot carry through
        // portals either.
        if (touchesGameWorld(event.getFrom(), event.getTo())) event.setCancelled(true);
    }

    /**
     * Either end may be null, and each end is null-checked on its own before its world is tested.
     */
    private static boolean touchesGameWorld(Location from, Location to) {
        // Only portals touching a game world are game rules.
        return (from != null && MapWorlds.isGameWorld(from.getWorld()))
                || (to != null && MapWorlds.isGameWorld(to.getWorld()));
    }

    /* === Ender pearls === */

    /** Removes all ender pearls of the player in the given world and returns their number. */
    static int removePearls(Player player, World world) {
        // With a missing player or world nothing is scanned, and 0 is returned.
        if (player == null || world == null) return 0;
        int removed = 0;
        for (EnderPearl pearl : world.getEntitiesByClass(EnderPearl.class)) {
            // Shooters are compared by UUID rather than by object, so pearls thrown before a
            // reconnect still match the current player object.
            if (pearl.getShooter() instanceof Player shooter
                    && shooter.getUniqueId().equals(player.getUniqueId())) {
                pearl.remove();
                removed++;
            }
        }
        // For example, two of the player's pearls and one from someone else in the world remove
        // two pearls and return 2.
        return removed;
    }

    /** Removes all ender pearls of the player from each game world. */
    static void removePearlsInGameWorlds(Player player) {
        // Every loaded world is scanned, and the counts from removePearls are discarded.
        for (World world : Bukkit.getWorlds()) {
            if (MapWorlds.isGameWorld(world)) removePearls(player, world);
        }
    }

}
