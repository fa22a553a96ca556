/*
 * Takes a result value for a Farm and sends it to a market or social handler by kind, casting the
 * value to the List or Boolean that the handler needs.
 */
package com.zalrezo;

import java.util.List;

public final class FarmCallback implements functions.DoneListener {
    public final int kind;
    public final Farm farm;

    public FarmCallback(final Farm farm, final int kind) {
        this.kind = kind;
        this.farm = farm;
    }

    @Override
    public Object invoke(final Object any) {
        // Labels match by value whatever their order: 0 is listings, 1 is farm saved, 2 is
        // friends, and any other kind is visitors.
        switch (this.kind) {
            case 0: {
                return PlayerMarket.onListingsLoaded(this.farm, (List)any);
            }
            case 2: {
                return Social.onFriendsLoaded(this.farm, (List)any);
            }
            default: {
                return Social.onVisitorsLoaded(this.farm, (List)any);
            }
            case 1: {
                // Unboxing a null result here throws NullPointerException.
                final boolean booleanValue = (Boolean)any;
                return Social.onFarmSaved(this.farm, booleanValue);
            }
        }
    }
}
