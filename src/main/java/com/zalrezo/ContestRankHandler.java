/*
 * Captures a Farm, a slot and one payload object, then on invoke routes its argument to
 * Contest.queueEnter, Rank.showSent or Rank.onPrizeBoards according to kind. Each constructor
 * fixes kind through its parameter order, so the payload's stored type always matches the cast in
 * its branch.
 */
package com.zalrezo;

import java.util.Map;

public final class ContestRankHandler implements N4.l {
    public final Farm farm;
    public final int kind;
    public final Object payload;
    public final int slot;

    public ContestRankHandler(Farm farm, Hand hand, int slot) {
        this.kind = 1;
        this.farm = farm;
        this.payload = hand;
        this.slot = slot;
    }

    public ContestRankHandler(Farm farm, int slot, N4.l callback) {
        this.kind = 0;
        this.farm = farm;
        this.slot = slot;
        this.payload = callback;
    }

    public ContestRankHandler(Map map, int slot, Farm farm) {
        this.kind = 2;
        this.payload = map;
        this.slot = slot;
        this.farm = farm;
    }

    @Override
    public final Object invoke(Object obj) {
        Object result;
        switch (this.kind) {
            // Kind 0 expects a Boolean argument and fails on null during unboxing; kinds 1 and 2
            // expect a Map, and any other type throws ClassCastException.
            case 0:
                boolean booleanValue = ((Boolean) obj).booleanValue();
                Farm farm = this.farm;
                N4.l callback = (N4.l) this.payload;
                result = Contest.queueEnter(farm, this.slot, callback, booleanValue);
                break;
            case 1:
                result = Rank.showSent(this.farm, (Hand) this.payload, this.slot, (Map) obj);
                break;
            default:
                result = Rank.onPrizeBoards((Map) this.payload, this.slot, this.farm, (Map) obj);
                break;
        }
        return result;
    }
}
