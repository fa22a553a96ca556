/*
 * Captures friends, town and panels once. A no-argument invoke passes all three, in that order, to
 * one of four FriendsPanelKt handlers and returns its result.
 */
package com.zalrezo;

import N4.a_2;

/** Forwards the captured friends, town and panels to the
 *  {@link FriendsPanelKt} handler selected by {@code kind}. */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class FriendsPanelTask implements a_2 {
    public final int kind;
    public final Friends friends;
    public final OnlineTown town;
    public final Panels panels;

    // Fixes kind 0, so instances built here always run buildFriendInfo.
    public FriendsPanelTask(Friends friends, OnlineTown town, Panels panels) {
        this.kind = 0;
        this.friends = friends;
        this.town = town;
        this.panels = panels;
    }

    // Takes its parameters in a different order but stores the same fields; only the explicit kind
    // changes the handler, and 3 or any value outside 0 to 2 reaches toggleFamily.
    public FriendsPanelTask(Panels panels, OnlineTown town, Friends friends, int kind) {
        this.kind = kind;
        this.panels = panels;
        this.town = town;
        this.friends = friends;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                return FriendsPanelKt.buildFriendInfo(friends, town, panels);
            }
            case 1: {
                return FriendsPanelKt.removeFriendAction(friends, town, panels);
            }
            case 2: {
                return FriendsPanelKt.confirmRemoveFriend(friends, town, panels);
            }
            default: {
                return FriendsPanelKt.toggleFamily(friends, town, panels);
            }
        }
    }
}
