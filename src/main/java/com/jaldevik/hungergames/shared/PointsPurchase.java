/*
 * Runs a paid grant through the stats store's purchase call, passing the price and the SQL step,
 * and turns that call's outcome into a StoreResult for the callback.
 */
package com.jaldevik.hungergames.shared;

import com.jaldevik.hungergames.HungerGamesPlugin;

import java.sql.Connection;
import java.util.UUID;
import java.util.function.Consumer;

final class PointsPurchase {

    private PointsPurchase() { }

    static void purchase(HungerGamesPlugin plugin, UUID player, int price, SqlStep step,
                         Consumer<StoreResult> done) {
        plugin.stats().purchase(player, price, step::grant, result -> done.accept(switch (result) {
            case SUCCESS -> StoreResult.SAVED;
            case NO_POINTS -> StoreResult.NO_POINTS;
            // A refusal becomes CONFLICT, which the cosmetic store answers by re-reading the
            // player from the table.
            case REFUSED -> StoreResult.CONFLICT;
            case ERROR, NOT_LOADED -> StoreResult.FAILED;
        }));
    }

    @FunctionalInterface
    interface SqlStep {
        boolean grant(Connection connection) throws Exception;
    }
}
