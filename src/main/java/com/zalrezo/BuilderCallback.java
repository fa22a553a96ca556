/*
 * Receives one value and passes it on, together with a stored index and target, either to a
 * Qr.Builder module update or to a market listing handler. The runtime type of the target field
 * depends on which constructor ran, so invoke casts it per kind.
 */
package com.zalrezo;

public final class BuilderCallback implements functions.DoneListener {
    public final int kind;
    public final int index;
    public final Object target;

    public BuilderCallback(final Qr.Builder target, final int index, final int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
    }

    /**
     * Always sets kind 2, which reaches the default branch, so the target here is a DoneListener.
     */
    public BuilderCallback(final int index, final functions.DoneListener target) {
        this.kind = 2;
        this.index = index;
        this.target = target;
    }

    @Override
    public Object invoke(final Object any) {
        // The default label comes before case 1, but Java matches labels by value, so kind 1 still
        // reaches clearModule. Only kinds other than 0 and 1 take the default.
        switch (this.kind) {
            case 0: {
                // Unboxing throws NullPointerException if the value is null and ClassCastException
                // if it is not an Integer.
                final int intValue = (Integer)any;
                return Qr.Builder.markModule((Qr.Builder)this.target, this.index, intValue);
            }
            default: {
                final functions.DoneListener doneListener = (functions.DoneListener)this.target;
                return PlayerMarket.onListingPosted(this.index, doneListener, (String)any);
            }
            case 1: {
                final int intValue = (Integer)any;
                return Qr.Builder.clearModule((Qr.Builder)this.target, this.index, intValue);
            }
        }
    }
}
