/*
 * Bundles a farm with a list and, on invoke, passes both to a market or social handler picked by
 * the selector.
 */
package com.zalrezo;

import java.util.List;

// Callback that passes a farm and a list to the handler chosen by selector.
public final class FarmListThunk implements N4.a_2 {
    public final int selector;
    public final Farm farm;
    public final List items;

    /**
     * The two-argument form fixes the selector at 0, so it always settles market rows.
     */
    public FarmListThunk(Farm farm, List items) {
        this.selector = 0;
        this.farm = farm;
        this.items = items;
    }

    public FarmListThunk(List items, Farm farm, int selector) {
        this.selector = selector;
        this.items = items;
        this.farm = farm;
    }

    @Override
    public Object invoke() {
        switch (selector) {
            case 0: return PlayerMarket.settleRows(farm, items);
            case 1: return Social.loadClubFarm(farm, items);
            // Every selector other than 0 and 1 loads the helps result.
            default: return Social.loadHelpsResult(farm, items);
        }
    }
}
