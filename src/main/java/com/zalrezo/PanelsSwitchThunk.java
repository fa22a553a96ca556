/*
 * Has the same dispatch shape as PanelsRefresher, with a different set of targets. Kinds 0 to 8
 * call HarvestPanelsKt, 9 to 14 IslePanelKt, 15 to 26 LuckyWheelKt, 27 and 28 MarketPanelKt, and
 * the default calls Panels.collectionActor. Each call receives only the captured Panels, and its
 * result is returned as is. The target is chosen purely by number, so this mapping must match the
 * kind every constructor call passes.
 */
package com.zalrezo;

public final class PanelsSwitchThunk implements N4.a_2 {
    public final int kind;
    public final Panels panels;

    /**
     * Parameter order is kind, then panels. Kind is not validated, so an unknown value runs
     * collectionActor without any error.
     */
    public PanelsSwitchThunk(int kind, Panels panels) {
        this.kind = kind;
        this.panels = panels;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return HarvestPanelsKt.openHarvestAfterFail(this.panels);
            case 1:
                return HarvestPanelsKt.introWindow(this.panels);
            case 2:
                return HarvestPanelsKt.openHarvestQuiet(this.panels);
            case 3:
                return HarvestPanelsKt.openHarvestAfterWin(this.panels);
            case 4:
                return HarvestPanelsKt.openHarvestFromIntro(this.panels);
            case 5:
                return HarvestPanelsKt.closeHarvest(this.panels);
            case 6:
                return HarvestPanelsKt.openBetweenWin(this.panels);
            case 7:
                return HarvestPanelsKt.goBetweenHarvest(this.panels);
            case 8:
                return HarvestPanelsKt.failedHomeAction(this.panels);
            case 9:
                return IslePanelKt.observatoryStatus(this.panels);
            case 10:
                return IslePanelKt.observatoryWindow(this.panels);
            case 11:
                return IslePanelKt.campProgress(this.panels);
            case 12:
                return IslePanelKt.campWindow(this.panels);
            case 13:
                return IslePanelKt.saunaIdleText(this.panels);
            case 14:
                return IslePanelKt.saunaWindow(this.panels);
            // The LuckyWheelKt group spans twelve consecutive cases, 15 through 26; inserting a
            // case inside it shifts the meaning of every later number.
            case 15:
                return LuckyWheelKt.spinForVideo(this.panels);
            case 16:
                return LuckyWheelKt.openWheelFromOdds(this.panels);
            case 17:
                return LuckyWheelKt.buildOddsWindow(this.panels);
            case 18:
                return LuckyWheelKt.wheelMeterFraction(this.panels);
            case 19:
                return LuckyWheelKt.wheelMeterText(this.panels);
            case 20:
                return LuckyWheelKt.spinButtonText(this.panels);
            case 21:
                return LuckyWheelKt.openOddsIfIdle(this.panels);
            case 22:
                return LuckyWheelKt.closeWheel(this.panels);
            case 23:
                return LuckyWheelKt.buildWheelView(this.panels);
            case 24:
                return LuckyWheelKt.spinWatchCountText(this.panels);
            case 25:
                return LuckyWheelKt.watchSpinAd(this.panels);
            case 26:
                return LuckyWheelKt.nextFreeText(this.panels);
            case 27:
                return MarketPanelKt.loadMoreTowns(this.panels);
            case 28:
                return MarketPanelKt.buildMarketWindow(this.panels);
            // Kind 29 and any out-of-range value reach this branch.
            default:
                return Panels.collectionActor(this.panels);
        }
    }
}
