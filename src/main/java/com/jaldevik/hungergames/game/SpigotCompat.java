/*
 * Wraps Bukkit API calls that exist only on some server versions behind plain static helpers, so
 * callers never touch reflection themselves. Optional methods and the key-based WorldCreator
 * constructor are looked up once when the class loads; each helper calls the found member and
 * drops to an older-API fallback when it is absent or its call throws. The daylight-burn fallback
 * keeps shared static state: one listener, the plugin that owns it and the key it checks. onMain
 * and whenLoaded move async chunk-future results back onto the server thread.
 */
package com.jaldevik.hungergames.game;

import com.jaldevik.hungergames.platform.Platform;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Nameable;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** Small version-compatible API bridge shared across the plugin. */
public final class SpigotCompat {
    /**
     * Each lookup yields null when the running API lacks the member, and the helpers below treat
     * null as "use the fallback".
     */
    private static final Method IS_IN_LAVA = method(Entity.class, "isInLava");
    private static final Method SET_SHOULD_BURN_IN_DAY = method(Zombie.class, "setShouldBurnInDay", boolean.class);
    private static final Method IS_REPLACEABLE = method(Block.class, "isReplaceable");
    private static final Method SHOULD_AUTO_EXPIRE = method(FallingBlock.class, "shouldAutoExpire", boolean.class);
    private static final Method SET_BLOCK_DATA = method(FallingBlock.class, "setBlockData", BlockData.class);
    private static final Constructor<WorldCreator> CREATOR_BY_KEY = constructor();

    /**
     * Set together by registerSunGuard and read by noSunBurn; botKey is null until the first
     * fallback registration.
     */
    private static Listener sunGuard;
    private static Plugin sunGuardPlugin;
    private static NamespacedKey botKey;

    private SpigotCompat() {
    }

    /** Run work on the main thread (immediately if already there), tolerating a disabling plugin. */
    public static void onMain(Plugin plugin, Runnable work) {
        // Running inline on the main thread avoids a one-tick delay, and skipping the scheduler
        // for a disabled plugin avoids its rejection; any other scheduling failure is swallowed,
        // so the work may then never run.
        if (Bukkit.isPrimaryThread()) { work.run(); return; }
        if (!plugin.isEnabled()) return;
        try { Bukkit.getScheduler().runTask(plugin, work); } catch (RuntimeException ignored) { }
    }

    /** Run consumer on the main thread once the chunk future completes. */
    public static <T> void whenLoaded(Plugin plugin, CompletableFuture<T> future, BiConsumer<? super T, Throwable> then) {
        // The callback fires on whatever thread completes the future, so it is re-dispatched to
        // the main thread; an exceptional completion still reaches the consumer, with a null chunk
        // and a non-null error.
        future.whenComplete((chunk, err) -> onMain(plugin, () -> then.accept(chunk, err)));
    }

    /** Non-blocking readiness check: true only when the future completed normally. */
    public static boolean ready(CompletableFuture<?> future) {
        // isCompletedExceptionally already covers cancellation, so the last check only restates
        // it; a future still pending returns false without blocking.
        return future.isDone() && !future.isCompletedExceptionally() && !future.isCancelled();
    }

    /** Name a container block, persisting it when the platform requires an explicit update. */
    public static void nameContainer(BlockState state, Component name) {
        if (!(state instanceof Nameable nameable)) return;
        Platform.get().customName(nameable, name);
        // On Paper the name set through Platform is expected to apply directly; otherwise the
        // state is written back with force and without a physics update.
        if (!Platform.get().isPaper()) state.update(true, false);
    }

    /** Detect lava touch, falling back to block checks when the API method is missing. */
    public static boolean isInLava(Entity e) {
        if (IS_IN_LAVA != null) {
            try {
                return (boolean) IS_IN_LAVA.invoke(e);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        // Fallback checks only the feet block and, for living entities, the eye block, so partial
        // contact at other heights reads as false.
        if (e.getLocation().getBlock().getType() == Material.LAVA) return true;
        return e instanceof LivingEntity living
                && living.getEyeLocation().getBlock().getType() == Material.LAVA;
    }

    /** Keep a zombie from burning in daylight, via the API method or a combustion listener. */
    public static void noSunBurn(Plugin plugin, Zombie zombie) {
        if (SET_SHOULD_BURN_IN_DAY != null) {
            try { SET_SHOULD_BURN_IN_DAY.invoke(zombie, false); return; }
            catch (ReflectiveOperationException | RuntimeException ignored) { }
        }
        registerSunGuard(plugin);
        // Must follow registerSunGuard, which creates botKey; the byte value itself is never read,
        // since the listener tests only for the key's presence.
        zombie.getPersistentDataContainer().set(botKey, PersistentDataType.BYTE, (byte) 1);
    }

    /** Keeps a single exact sun-damage listener attached to the current plugin lifecycle. */
    private static void registerSunGuard(Plugin plugin) {
        // Reuses the listener only when it belongs to this same plugin and that plugin is still
        // enabled; after a reload or a change of plugin, the old listener is unregistered and a
        // new key and listener are built.
        if (sunGuard != null && sunGuardPlugin == plugin && plugin.isEnabled()) return;
        if (sunGuard != null) HandlerList.unregisterAll(sunGuard);
        botKey = new NamespacedKey(plugin, "hg_bot");
        sunGuard = new SunGuard(botKey);
        sunGuardPlugin = plugin;
        Bukkit.getPluginManager().registerEvents(sunGuard, plugin);
    }

    /** Fallback: cancels plain combustion events for entities tagged with the bot key. */
    private static final class SunGuard implements Listener {
        private final NamespacedKey key;

        SunGuard(NamespacedKey key) {
            this.key = key;
        }

        @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
        public void onCombust(EntityCombustEvent e) {
            // Exact class match skips subclasses such as combustion by another entity or by a
            // block, so only sunlight and other plain ignitions are cancelled.
            if (e.getClass() != EntityCombustEvent.class) return;
            if (e.getEntity().getPersistentDataContainer().has(key, PersistentDataType.BYTE)) {
                e.setCancelled(true);
            }
        }
    }

    /** Uses Block#isReplaceable when available, otherwise the REPLACEABLE tag. */
    public static boolean isReplaceable(Block block) {
        if (IS_REPLACEABLE != null) {
            try {
                return (boolean) IS_REPLACEABLE.invoke(block);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        // Tag-based fallback depends only on material, so it ignores per-state details the API
        // method may consider.
        return Tag.REPLACEABLE.isTagged(block.getType());
    }

    /** Turn off auto-expiry on a falling block; returns whether that succeeded. */
    public static boolean disableAutoExpire(FallingBlock block) {
        // A false result tells the caller that the falling block keeps its default expiry.
        if (SHOULD_AUTO_EXPIRE == null) return false;
        try {
            SHOULD_AUTO_EXPIRE.invoke(block, false);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /** Set a falling block's block data where the API supports it. */
    public static void setBlockData(FallingBlock block, BlockData data) {
        // Silently does nothing when unsupported, so the caller cannot tell whether the data was
        // applied.
        if (SET_BLOCK_DATA == null) return;
        try { SET_BLOCK_DATA.invoke(block, data); } catch (ReflectiveOperationException | RuntimeException ignored) { }
    }

    /** Build worlds with a key where supported, otherwise by name. */
    public static WorldCreator worldCreator(NamespacedKey key, String name) {
        if (CREATOR_BY_KEY != null) {
            // When the key constructor is used, the name argument is ignored; the name is used
            // only when the constructor is missing or throws.
            try { return CREATOR_BY_KEY.newInstance(key); }
            catch (ReflectiveOperationException | RuntimeException ignored) { }
        }
        return new WorldCreator(name);
    }

    /**
     * LinkageError is caught as well, so a class that fails to resolve during lookup counts as a
     * missing method instead of breaking class initialization.
     */
    private static Method method(Class<?> owner, String name, Class<?>... params) {
        try { return owner.getMethod(name, params); }
        catch (NoSuchMethodException | LinkageError | RuntimeException ignored) { return null; }
    }

    private static Constructor<WorldCreator> constructor() {
        try { return WorldCreator.class.getConstructor(NamespacedKey.class); }
        catch (NoSuchMethodException | LinkageError | RuntimeException ignored) { return null; }
    }
}
