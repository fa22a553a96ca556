/*
 * Captures one panels value. A no-argument invoke passes it to one of thirty Panels handlers
 * chosen by kind and returns that handler's result. Kind is fixed at construction, so an instance
 * always runs the same handler, and reaching a different one needs another instance. Kinds 0
 * through 28 each name a branch, and every other value reaches exchangeTitle.
 */
package com.zalrezo;

import N4.a_2;

/** Forwards the captured panels to the {@link Panels} handler selected by
 *  {@code kind}. */
public final class PanelCountTask implements a_2 {
    /**
     * Kinds 0 to 28 have their own branches, and any other value takes the default; for example,
     * 29, 100 and -1 all call exchangeTitle.
     */
    public final int kind;
    public final Panels panels;

    /**
     * Takes kind before panels, while most of the other tasks here take it last, so callers
     * passing arguments by position must keep this order.
     */
    public PanelCountTask(int kind, Panels panels) {
        this.kind = kind;
        this.panels = panels;
    }

    @Override
    public final Object invoke() {
        // Branches call separate methods even where names look alike, such as boatTitle2 at 13 and
        // boatTitle at 15. A kind that is off by one runs a different handler without any error.
        switch (kind) {
            case 0: {
                return Panels.giftsTitle(panels);
            }
            case 1: {
                return Panels.giftsActor(panels);
            }
            case 2: {
                return Panels.barnUpgradeAction2(panels);
            }
            case 3: {
                return Panels.scienceTitle(panels);
            }
            case 4: {
                return Panels.sciencePanel(panels);
            }
            case 5: {
                return Panels.cashShopTitle(panels);
            }
            case 6: {
                return Panels.packCardTitle(panels);
            }
            case 7: {
                return Panels.cashShopAction(panels);
            }
            case 8: {
                return Panels.cashShopActor(panels);
            }
            case 9: {
                return Panels.supportPageAction(panels);
            }
            case 10: {
                return Panels.supportPanel(panels);
            }
            case 11: {
                return Panels.buildMenuActor(panels);
            }
            case 12: {
                return Panels.boatResult(panels);
            }
            case 13: {
                return Panels.boatTitle2(panels);
            }
            case 14: {
                return Panels.boatDoubleAction2(panels);
            }
            case 15: {
                return Panels.boatTitle(panels);
            }
            case 16: {
                return Panels.boatNext(panels);
            }
            case 17: {
                return Panels.boatStatusLabel(panels);
            }
            case 18: {
                return Panels.boatTime(panels);
            }
            case 19: {
                return Panels.airportTitle(panels);
            }
            case 20: {
                return Panels.airportAction(panels);
            }
            case 21: {
                return Panels.airportLabel(panels);
            }
            case 22: {
                return Panels.airportTimestamp(panels);
            }
            case 23: {
                // Kind 23 reaches boatDoubleAction while 14 reaches boatDoubleAction2; the
                // numbering does not follow name order.
                return Panels.boatDoubleAction(panels);
            }
            case 24: {
                return Panels.airportResult(panels);
            }
            case 25: {
                return Panels.shortTitle(panels);
            }
            case 26: {
                return Panels.exitActor(panels);
            }
            case 27: {
                return Panels.planeText(panels);
            }
            case 28: {
                return Panels.landmarkTitle(panels);
            }
            default: {
                return Panels.exchangeTitle(panels);
            }
        }
    }
}
