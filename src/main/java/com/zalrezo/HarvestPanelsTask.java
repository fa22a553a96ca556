/*
 * Waits to make one life-related call on a harvest until invoke(). Every target gets the harvest,
 * the panels and the stored N4.a_2, in that order.
 */
package com.zalrezo;

// Calls one of the life callbacks of HarvestPanelsKt, chosen by selector.
public final class HarvestPanelsTask implements N4.a_2 {

    public final Harvest harvest;
    public final Panels panels;
    public final N4.a_2 supplier;
    public final int selector;

    /**
     * The three-argument constructor always picks selector 0, the life-ad call.
     */
    public HarvestPanelsTask(Harvest harvest, Panels panels, N4.a_2 action) {
        this.selector = 0;
        this.panels = panels;
        this.harvest = harvest;
        this.supplier = action;
    }

    /**
     * Here the selector is used as given. 1 refills lives, and 2 or any other value except 0,
     * including negatives, grants a life from a video.
     */
    public HarvestPanelsTask(Harvest harvest, Panels panels, N4.a_2 action, int i) {
        this.selector = i;
        this.harvest = harvest;
        this.panels = panels;
        this.supplier = action;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0:
                Panels panels = this.panels;
                return HarvestPanelsKt.watchLifeAd(this.harvest, panels, this.supplier);
            case 1:
                Panels panels2 = this.panels;
                N4.a_2 action = this.supplier;
                return HarvestPanelsKt.refillLives(this.harvest, panels2, action);
            default:
                N4.a_2 action2 = this.supplier;
                return HarvestPanelsKt.grantLifeVideo(this.harvest, this.panels, action2);
        }
    }
}
