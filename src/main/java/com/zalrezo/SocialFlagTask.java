package com.zalrezo;

import N4.a_2;
import N4.l;

/** Forwards the captured friends, name, listener and flag to the
 *  {@link Social} handler selected by {@code kind}. */
public final class SocialFlagTask implements a_2 {
    public final int kind;
    public final boolean flag;
    public final Friends friends;
    public final String name;
    public final l mapper;

    public SocialFlagTask(boolean flag, Friends friends, String name, l mapper, int kind) {
        this.kind = kind;
        this.flag = flag;
        this.friends = friends;
        this.name = name;
        this.mapper = mapper;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                // The flag is fixed at construction and passed last. Kind 0 reports a sent
                // request; any other kind sends a gift.
                return Social.onRequestSent(friends, name, mapper, flag);
            }
            default: {
                return Social.sendGift2(friends, name, mapper, flag);
            }
        }
    }
}
