/*
 * Implements two abilities that go beyond a plain effect: a pulse that makes nearby enemies glow
 * and reports the nearest one's distance, and a decoy armour stand dressed as the caster. Each
 * decoy is tracked in a map keyed by its stand's UUID. A single repeating task starts with the
 * first decoy and cancels itself once the map empties. On each run it expires decoys and turns
 * them toward the nearest enemy. Event handlers shield tagged stands from damage, manipulation and
 * drops, and a hit from another player can pop a decoy. Constructing an instance registers it as a
 * listener immediately.
 */
package com.jaldevik.hungergames.power;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.EulerAngle;

/**
 * Powers that need more than a simple effect on the caster: the tracker pulse and the decoy clone.
 */
final class ExtraPowers implements Listener {

    /**
     * Decoys only turn toward enemies closer than this, compared squared (576) against squared
     * distances.
     */
    private static final double DECOY_LOOK_RANGE = 24.0;
    /**
     * Used both as the initial delay and the period of the decoy check, so expiry can lag by up to
     * this many ticks.
     */
    private static final long DECOY_CHECK_TICKS = 5L;
    /**
     * Every slot is locked against both taking and placing, so players can neither strip the decoy
     * nor add gear to it.
     */
    private static final EquipmentSlot[] DECOY_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.HAND, EquipmentSlot.OFF_HAND
    };

    private final HungerGamesPlugin plugin;
    private final NamespacedKey decoyKey;
    /**
     * Filled by decoy and emptied by remove, onDecoyDeath and stop; checkDecoys treats an empty
     * map as the signal to stop its timer.
     */
    private final Map<UUID, Decoy> decoys = new HashMap<>();
    /**
     * Null whenever no timer is scheduled, which lets startTask avoid creating a second one.
     */
    private BukkitTask task;

    ExtraPowers(HungerGamesPlugin plugin) {
        this.plugin = plugin;
        // isDecoy checks this persistent tag rather than the map, so handlers recognise decoy
        // stands even when they have no tracking entry.
        this.decoyKey = new NamespacedKey(plugin, "hg_decoy");
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    // ===================================================================== TRACKER PULSE

    /**
     * Applies the glowing effect for {@code seconds} to every enemy within {@code radius} blocks
     * and tells the caster how many were revealed and how far the nearest one is.
     */
    boolean trackerPulse(Player player, Game game, int radius, int seconds) {
        Location origin = player.getLocation();
        // The radius is cast to double before squaring, so large values cannot overflow int;
        // radius 30 gives 900.
        double radiusSq = (double) radius * radius;
        int revealed = 0;
        double nearestSq = Double.MAX_VALUE;
        List<Player> betrayed = new ArrayList<>();
        for (LivingEntity enemy : game.enemiesOf(player)) {
            // Bukkit throws when measuring distance across worlds, so enemies in other worlds are
            // skipped first.
            if (enemy.getWorld() != player.getWorld()) continue;
            double distSq = enemy.getLocation().distanceSquared(origin);
            if (distSq > radiusSq) continue;
            // Enemies the glow could not be applied to are neither counted nor used for the
            // nearest distance.
            if (!Effects.apply(enemy, "glowing", seconds, 1, false)) continue;
            // Record when this enemy's pulse glow ends.
            enemy.setMetadata("hg_pulse_glow_until", new FixedMetadataValue(
                    plugin, System.currentTimeMillis() + seconds * 1000L));
            nearestSq = Math.min(nearestSq, distSq);
            revealed++;
            // Only player enemies are notified; other living enemies glow without a message.
            if (enemy instanceof Player other) betrayed.add(other);
        }
        // When nothing was revealed, the caster gets the denial message and sound and the method
        // returns false.
        if (revealed == 0) {
            deny(player, "power.tracker_pulse.no-target", "radius", radius);
            return false;
        }
        plugin.msg().send(player, "power.tracker_pulse.used",
                "count", revealed, "seconds", seconds, "distance", (int) Math.round(Math.sqrt(nearestSq)));
        plugin.msg().playSound(player, "power-pulse", "block.beacon.activate 0.8 1.8");
        for (Player other : betrayed) {
            plugin.msg().send(other, "power.tracker_pulse.target", "player", player.getName(), "seconds", seconds);
            plugin.msg().playSound(other, "power-pulse-target", "block.note_block.chime 1 0.6");
        }
        return true;
    }

    // ================================================================== STEALTH DECOY

    boolean decoy(Player player, Game game, ConfigurationSection section, int seconds, int vanishSeconds) {
        // Pitch is zeroed so the stand's body stays level; dress applies the owner's pitch to the
        // head pose instead.
        Location spot = player.getLocation().clone();
        spot.setPitch(0f);
        boolean showStand = section.getBoolean("show-stand", false);
        ArmorStand stand = null;
        try {
            // The consumer runs before the stand is added to the world, so it appears already
            // tagged, named and equipped.
            stand = spot.getWorld().spawn(spot, ArmorStand.class, s -> dress(s, player, showStand));
        } catch (RuntimeException ignored) {
            // A failed spawn is reported to the player as no space.
        }
        // Stand is null when spawning threw; a non-valid stand is removed before denying, so no
        // untracked stand is left behind.
        if (stand == null || !stand.isValid()) {
            if (stand != null) stand.remove();
            deny(player, "power.decoy.no-space");
            return false;
        }
        // Expiry is in wall-clock milliseconds; with 10 seconds it is now plus 10000.
        decoys.put(stand.getUniqueId(), new Decoy(stand, player, game, System.currentTimeMillis() + seconds * 1000L));
        startTask();
        // The invisibility result is ignored; the decoy is already registered either way.
        Effects.apply(player, "invisibility", vanishSeconds, 1, false);
        plugin.msg().send(player, "power.decoy.used", "seconds", seconds, "invisible", vanishSeconds);
        plugin.msg().playSound(player, "power-decoy", "entity.illusioner.prepare_mirror 1 1.2");
        return true;
    }

    private void dress(ArmorStand stand, Player owner, boolean showStand) {
        // Non-persistent stands are not saved with their chunk, so a decoy cannot survive an
        // unload.
        stand.setPersistent(false);
        stand.getPersistentDataContainer().set(decoyKey, PersistentDataType.BYTE, (byte) 1);
        // Only the stand's body is hidden; the nametag and copied equipment stay visible.
        stand.setVisible(showStand);
        stand.setArms(true);
        stand.setBasePlate(false);
        stand.setSilent(true);
        stand.setCanPickupItems(false);
        Platform.get().customName(stand, Msg.color(plugin.msg().raw("power.decoy.nametag",
                "player", owner.getName())));
        stand.setCustomNameVisible(true);

        // Head pitch follows the owner's, clamped to +/-60 degrees.
        float pitch = Math.min(60f, Math.max(-60f, owner.getLocation().getPitch()));
        stand.setHeadPose(new EulerAngle(Math.toRadians(pitch), 0, 0));

        EntityEquipment source = owner.getEquipment();
        EntityEquipment standGear = stand.getEquipment();
        // Either equipment object may be null, in which case the stand keeps no gear.
        if (source != null && standGear != null) {
            ItemStack helmet = source.getHelmet();
            // A bare-headed owner is shown with their own player head so the decoy still shows
            // their face.
            standGear.setHelmet(isEmpty(helmet) ? head(owner) : copy(helmet));
            standGear.setChestplate(copy(source.getChestplate()));
            standGear.setLeggings(copy(source.getLeggings()));
            standGear.setBoots(copy(source.getBoots()));
            standGear.setItemInMainHand(copy(source.getItemInMainHand()));
            standGear.setItemInOffHand(copy(source.getItemInOffHand()));
        }

        for (EquipmentSlot slot : DECOY_SLOTS) {
            // Each slot is tried separately, so a failure on one slot does not skip the others.
            try {
                stand.addEquipmentLock(slot, ArmorStand.LockType.REMOVING_OR_CHANGING);
                stand.addEquipmentLock(slot, ArmorStand.LockType.ADDING_OR_CHANGING);
            } catch (Throwable ignored) {
                // Skipped where equipment locks are unavailable.
            }
        }
    }

    private static boolean isEmpty(ItemStack item) {
        // Null and any air type both count as empty.
        return item == null || item.getType().isAir();
    }

    private static ItemStack copy(ItemStack item) {
        // Cloning gives the stand its own stacks; returning null for empty leaves that slot clear.
        return isEmpty(item) ? null : item.clone();
    }

    private static ItemStack head(Player owner) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        if (head.getItemMeta() instanceof SkullMeta meta) {
            // If setting the profile throws, setOwningPlayer is used instead; without a SkullMeta
            // the plain head is returned.
            try {
                meta.setOwnerProfile(owner.getPlayerProfile());
            } catch (Throwable ignored) {
                meta.setOwningPlayer(owner);
            }
            head.setItemMeta(meta);
        }
        return head;
    }

    /** True for an armour stand tagged as an HG decoy. */
    boolean isDecoy(Entity entity) {
        // Checks only the persistent tag, not whether the stand is still tracked.
        return entity instanceof ArmorStand
                && entity.getPersistentDataContainer().has(decoyKey, PersistentDataType.BYTE);
    }

    private void startTask() {
        if (task != null) return;
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::checkDecoys, DECOY_CHECK_TICKS, DECOY_CHECK_TICKS);
    }

    private void checkDecoys() {
        long now = System.currentTimeMillis();
        // A snapshot is iterated because remove deletes from the map during the loop.
        for (Decoy decoy : new ArrayList<>(decoys.values())) {
            Player owner = Bukkit.getPlayer(decoy.owner);
            // The owner counts as active only while online, alive in the decoy's game and in a
            // combat phase; failing any of these ends the decoy.
            boolean ownerActive = owner != null && owner.isOnline()
                    && decoy.game.isAlive(decoy.owner) && decoy.game.phase().isCombat();
            if (!decoy.stand.isValid() || !ownerActive || now >= decoy.expiry) {
                remove(decoy, true);
                // Only an active owner receives the ended message, so a decoy that ends because
                // its owner left or died ends silently.
                if (ownerActive) plugin.msg().send(owner, "power.decoy.ended");
                continue;
            }
            // owner is non-null here because ownerActive was true.
            lookAtNearestEnemy(decoy, owner);
        }
        // Cancelling once the map is empty lets startTask schedule a fresh timer for the next
        // decoy.
        if (decoys.isEmpty() && task != null) {
            task.cancel();
            task = null;
        }
    }

    private void lookAtNearestEnemy(Decoy decoy, Player owner) {
        Location standLoc = decoy.stand.getLocation();
        LivingEntity nearest = null;
        // Starting at the range squared means only enemies strictly inside 24 blocks can be
        // chosen.
        double best = DECOY_LOOK_RANGE * DECOY_LOOK_RANGE;
        for (LivingEntity enemy : decoy.game.enemiesOf(owner)) {
            if (enemy.getWorld() != standLoc.getWorld()) continue;
            double distance = enemy.getLocation().distanceSquared(standLoc);
            if (distance < best) {
                best = distance;
                nearest = enemy;
            }
        }
        if (nearest == null) return;
        double dx = nearest.getLocation().getX() - standLoc.getX();
        double dz = nearest.getLocation().getZ() - standLoc.getZ();
        // When the enemy is almost straight above or below (horizontal distance under 0.01
        // blocks), yaw is undefined, so the current rotation is kept.
        if (dx * dx + dz * dz < 0.0001) return;
        // Yaw 0 faces +Z: an enemy at dx 0, dz 5 gives 0, and one at dx -5, dz 0 gives atan2(5,
        // 0), which is 90.
        decoy.stand.setRotation((float) Math.toDegrees(Math.atan2(-dx, dz)), 0f);
    }

    private void remove(Decoy decoy, boolean playEffect) {
        // The entry is dropped first so even an already-dead stand stops being tracked.
        decoys.remove(decoy.stand.getUniqueId());
        if (!decoy.stand.isValid()) return;
        if (playEffect) {
            Location at = decoy.stand.getLocation().add(0, 1, 0);
            // The sound plays one block above the stand's feet, heard only by nearby players.
            plugin.msg().playSound(audienceNear(at), "power-decoy-end", "entity.illusioner.mirror_move 0.8 1.4");
        }
        decoy.stand.remove();
    }

    /** Players within 16 blocks of a location. */
    private static List<Player> audienceNear(Location at) {
        List<Player> audience = new ArrayList<>();
        for (Player candidate : at.getWorld().getPlayers())
            if (candidate.getLocation().distanceSquared(at) <= 256.0) audience.add(candidate);
        return audience;
    }

    void resetPlayer(Player player) {
        // Removes all of this player's decoys without the end sound; the timer stays and cancels
        // itself on its next run if the map is empty.
        if (player == null) return;
        for (Decoy decoy : new ArrayList<>(decoys.values()))
            if (decoy.owner.equals(player.getUniqueId())) remove(decoy, false);
    }

    void stop() {
        // The timer is cancelled before cleanup so checkDecoys cannot run against a half-cleared
        // map.
        if (task != null) task.cancel();
        task = null;
        for (Decoy decoy : new ArrayList<>(decoys.values())) remove(decoy, false);
        decoys.clear();
    }

    // ========================================================================= EVENTS

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onDecoyDamage(EntityDamageEvent event) {
        Entity entity = event.getEntity();
        if (!isDecoy(entity)) return;
        event.setCancelled(true);

        Decoy decoy = decoys.get(entity.getUniqueId());
        // A tagged stand with no tracking entry is removed on its first damage.
        if (decoy == null) {
            entity.remove();
            return;
        }
        // Damage with no entity source, such as fire or falling, is cancelled without popping the
        // decoy.
        if (!(event instanceof EntityDamageByEntityEvent byEntity)) return;
        Player attacker = playerBehind(byEntity.getDamager());
        // Hits from non-players or from the owner leave the decoy standing.
        if (attacker == null || attacker.getUniqueId().equals(decoy.owner)) return;

        // Read on every hit with a default of true; when false, decoys are immune but never
        // popped.
        if (!plugin.getConfig().getBoolean("powers.decoy.break-on-hit", true)) return;
        remove(decoy, true);
        plugin.msg().send(attacker, "power.decoy.popped", "player", decoy.ownerName);
        Player owner = Bukkit.getPlayer(decoy.owner);
        // An offline owner is skipped, and only the attacker is told.
        if (owner != null) plugin.msg().send(owner, "power.decoy.popped-owner",
                "player", attacker.getName());
    }

    /**
     * Projectiles count only when a player shot them; anything else yields null.
     */
    private static Player playerBehind(Entity entity) {
        if (entity instanceof Player player) return player;
        if (entity instanceof Projectile projectile
                && projectile.getShooter() instanceof Player shooter) return shooter;
        return null;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onDecoyManipulate(PlayerArmorStandManipulateEvent event) {
        // Cancelling stops players from swapping items with the decoy.
        if (isDecoy(event.getRightClicked())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onDecoyInteract(PlayerInteractAtEntityEvent event) {
        // Cancelling stops any right-click interaction from acting on the decoy.
        if (isDecoy(event.getRightClicked())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onDecoyDeath(EntityDeathEvent event) {
        if (!isDecoy(event.getEntity())) return;
        event.getDrops().clear();
        event.setDroppedExp(0);
        decoys.remove(event.getEntity().getUniqueId());
    }

    private void deny(Player player, String key, Object... placeholders) {
        // Placeholders are forwarded as alternating name and value arguments, as at the call
        // sites.
        plugin.msg().send(player, key, placeholders);
        plugin.msg().playSound(player, "power-denied", "block.note_block.bass 0.6 0.6");
    }

    /**
     * Owner UUID and name are captured at spawn, so popped messages can still name an owner who
     * has since logged off.
     */
    private static final class Decoy {
        final ArmorStand stand;
        final UUID owner;
        final String ownerName;
        final Game game;
        final long expiry;

        Decoy(ArmorStand stand, Player owner, Game game, long expiry) {
            this.stand = stand;
            this.owner = owner.getUniqueId();
            this.ownerName = owner.getName();
            this.game = game;
            this.expiry = expiry;
        }
    }
}
