/*
 * Defers one of four HarvestPanelsKt calls on a captured Harvest and Panels, chosen by kind at
 * invoke time. Each call takes the harvest first and the panels second.
 */
package com.zalrezo;

public final class HarvestPanelThunk implements N4.a_2 {
    public final Harvest harvest;
    public final int kind;
    public final Panels panels;

    /**
     * Shorthand that always yields kind 0, the failedRetry branch. Its parameter order is the
     * reverse of the general constructor's.
     */
    public HarvestPanelThunk(Harvest harvest, Panels panels) {
        this.kind = 0;
        this.panels = panels;
        this.harvest = harvest;
    }

    public HarvestPanelThunk(Panels panels, Harvest harvest, int kind) {
        this.kind = kind;
        this.harvest = harvest;
        this.panels = panels;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return HarvestPanelsKt.failedRetry(this.harvest, this.panels);
            case 1:
                return HarvestPanelsKt.nextLifeText(this.harvest, this.panels);
            case 2:
                return HarvestPanelsKt.livesText(this.harvest, this.panels);
            // Reached for kind 3 and also for any negative value or any value above 3.
            default:
                return HarvestPanelsKt.retryOrHarvest(this.harvest, this.panels);
        }
    }
}
