/*
 * Defers filling a ballot from a captured LinkedHashMap: kind 0 calls Contest.fillBallotFromValues
 * and any other kind calls fillBallotFromMap, both on the same map.
 */
package com.zalrezo;

import java.util.LinkedHashMap;

public final class ContestThunk implements N4.a_2 {
    public final int kind;
    public final LinkedHashMap values;

    public ContestThunk(LinkedHashMap linkedHashMap, int kind) {
        this.kind = kind;
        this.values = linkedHashMap;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Contest.fillBallotFromValues(this.values);
            default:
                return Contest.fillBallotFromMap(this.values);
        }
    }
}
