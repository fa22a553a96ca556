package com.zalrezo;

import N4.l;

/** Passes the captured town and the received town to the {@link Social}
 *  handler selected by {@code kind}. */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class TownMapper implements l {
    public final int kind;
    public final OnlineTown town;

    public TownMapper(OnlineTown town, int kind) {
        this.kind = kind;
        this.town = town;
    }

    @Override
    public final Object invoke(Object key) {
        // The received key must be an OnlineTown or null. Otherwise the cast throws before either
        // comparison runs.
        var arg = (OnlineTown) key;
        switch (kind) {
            case 0: {
                return Social.isSameTown(town, arg);
            }
            default: {
                return Social.matchesTown(town, arg);
            }
        }
    }
}
