/*
 * Stores cosmetic ownership and equipped slots for this server only, in a YAML file. Every change
 * edits the in-memory YamlConfiguration under players.<uuid>. Purchases save at once, while equip
 * changes are batched through saveLater. reload must run before anything can be written, because
 * YamlDataFile has no target file until then.
 */
package com.jaldevik.hungergames.shared;

import com.jaldevik.hungergames.HungerGamesPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Cosmetic purchases in cosmetics-data.yml; local to this server, not shared. */
public final class YamlCosmeticDataStore implements CosmeticDataStore {

    public static final String FILE = "cosmetics-data.yml";

    /**
     * Completed futures reused by every call, since the result is already known before returning.
     */
    private static final CompletableFuture<StoreResult> SAVED = CompletableFuture.completedFuture(StoreResult.SAVED);
    private static final CompletableFuture<StoreResult> NO_POINTS = CompletableFuture.completedFuture(StoreResult.NO_POINTS);

    private final HungerGamesPlugin plugin;
    private final YamlDataFile file;

    public YamlCosmeticDataStore(HungerGamesPlugin plugin) {
        this.plugin = plugin;
        this.file = new YamlDataFile(plugin, FILE);
    }

    @Override
    public boolean isLoaded(UUID player) {
        // Always true, because the whole file is held in memory.
        return true;
    }

    @Override
    public boolean owns(UUID player, String cosmeticId) {
        return file.data().getStringList("players." + player + ".owned").contains(cosmeticId);
    }

    @Override
    public String equipped(UUID player, String slot) {
        return file.data().getString("players." + player + ".equipped." + slot);
    }

    @Override
    public void setEquipped(UUID player, String slot, String cosmeticId) {
        file.data().set("players." + player + ".equipped." + slot, cosmeticId);
        file.saveLater();
    }

    @Override
    public CompletableFuture<StoreResult> buy(UUID player, String cosmeticId, String slot, int price) {
        // Points are spent before ownership is recorded; a price of 0 or less costs nothing.
        if (price > 0 && !plugin.stats().spendPoints(player, price)) return NO_POINTS;
        List<String> owned = new ArrayList<>(file.data().getStringList("players." + player + ".owned"));
        // Buying an owned cosmetic again adds no duplicate entry but still equips it.
        if (!owned.contains(cosmeticId)) owned.add(cosmeticId);
        file.data().set("players." + player + ".owned", owned);
        file.data().set("players." + player + ".equipped." + slot, cosmeticId);
        // Saved at once instead of being batched like setEquipped.
        file.save();
        return SAVED;
    }

    @Override
    public void reload() {
        file.reload("cosmetics-data.yml could not be written, so it was NOT read again: the purchases "
                + "in memory are kept and will be saved on the next change or when the server stops.");
    }

    @Override
    public boolean flush() {
        return file.flush();
    }

    @Override
    public boolean isShared() {
        return false;
    }
}
