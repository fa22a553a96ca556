/*
 * Wraps a Panels instance and a selector. On invoke it forwards the Panels to one of thirty static
 * functions in the events, friends, Halloween paywall and harvest panel code and returns that
 * function's result. The selector is fixed at construction, so one instance always runs the same
 * function, and the type of the returned Object depends on which function that is.
 */
package com.zalrezo;

// Callback that forwards to the Panels handler chosen by selector.
public final class PanelThunk implements N4.a_2 {
    public final int selector;
    public final Panels panels;

    /**
     * Parameters are the selector first, then the panels. PanelViewThunk uses the same layout with
     * a different numbering, so a number valid here calls an unrelated function there.
     */
    public PanelThunk(int selector, Panels panels) {
        this.selector = selector;
        this.panels = panels;
    }

    @Override
    public Object invoke() {
        switch (selector) {
            case 0: return EventsPanelKt.buySeasonPassAction(panels);
            case 1: return EventsPanelKt.openDecorCategoryAction(panels);
            case 2: return EventsPanelKt.beautyScoreText(panels);
            case 3: return EventsPanelKt.buildBeautyPanel(panels);
            case 4: return EventsPanelKt.collectWorkshopAction(panels);
            case 5: return EventsPanelKt.openDealsAction(panels);
            case 6: return EventsPanelKt.openWorkshopAction(panels);
            // Cases 7 to 23 all target FriendsPanelKt. Renumbering any of them would change which
            // function existing callers' selectors run.
            case 7: return FriendsPanelKt.openFriendsFromNote(panels);
            case 8: return FriendsPanelKt.openFriendsFromAsk(panels);
            case 9: return FriendsPanelKt.claimWelcomeAndClose(panels);
            case 10: return FriendsPanelKt.openProfileFromCard(panels);
            case 11: return FriendsPanelKt.openProfileFromMe(panels);
            case 12: return FriendsPanelKt.enterCodeAction(panels);
            case 13: return FriendsPanelKt.claimWelcomeGift(panels);
            case 14: return FriendsPanelKt.shareInviteFromMe(panels);
            case 15: return FriendsPanelKt.openFriendsFromThanks(panels);
            case 16: return FriendsPanelKt.openWelcomeGiftAction(panels);
            case 17: return FriendsPanelKt.thanksCountText(panels);
            case 18: return FriendsPanelKt.openInviteTab(panels);
            case 19: return FriendsPanelKt.sendAllGiftsAction(panels);
            case 20: return FriendsPanelKt.openFriendsPanel(panels);
            case 21: return FriendsPanelKt.shareInviteFromTab(panels);
            case 22: return FriendsPanelKt.enterCodeFromInvite(panels);
            case 23: return FriendsPanelKt.openAskFromCard(panels);
            case 24: return HalloweenPaywallKt.openDecorCategory(panels);
            case 25: return HalloweenPaywallKt.halloweenEndsIn(panels);
            case 26: return HalloweenPaywallKt.closePanel(panels);
            case 27: return HalloweenPaywallKt.halloweenStatus(panels);
            case 28: return HarvestPanelsKt.coinText(panels);
            // Selector 29 and every value outside 0 to 28 call HarvestPanelsKt.cashText.
            default: return HarvestPanelsKt.cashText(panels);
        }
    }
}
