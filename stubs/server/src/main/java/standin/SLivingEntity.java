/* Stand-in for the Minecraft server: a living entity (health, attributes, potion effects, gear, damage and death). */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Damage fires EntityDamageEvent (EntityDamageByEntityEvent with a damager) and, unless cancelled,
 * takes the final damage off the health; at zero health {@link #die(Entity)} runs. Potion effects
 * count their duration down with the server ticks.
 */
public abstract class SLivingEntity extends SEntity implements org.bukkit.entity.LivingEntity {
    double health = 20;
    double absorption;
    private final Map<Attribute, SAttributeInstance> attributes = new ConcurrentHashMap<>();
    /** Effects with the tick they were added. */
    private final Map<PotionEffectType, Object[]> effects = new ConcurrentHashMap<>();
    boolean ai = true;
    boolean canPickupItems;
    boolean removeWhenFarAway = true;
    boolean collidable = true;
    boolean invisible;
    int noDamageTicks;
    int maximumNoDamageTicks = 20;
    SPlayer killer;
    SEquipment equipment;

    protected SLivingEntity() {
    }

    protected SLivingEntity(java.util.UUID id) {
        super(id);
    }

    // --- attributes and health ---

    /** The base value an attribute starts with on this kind of entity: the attribute's default unless overridden. */
    double defaultBase(Attribute attribute) {
        return ((SAttribute) attribute).defaultValue();
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, a -> new SAttributeInstance(a, defaultBase(a)));
    }

    /** Attributes changed from their default value, as "key value" (for the console's look). */
    List<String> changedAttributes() {
        List<String> out = new ArrayList<>();
        for (SAttributeInstance a : attributes.values()) {
            if (a.getValue() != a.getDefaultValue()) {
                out.add(a.getAttribute().getKey().getKey() + " " + a.getValue());
            }
        }
        return out;
    }

    /** The max_health attribute's value. */
    public double getMaxHealth() {
        return getAttribute(Attribute.MAX_HEALTH).getValue();
    }

    @Override
    public double getHealth() {
        return Math.min(health, getMaxHealth());
    }

    /** As on a server: outside 0..max is refused, and 0 kills. */
    @Override
    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + ", but was " + health);
        }
        this.health = health;
        if (health == 0) {
            die(killer);
        }
    }

    /** Dead once removed or at zero health (as during the death events). */
    @Override
    public boolean isDead() {
        return dead || health <= 0;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && health > 0;
    }

    @Override
    public double getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(double amount) {
        absorption = amount;
    }

    // --- damage and death ---

    @Override
    public void damage(double amount) {
        hurt(new EntityDamageEvent(this, DamageCause.CUSTOM, amount), null);
    }

    @Override
    public void damage(double amount, Entity source) {
        if (source == null) {
            damage(amount);
            return;
        }
        DamageCause cause = source instanceof Projectile ? DamageCause.PROJECTILE : DamageCause.ENTITY_ATTACK;
        hurt(new EntityDamageByEntityEvent(source, this, cause, amount), source);
    }

    /** Damage of another cause (fall, lava, void...), as the console's damage line gives it. */
    public void damage(double amount, DamageCause cause) {
        hurt(new EntityDamageEvent(this, cause, amount), null);
    }

    /** Whether this entity takes no damage of that cause (invulnerable: everything but the void). */
    boolean immune(DamageCause cause) {
        return invulnerable && cause != DamageCause.VOID;
    }

    /** Fires the event; unless cancelled the final damage is taken (absorption first), dying at zero. */
    boolean hurt(EntityDamageEvent event, Entity damager) {
        if (dead || health <= 0 || immune(event.getCause())) {
            return false;
        }
        StandInServer.get().call(event);
        if (event.isCancelled()) {
            return false;
        }
        lastDamageCause = event;
        if (damager instanceof SPlayer p) {
            killer = p;
        } else if (damager instanceof Projectile pr && pr.getShooter() instanceof SPlayer p) {
            killer = p;
        }
        double left = event.getFinalDamage();
        double fromAbsorption = Math.min(absorption, left);
        absorption -= fromAbsorption;
        health = Math.max(0, getHealth() - (left - fromAbsorption));
        if (health <= 0) {
            die(damager instanceof Projectile pr && pr.getShooter() instanceof Entity shooter ? shooter : damager);
        }
        return true;
    }

    /** Items dropped on death: gear whose drop chance is 1 (a chance below that is left out). */
    List<ItemStack> deathDrops() {
        List<ItemStack> drops = new ArrayList<>();
        if (equipment != null) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                try {
                    ItemStack item = equipment.getItem(slot);
                    if (item != null && !item.getType().isAir() && equipment.getDropChance(slot) >= 1f) {
                        drops.add(item);
                    }
                } catch (IllegalArgumentException ignored) {
                    // a slot this entity has not
                }
            }
        }
        return drops;
    }

    /** Death: EntityDeathEvent; unless cancelled its drops fall at the spot and the entity is gone. */
    public void die(Entity killer) {
        if (dead) {
            return;
        }
        health = 0;
        EntityDeathEvent event = StandInServer.get().call(new EntityDeathEvent(this, deathDrops(), 0));
        if (event.isCancelled()) {
            return;
        }
        dropAll(event.getDrops());
        remove();
    }

    void dropAll(List<ItemStack> drops) {
        for (ItemStack item : drops) {
            if (item != null && !item.getType().isAir()) {
                world.dropItemNaturally(getLocation(), item);
            }
        }
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = (SPlayer) killer;
    }

    public int getNoDamageTicks() {
        return noDamageTicks;
    }

    @Override
    public void setNoDamageTicks(int value) {
        noDamageTicks = value;
    }

    public int getMaximumNoDamageTicks() {
        return maximumNoDamageTicks;
    }

    public void setMaximumNoDamageTicks(int ticks) {
        maximumNoDamageTicks = ticks;
    }

    // --- potion effects ---

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), new Object[]{effect, StandInServer.get().currentTick()});
        return true;
    }

    /** The effect as it is now: its duration less the ticks since it was added; null once run out. */
    private PotionEffect now(PotionEffectType type) {
        Object[] e = effects.get(type);
        if (e == null) {
            return null;
        }
        PotionEffect effect = (PotionEffect) e[0];
        if (effect.isInfinite()) {
            return effect;
        }
        int left = (int) (effect.getDuration() - (StandInServer.get().currentTick() - (long) e[1]));
        if (left <= 0) {
            effects.remove(type, e);
            return null;
        }
        return new PotionEffect(type, left, effect.getAmplifier(), effect.isAmbient(), effect.hasParticles(), effect.hasIcon());
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        List<PotionEffect> list = new ArrayList<>();
        for (PotionEffectType type : effects.keySet()) {
            PotionEffect e = now(type);
            if (e != null) {
                list.add(e);
            }
        }
        return list;
    }

    @Override
    public PotionEffect getPotionEffect(PotionEffectType type) {
        return now(type);
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return now(type) != null;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    void clearPotionEffects() {
        effects.clear();
    }

    // --- gear, eyes, flags ---

    public EntityEquipment getEquipment() {
        if (equipment == null) {
            equipment = new SEquipment();
        }
        return equipment;
    }

    public double getEyeHeight() {
        return 1.62;
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, getEyeHeight(), 0);
    }

    /** The first block with a collision along the line of sight, within the distance; null if none. */
    @Override
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        Vector dir = eye.getDirection();
        for (double d = 0; d <= maxDistance; d += 0.05) {
            int bx = (int) Math.floor(eye.getX() + dir.getX() * d);
            int by = (int) Math.floor(eye.getY() + dir.getY() * d);
            int bz = (int) Math.floor(eye.getZ() + dir.getZ() * d);
            if (world.typeAt(bx, by, bz).isSolid()) {
                return world.getBlockAt(bx, by, bz);
            }
        }
        return null;
    }

    @Override
    public boolean hasAI() {
        return ai;
    }

    @Override
    public void setAI(boolean value) {
        ai = value;
    }

    public boolean getCanPickupItems() {
        return canPickupItems;
    }

    @Override
    public void setCanPickupItems(boolean value) {
        canPickupItems = value;
    }

    public boolean getRemoveWhenFarAway() {
        return removeWhenFarAway;
    }

    @Override
    public void setRemoveWhenFarAway(boolean value) {
        removeWhenFarAway = value;
    }

    public boolean isCollidable() {
        return collidable;
    }

    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }
}
