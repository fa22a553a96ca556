/*
 * Captures one int and, on invoke, passes it to one of eleven static functions across the Hud,
 * isle, market, panel and rank code. Each handler reads the same int in its own way, so the value
 * must suit the selector it was built with.
 */
package com.zalrezo;

// Callback that forwards an int to the handler chosen by selector.
public final class IntThunk implements N4.a_2 {
    public final int selector;
    public final int value;

    public IntThunk(int value, int selector) {
        this.selector = selector;
        this.value = value;
    }

    @Override
    public Object invoke() {
        switch (selector) {
            case 0: return Hud.roadKindName(value);
            case 1: return IslePanelKt.percentToFraction(value);
            case 2: return MarketPanelKt.setConfirmSlot(value);
            case 3: return MarketPanelKt.decreaseFindQty(value);
            case 4: return MarketPanelKt.increaseFindQty(value);
            case 5: return MarketPanelKt.decreasePrice(value);
            case 6: return MarketPanelKt.setPriceTo(value);
            case 7: return Panels.levelUpText(value);
            case 8: return Panels.buildMenuFilter(value);
            case 9: return Panels.buildMenuFlag(value);
            // Selector 10 and any unlisted value go to RankPanelKt.endsInText.
            default: return RankPanelKt.endsInText(value);
        }
    }
}
