/*
 * Captures the inputs for a booster offer, including success and cancel continuations. On invoke
 * it hands all six values, in the same order, to HarvestPanelsKt.claimVideoBooster for kind 0 or
 * to watchBoosterAd for any other kind. The thunk never calls onSuccess or onCancel itself; it
 * only passes them on.
 */
package com.zalrezo;

public final class HarvestThunk implements N4.a_2 {
    public final int count;
    public final Harvest harvest;
    public final int kind;
    public final N4.a_2 onCancel;
    public final N4.a_2 onSuccess;
    public final Panels panels;
    public final String text;

    public HarvestThunk(Panels panels, String text, int count, Harvest harvest, N4.a_2 onSuccess, N4.a_2 onCancel, int kind) {
        this.kind = kind;
        this.panels = panels;
        this.text = text;
        this.count = count;
        this.harvest = harvest;
        this.onSuccess = onSuccess;
        this.onCancel = onCancel;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return HarvestPanelsKt.claimVideoBooster(this.panels, this.text, this.count, this.harvest, this.onSuccess, this.onCancel);
            default:
                return HarvestPanelsKt.watchBoosterAd(this.panels, this.text, this.count, this.harvest, this.onSuccess, this.onCancel);
        }
    }
}
