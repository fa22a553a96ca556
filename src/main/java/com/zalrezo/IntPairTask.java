/*
 * Captures two ints. A no-argument invoke passes them in stored order to increasePrice when kind
 * is 0, or to giftsProgress otherwise, and returns the result.
 */
package com.zalrezo;

import N4.a_2;

/** Forwards the two captured ints to the handler selected by {@code kind}. */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class IntPairTask implements a_2 {
    public final int kind;
    public final int first;
    public final int second;

    // Argument order is kept: new IntPairTask(3, 5, 0) calls increasePrice(3, 5).
    public IntPairTask(int first, int second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                return MarketPanelKt.increasePrice(first, second);
            }
            default: {
                return Panels.giftsProgress(first, second);
            }
        }
    }
}
