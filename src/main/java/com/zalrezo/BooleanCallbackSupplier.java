/*
 * Holds a callback and a boolean, and on invoke passes both to one of four rank or social calls
 * chosen by kind, returning that call's result.
 */
package com.zalrezo;

public final class BooleanCallbackSupplier implements functions.Action {
    public final int kind;
    public final functions.DoneListener callback;
    public final boolean flag;

    public BooleanCallbackSupplier(final int kind, final functions.DoneListener callback, final boolean flag) {
        this.kind = kind;
        this.callback = callback;
        this.flag = flag;
    }

    @Override
    public Object invoke() {
        // Kind 0 submits to Rank, and kinds 1 and 2 go to Social's online and visible setters.
        // Every other value, including values above 3 and below 0, reaches setNotifications.
        switch (this.kind) {
            case 0: {
                return Rank.onRankSubmit(this.callback, this.flag);
            }
            case 1: {
                return Social.setOnline(this.callback, this.flag);
            }
            case 2: {
                return Social.setVisible(this.callback, this.flag);
            }
            default: {
                return Social.setNotifications(this.callback, this.flag);
            }
        }
    }
}
