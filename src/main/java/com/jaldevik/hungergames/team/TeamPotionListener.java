/*
 * Stops harmful splash and lingering potions from affecting players that the thrower's game
 * protects from friendly fire. Both handlers find the player who threw the potion or owns the
 * cloud, then the game that player is in. They check the effects for a harmful one and only then
 * ask the game's teams about each affected player. Splashes are handled by zeroing the intensity
 * for one entity, clouds by removing the player from the affected list. Non-players and players
 * who are not protected are left alone.
 */
package com.jaldevik.hungergames.team;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.game.Game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionEffectTypeCategory;
import org.bukkit.potion.PotionType;

/**
 * Friendly fire for splash and lingering potions.
 *
 * <p>The game's teams decide whether a hit counts as friendly fire; this listener applies
 * that verdict to thrown splash potions and to lingering clouds. Only potions and clouds
 * from a player in a game, carrying a harmful effect, are filtered.
 */
final class TeamPotionListener implements Listener {

    private final HungerGamesPlugin plugin;

    TeamPotionListener(HungerGamesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * ignoreCancelled skips splashes another handler already cancelled; HIGH runs after lower
     * priorities, so their changes to the affected list are already in place.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSplash(PotionSplashEvent event) {
        if (!(event.getPotion().getShooter() instanceof Player shooter)) return;
        // A null game registry is treated the same as the thrower not being in a game.
        Game game = plugin.games() == null ? null : plugin.games().gameOf(shooter.getUniqueId());
        // Potions with no harmful effect, such as plain healing, reach teammates normally because
        // filtering stops here.
        if (game == null || !harmful(event.getPotion().getEffects())) return;

        // Zero the intensity per protected player, so enemies hit by the same potion are still affected
        for (LivingEntity hit : event.getAffectedEntities()) {
            // Intensity 0 keeps the teammate in the affected set but gives them no effect, while
            // other players keep the intensity Bukkit computed from distance.
            if (hit instanceof Player target && game.teams().blocksFriendlyFire(shooter.getUniqueId(), target.getUniqueId()))
                event.setIntensity(hit, 0.0);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCloud(AreaEffectCloudApplyEvent event) {
        AreaEffectCloud cloud = event.getEntity();
        if (!(cloud.getSource() instanceof Player caster)) return;
        Game game = plugin.games() == null ? null : plugin.games().gameOf(caster.getUniqueId());
        if (game == null || !harmful(cloudEffects(cloud))) return;

        // removeIf edits the event's own list; a cloud fires this event on each application, so
        // the check repeats every time.
        event.getAffectedEntities().removeIf(e ->
                e instanceof Player target
                        && game.teams().blocksFriendlyFire(caster.getUniqueId(), target.getUniqueId()));
    }

    /** Custom effects plus the base potion's own. */
    private static List<PotionEffect> cloudEffects(AreaEffectCloud cloud) {
        // Custom effects are copied into a new list so the base potion's effects can be appended
        // to it.
        List<PotionEffect> out = new ArrayList<>(cloud.getCustomEffects());
        // Any linkage or runtime failure while reading the base type leaves only the custom
        // effects.
        try {
            PotionType base = cloud.getBasePotionType();
            if (base != null) out.addAll(base.getPotionEffects());
        } catch (LinkageError | RuntimeException ignored) {
            // Base potion type unavailable: the custom effects above are all there is
        }
        return out;
    }

    /**
     * True as soon as one effect is harmful, or when an effect's category cannot be read.
     */
    private static boolean harmful(Collection<PotionEffect> effects) {
        for (PotionEffect e : effects) {
            // Null effects and null types are skipped and never make the potion harmful.
            PotionEffectType type = e == null ? null : e.getType();
            if (type == null) continue;
            try {
                // One harmful effect is enough: regeneration plus poison counts as harmful, so
                // teammates are shielded from the whole potion.
                if (type.getCategory() == PotionEffectTypeCategory.HARMFUL) return true;
            } catch (LinkageError | RuntimeException ignored) {
                // Cannot ask, cannot claim safety: stay denied
                return true;
            }
        }
        // Also reached for an empty collection, so an effectless potion is never filtered.
        return false;
    }
}
