/*
 * Passes a result value, together with a Farm and a second DoneListener stored at construction, to
 * either the own-listings loader or the farm-sharing handler.
 */
package com.zalrezo;

import java.util.List;

public final class FarmChainedCallback implements functions.DoneListener {
    public final int kind;
    public final Farm farm;
    public final functions.DoneListener callback;

    public FarmChainedCallback(final Farm farm, final int kind, final functions.DoneListener callback) {
        this.kind = kind;
        this.farm = farm;
        this.callback = callback;
    }

    @Override
    public Object invoke(final Object any) {
        // Kind 0 treats the value as a List. Any other kind unboxes it as a Boolean, which throws
        // on null or on a value that is not a Boolean.
        switch (this.kind) {
            case 0: {
                final functions.DoneListener callback = this.callback;
                return PlayerMarket.onOwnListingsLoaded(this.farm, callback, (List)any);
            }
            default: {
                final boolean booleanValue = (Boolean)any;
                return Social.onFarmShared(this.farm, this.callback, booleanValue);
            }
        }
    }
}
