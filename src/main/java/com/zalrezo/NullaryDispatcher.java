/*
 * Holds only an integer selector and, on invoke, calls one of thirty static no-argument functions
 * in the account, asset, events, Firebase, game, harvest, Hud and isle code, returning that
 * function's result. No other state is captured, so two instances with the same selector behave
 * identically.
 */
package com.zalrezo;

// Callback without captured state; the selector picks the static handler.
public final class NullaryDispatcher implements N4.a_2 {
    final public int selector;

    /**
     * The selector is not range-checked here; it only decides which case in invoke runs.
     */
    public NullaryDispatcher(int selector) {
        this.selector = selector;
    }

    @Override
    public Object invoke() {
        switch (selector) {
            case 0: return AccountPanelKt.accountPlaceholderText();
            case 1: return AccountPanelKt.deleteHoldState();
            case 2: return Assets.newLoader();
            case 3: return Background.createPool();
            case 4: return BuildersPanelKt.hireBuilderPrice();
            case 5: return CloudNudgeKt.emptyText();
            case 6: return ClubPanelKt.alwaysAllow();
            case 7: return ContestPanelKt.noopAction();
            case 8: return EventsPanelKt.passSubscribeLabel();
            case 9: return EventsPanelKt.farmPassPriceLabel();
            case 10: return EventsPanelKt.seasonBuyLabel();
            case 11: return EventsPanelKt.festivalPackLabel();
            case 12: return EventsPanelKt.passTabsVisible();
            case 13: return FirebaseCloud.noopAction();
            case 14: return FirebaseCloud.unitResult();
            case 15: return FishingPanelKt.fishingId();
            case 16: return FriendsPanelKt.alwaysAllowed();
            case 17: return ZalreZoGame.render2();
            case 18: return ZalreZoGame.loadPrefs();
            case 19: return ZalreZoGame.bootSteps();
            case 20: return ZalreZoGame.makeDevPanelAction();
            case 21: return HarvestPanelsKt.noOpDialog();
            case 22: return HarvestPanelsKt.emptyAction();
            case 23: return HarvestPanelsKt.noOpResult();
            case 24: return Hud.noArrowTarget();
            case 25: return Hud.confettiRegion();
            case 26: return Hud.adReady();
            case 27: return Hud.noop();
            case 28: return IslePanelKt.noOpAction();
            // Selector 29 and any value outside 0 to 28 reach IslePanelKt.unitAction.
            default: return IslePanelKt.unitAction();
        }
    }
}
