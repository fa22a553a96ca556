/*
 * Wraps a Hud and a selector so that one class can stand for thirty no-argument Hud actions and
 * queries. invoke forwards the Hud to the static function the selector names and returns that
 * function's result.
 */
package com.zalrezo;

// Callback that forwards to the Hud handler chosen by selector.
public final class HudAccessorThunk implements N4.a_2 {
    public final int selector;
    public final Hud hud;

    /**
     * The selector is fixed at construction, so an instance maps to one Hud function for its whole
     * life. Renumbering the cases in invoke changes what every existing instance does.
     */
    public HudAccessorThunk(Hud hud, int selector) {
        this.selector = selector;
        this.hud = hud;
    }

    @Override
    public Object invoke() {
        switch (selector) {
            case 0: return Hud.friendsAttention(hud);
            case 1: return Hud.openRank(hud);
            case 2: return Hud.rankAttention(hud);
            case 3: return Hud.openOrders(hud);
            case 4: return Hud.openProfile(hud);
            case 5: return Hud.ordersReady(hud);
            case 6: return Hud.openBuildMenu(hud);
            case 7: return Hud.hasNewBuildings(hud);
            case 8: return Hud.collectAllText(hud);
            case 9: return Hud.collectAllTap(hud);
            case 10: return Hud.openMarket(hud);
            case 11: return Hud.marketPending(hud);
            case 12: return Hud.ghostHintText(hud);
            case 13: return Hud.ghostCostText(hud);
            case 14: return Hud.cancelPlacement2(hud);
            case 15: return Hud.profileName(hud);
            case 16: return Hud.rotatePlacement2(hud);
            case 17: return Hud.confirmPlacement2(hud);
            case 18: return Hud.roadHint(hud);
            case 19: return Hud.startRoadsLay(hud);
            case 20: return Hud.stopRoads2(hud);
            case 21: return Hud.openProfileBadge(hud);
            case 22: return Hud.popText(hud);
            case 23: return Hud.beautyText(hud);
            case 24: return Hud.openBeauty(hud);
            case 25: return Hud.builderText(hud);
            case 26: return Hud.unfoldTutorial(hud);
            case 27: return Hud.skipTutorial(hud);
            case 28: return Hud.showChrome(hud);
            // Selector 29 and any value outside 0 to 28 take a photo. An unlisted selector
            // therefore does not throw; it runs this action.
            default: return Hud.takePhoto(hud);
        }
    }
}
