/*
 * Captures the seven arguments of Rank.onPrizeResult so that the call can be made later through
 * the Action interface. There is no kind switch.
 */
package com.zalrezo;

import java.util.List;

public final class PrizeResultAction implements functions.Action {
    public final boolean flag;
    public final int first;
    public final int second;
    public final int third;
    public final int fourth;
    /**
     * The field is typed as Object, but the constructor accepts only a List, so the cast in invoke
     * cannot fail.
     */
    public final Object items;
    public final Farm farm;

    public PrizeResultAction(final boolean flag, final int first, final int second, final int third, final int fourth, final List items, final Farm farm) {
        this.flag = flag;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.items = items;
        this.farm = farm;
    }

    @Override
    public Object invoke() {
        return Rank.onPrizeResult(this.flag, this.first, this.second, this.third, this.fourth, (List)this.items, this.farm);
    }
}
