/*
 * Declares per-player cosmetic state: owned ids and one equipped id per type slot. isLoaded says
 * whether a player's data is available, setEquipped changes a slot, and buy reports a StoreResult
 * asynchronously.
 */
package com.jaldevik.hungergames.shared;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Where cosmetic ownership and the equipped cosmetics are kept. */
public interface CosmeticDataStore {

    boolean isLoaded(UUID player);

    boolean owns(UUID player, String cosmeticId);

    /** The equipped cosmetic id for a slot, or null. */
    String equipped(UUID player, String type);

    void setEquipped(UUID player, String type, String cosmeticId);

    CompletableFuture<StoreResult> buy(UUID player, String cosmeticId, String type, int price);

    void reload();

    boolean flush();

    boolean isShared();
}
