/*
 * Captures panels and text. A no-argument invoke passes them as (panels, text) to one of thirty
 * handlers spread over several classes and returns the result. Both constructors take kind
 * explicitly and differ only in parameter order, so (p, "x", 9) and ("x", p, 9) both call
 * pickItem(p, "x"). Kinds 0 through 28 each have a branch, and every other value reaches
 * rankWindow.
 */
package com.zalrezo;

import N4.a_2;

/** Forwards the captured panels and text to the handler selected by
 *  {@code kind}. */
public final class PanelStringTask implements a_2 {
    public final int kind;
    public final Panels panels;
    /**
     * Passed on unchanged; it is not checked for null here, so null reaches the handler as is.
     */
    public final String text;

    public PanelStringTask(Panels panels, String text, int kind) {
        this.kind = kind;
        this.panels = panels;
        this.text = text;
    }

    /**
     * Overload with text first; both constructors require the trailing kind, so there is no
     * default kind.
     */
    public PanelStringTask(String text, Panels panels, int kind) {
        this.kind = kind;
        this.text = text;
        this.panels = panels;
    }

    @Override
    public final Object invoke() {
        // Handlers group by kind range: 0 and 1 go to CloudNudgeKt, 2 to ClubPanelKt, 3 to 5 to
        // FriendsPanelKt, 6 to HalloweenPaywallKt, 7 to 9 to MarketPanelKt, 10 to 27 to Panels, 28
        // to ProfileKt, and the default to RankPanelKt.
        switch (kind) {
            case 0: {
                return CloudNudgeKt.linkGoogleFromNudge(panels, text);
            }
            case 1: {
                return CloudNudgeKt.buildNudgeWindow(panels, text);
            }
            case 2: {
                return ClubPanelKt.selectClubTab(panels, text);
            }
            case 3: {
                return FriendsPanelKt.switchFriendsTab(panels, text);
            }
            case 4: {
                return FriendsPanelKt.askToolItem(panels, text);
            }
            case 5: {
                return FriendsPanelKt.pickAskItem(panels, text);
            }
            case 6: {
                return HalloweenPaywallKt.buildPaywall(panels, text);
            }
            case 7: {
                return MarketPanelKt.showWantedTip(panels, text);
            }
            case 8: {
                return MarketPanelKt.showGlutTip(panels, text);
            }
            case 9: {
                return MarketPanelKt.pickItem(panels, text);
            }
            case 10: {
                return Panels.barnUpgradeAction(panels, text);
            }
            case 11: {
                return Panels.ordersAction2(panels, text);
            }
            case 12: {
                return Panels.ordersAction(panels, text);
            }
            case 13: {
                return Panels.orderPickAction(panels, text);
            }
            case 14: {
                return Panels.scienceAction(panels, text);
            }
            case 15: {
                return Panels.offerHeading(panels, text);
            }
            case 16: {
                return Panels.offerActor(panels, text);
            }
            case 17: {
                return Panels.offerAction(panels, text);
            }
            case 18: {
                return Panels.martAction(panels, text);
            }
            case 19: {
                return Panels.supportAction(panels, text);
            }
            case 20: {
                return Panels.barnSelectAction(panels, text);
            }
            case 21: {
                return Panels.sellBoxAction(panels, text);
            }
            case 22: {
                return Panels.exchangeAction2(panels, text);
            }
            case 23: {
                return Panels.exchangeAction(panels, text);
            }
            case 24: {
                return Panels.questAction(panels, text);
            }
            case 25: {
                return Panels.adToolLabel(panels, text);
            }
            case 26: {
                return Panels.toolAdAction(panels, text);
            }
            case 27: {
                return Panels.adToolAction(panels, text);
            }
            case 28: {
                return ProfileKt.onFacePicked(panels, text);
            }
            // Catch-all: kind 29, any larger value and any negative value open rankWindow instead
            // of failing, so a mistyped kind raises no error.
            default: {
                return RankPanelKt.rankWindow(panels, text);
            }
        }
    }
}
