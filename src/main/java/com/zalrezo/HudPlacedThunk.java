/*
 * Pairs a Hud with a placed object and, on invoke, hands both to one of twenty Hud functions
 * covering fields, construction, orchards and tree revival. The selector chooses the function and
 * is fixed for the life of the instance.
 */
package com.zalrezo;

// Callback that forwards a placed object to the Hud handler chosen by selector.
public final class HudPlacedThunk implements N4.a_2 {
    public final int selector;
    public final Hud hud;
    public final Placed placed;

    public HudPlacedThunk(Hud hud, Placed placed, int selector) {
        this.selector = selector;
        this.hud = hud;
        this.placed = placed;
    }

    /**
     * Stores the same two fields as the Hud-first constructor. Parameter order has no effect on
     * which handler runs; only the selector decides that.
     */
    public HudPlacedThunk(Placed placed, Hud hud, int selector) {
        this.selector = selector;
        this.placed = placed;
        this.hud = hud;
    }

    @Override
    public Object invoke() {
        switch (selector) {
            case 0: return Hud.ripeTimeText(hud, placed);
            case 1: return Hud.finishFieldTap(hud, placed);
            case 2: return Hud.skipCashText(hud, placed);
            case 3: return Hud.ripeTimeLeftField(hud, placed);
            case 4: return Hud.ripeInText(hud, placed);
            case 5: return Hud.adSkipField(hud, placed);
            case 6: return Hud.constructionText(hud, placed);
            case 7: return Hud.finishBuildTap(hud, placed);
            case 8: return Hud.finishCostText(hud, placed);
            case 9: return Hud.buildTimeLeft(hud, placed);
            case 10: return Hud.adSkipBuild(hud, placed);
            case 11: return Hud.moveFromInfo(hud, placed);
            case 12: return Hud.finishOrchard(hud, placed);
            case 13: return Hud.reviveVideoStep(hud, placed);
            case 14: return Hud.finishText(hud, placed);
            case 15: return Hud.ripeTimeLeft(hud, placed);
            case 16: return Hud.adSkipTree(hud, placed);
            case 17: return Hud.reviveText(hud, placed);
            case 18: return Hud.reviveAd(hud, placed);
            // Selector 19 and every value outside 0 to 18 revive the tree.
            default: return Hud.reviveTree(hud, placed);
        }
    }
}
