/*
 * Pairs a Friends object with Panels, and on invoke passes both to one of four panel handlers
 * chosen by kind.
 */
package com.zalrezo;

public final class FriendsPanelSupplier implements functions.Action {
    public final int kind;
    public final Panels panels;
    public final Friends friends;

    public FriendsPanelSupplier(final Friends friends, final Panels panels, final int kind) {
        this.kind = kind;
        this.friends = friends;
        this.panels = panels;
    }

    /**
     * Fixes kind 2, the gift handler, so this gives the same result as the three-argument
     * constructor called with kind 2.
     */
    public FriendsPanelSupplier(final Friends friends, final Panels panels) {
        this.kind = 2;
        this.panels = panels;
        this.friends = friends;
    }

    @Override
    public Object invoke() {
        // Kinds 0 to 2 go to the friends panel's visit, new towns and gift handlers, and any other
        // kind goes to the profile handler.
        switch (this.kind) {
            case 0: {
                return FriendsPanelKt.onFriendVisit(this.friends, this.panels);
            }
            case 1: {
                return FriendsPanelKt.onNewTowns(this.friends, this.panels);
            }
            case 2: {
                final Panels panels = this.panels;
                return FriendsPanelKt.onFriendGift(this.friends, panels);
            }
            default: {
                return ProfileKt.onProfileOpened(this.friends, this.panels);
            }
        }
    }
}
