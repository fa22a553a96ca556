/*
 * Another Hud wrapper with its own table of thirty functions, numbered 0 to 28 plus the default.
 * The same selector number calls a different Hud function here than in HudAccessorThunk, so
 * callers must build the class whose numbering they mean.
 */
package com.zalrezo;

// Callback that forwards to the Hud handler chosen by selector.
public final class HudThunk implements N4.a_2 {
    public final int selector;
    public final Hud hud;

    /**
     * The selector is kept for the instance's lifetime. Reordering the cases in invoke would
     * silently change the action of every caller that chose that number.
     */
    public HudThunk(Hud hud, int selector) {
        this.selector = selector;
        this.hud = hud;
    }

    @Override
    public Object invoke() {
        switch (selector) {
            case 0: return Hud.foldHint(hud);
            case 1: return Hud.replantAll2(hud);
            case 2: return Hud.levelText(hud);
            case 3: return Hud.openBuilders(hud);
            case 4: return Hud.openSettings(hud);
            case 5: return Hud.cloudNudge(hud);
            case 6: return Hud.openCalendar(hud);
            case 7: return Hud.canClaimCalendar2(hud);
            case 8: return Hud.hideChrome(hud);
            case 9: return Hud.questsClaimable(hud);
            case 10: return Hud.openQuests(hud);
            case 11: return Hud.planProgressText(hud);
            case 12: return Hud.planClaimable(hud);
            case 13: return Hud.xpFraction(hud);
            case 14: return Hud.openPlan(hud);
            case 15: return Hud.wheelFree(hud);
            case 16: return Hud.openWheel(hud);
            case 17: return Hud.openCoinShop(hud);
            case 18: return Hud.coinsText(hud);
            case 19: return Hud.openCashShop(hud);
            case 20: return Hud.cashText(hud);
            case 21: return Hud.openGifts(hud);
            case 22: return Hud.openPass(hud);
            case 23: return Hud.xpText(hud);
            case 24: return Hud.eventsClaimable(hud);
            case 25: return Hud.openFestival(hud);
            case 26: return Hud.festivalMilestoneReached(hud);
            case 27: return Hud.openDeals(hud);
            case 28: return Hud.boostText(hud);
            // Selector 29 and any out-of-range value open the friends panel.
            default: return Hud.openFriends(hud);
        }
    }
}
