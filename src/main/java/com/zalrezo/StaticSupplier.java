/*
 * Turns thirty static handlers that take no arguments into Action objects that differ only by
 * kind, so one class serves close, refresh and sign-in callbacks across many panels. invoke
 * returns whatever the chosen handler returns.
 */
package com.zalrezo;

public final class StaticSupplier implements functions.Action {
    public final int kind;

    public StaticSupplier(final int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        // Kinds 0 to 8 are isle, lucky wheel and market handlers, and kind 9 is music. Kinds 10 to
        // 21 are Panels close or confirm handlers, and kinds 22 to 27 go to pets, rank, rank
        // panel, rating and sky.
        switch (this.kind) {
            case 0: {
                return IslePanelKt.onIslesClosed();
            }
            case 1: {
                return LuckyWheelKt.onSpin();
            }
            case 2: {
                return LuckyWheelKt.onWheelClosed();
            }
            case 3: {
                return MarketPanelKt.onMarketClosed();
            }
            case 4: {
                return MarketPanelKt.onMarketRefresh();
            }
            case 5: {
                return MarketPanelKt.onMarketHelp();
            }
            case 6: {
                return MarketPanelKt.onMarketFilter();
            }
            case 7: {
                return MarketPanelKt.onMarketSort();
            }
            case 8: {
                return MarketPanelKt.onMarketSearch();
            }
            case 9: {
                return Music.onMusicToggled();
            }
            case 10: {
                return Panels.onSettingsClosed();
            }
            case 11: {
                return Panels.onShopClosed();
            }
            case 12: {
                return Panels.onMailClosed();
            }
            case 13: {
                return Panels.onNewsClosed();
            }
            case 14: {
                return Panels.onHelpClosed();
            }
            case 15: {
                return Panels.onRateClosed();
            }
            case 16: {
                return Panels.onQuestsClosed();
            }
            case 17: {
                return Panels.onInventoryClosed();
            }
            case 18: {
                return Panels.onExitConfirmed();
            }
            case 19: {
                return Panels.onBonusClosed();
            }
            case 20: {
                return Panels.onLanguageClosed();
            }
            case 21: {
                return Panels.onCreditsClosed();
            }
            case 22: {
                return Pets.onPetsClosed();
            }
            case 23: {
                return Rank.onRankRefresh();
            }
            case 24: {
                return RankPanelKt.onRankPanelClosed();
            }
            case 25: {
                return RankPanelKt.onRankPanelRefresh();
            }
            case 26: {
                return Rating.onRated();
            }
            case 27: {
                return SkyLife.onSkyUpdate();
            }
            case 28: {
                // Kind 28 reaches onSignedOut. Kind 29 and every out-of-range value, negatives
                // included, reach onSignedIn.
                return Social.onSignedOut();
            }
            default: {
                return Social.onSignedIn();
            }
        }
    }
}
