/*
 * Captures panels, text and a count. A no-argument invoke passes all three, in that order, to
 * askItemAction when kind is 0 or to boosterWatchCount for any other kind.
 */
package com.zalrezo;

import N4.a_2;

/** Forwards the captured panels, text and count to the handler selected
 *  by {@code kind}. */
public final class HarvestStringTask implements a_2 {
    public final int kind;
    public final Panels panels;
    public final String text;
    /**
     * A primitive int, so its value is fixed at construction and later changes to the caller's
     * variable do not reach the handler.
     */
    public final int count;

    public HarvestStringTask(Panels panels, String text, int count, int kind) {
        this.kind = kind;
        this.panels = panels;
        this.text = text;
        this.count = count;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                return FriendsPanelKt.askItemAction(panels, text, count);
            }
            default: {
                return HarvestPanelsKt.boosterWatchCount(panels, text, count);
            }
        }
    }
}
