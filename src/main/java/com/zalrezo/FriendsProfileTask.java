/*
 * Captures one friends value. A no-argument invoke passes it to friendInfoKey when kind is 0, or
 * to profileSignature for every other kind, and returns the result.
 */
package com.zalrezo;

import N4.a_2;

/** Forwards the captured friends to the handler selected by {@code kind}. */
public final class FriendsProfileTask implements a_2 {
    public final int kind;
    public final Friends friends;

    public FriendsProfileTask(Friends friends, int kind) {
        this.kind = kind;
        this.friends = friends;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                return FriendsPanelKt.friendInfoKey(friends);
            }
            default: {
                return ProfileKt.profileSignature(friends);
            }
        }
    }
}
