/*
 * Declares per-player kit state: a level for each kit key and one selected kit key. buy reports a
 * StoreResult asynchronously, and reload receives a function from kit key to string.
 */
package com.jaldevik.hungergames.shared;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public interface KitDataStore {

    boolean isLoaded(UUID player);

    int level(UUID player, String kitKey);

    /** The selected kit key, or null. */
    String selected(UUID player);

    void setSelected(UUID player, String kitKey);

    CompletableFuture<StoreResult> buy(UUID player, String kitKey, int currentLevel, int newLevel, boolean selectAfter, int points);

    void reload(Function<String, String> idMapper);

    boolean flush();

    boolean isShared();
}
