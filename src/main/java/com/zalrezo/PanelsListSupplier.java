/*
 * Holds Panels and a list so that invoke can pass them to the friends list handler, the request
 * list handler or the harvest rewards handler.
 */
package com.zalrezo;

import java.util.List;

public final class PanelsListSupplier implements functions.Action {
    public final int kind;
    public final Panels panels;
    public final List items;

    public PanelsListSupplier(final Panels panels, final List items, final int kind) {
        this.kind = kind;
        this.panels = panels;
        this.items = items;
    }

    @Override
    public Object invoke() {
        // Kind 0 is friends, kind 1 is requests, and any other value is harvest rewards. The list
        // is passed on exactly as stored, with no copy made here.
        switch (this.kind) {
            case 0: {
                return FriendsPanelKt.onFriendsShown(this.panels, this.items);
            }
            case 1: {
                return FriendsPanelKt.onRequestsShown(this.panels, this.items);
            }
            default: {
                return HarvestPanelsKt.onHarvestRewards(this.panels, this.items);
            }
        }
    }
}
