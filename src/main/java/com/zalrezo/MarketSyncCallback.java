/*
 * Stores the context needed to finish a market action: index, timestamp, cloud backend, save key
 * and a tracker. When invoked with a result, it forwards that context to one of two PlayerMarket
 * handlers. primary is typed Object because it holds a Farm under selector 0 and a callback under
 * selector 1, and invoke casts it back accordingly.
 */
package com.zalrezo;

import java.util.Map;

// Market callback; the constructor used decides whether it takes a result map or a success flag.
public final class MarketSyncCallback implements N4.l {
    public final int selector;
    public final Object primary;
    public final int index;
    public final long timestamp;
    public final N4.l tracker;
    public final Market market;
    public final CloudBackend cloud;
    public final String saveKey;

    /**
     * The Farm-first form sets selector 0, so invoke expects its argument to be a Map.
     */
    public MarketSyncCallback(Farm primary, int index, long timestamp, ProgressTracker tracker, Market market, CloudBackend cloud, String saveKey) {
        this.selector = 0;
        this.primary = primary;
        this.index = index;
        this.timestamp = timestamp;
        this.tracker = tracker;
        this.market = market;
        this.cloud = cloud;
        this.saveKey = saveKey;
    }

    /**
     * The Market-first form sets selector 1, so invoke expects a Boolean. A null argument would
     * throw NullPointerException when booleanValue is called.
     */
    public MarketSyncCallback(Market market, int index, long timestamp, CloudBackend cloud, String saveKey, N4.l primary, N4.l tracker) {
        this.selector = 1;
        this.market = market;
        this.index = index;
        this.timestamp = timestamp;
        this.cloud = cloud;
        this.saveKey = saveKey;
        this.primary = primary;
        this.tracker = tracker;
    }

    @Override
    public Object invoke(Object value) {
        switch (selector) {
            // A value that is not a Map throws ClassCastException here. The tracker cast to
            // ProgressTracker matches the type the first constructor accepted.
            case 0: return PlayerMarket.handleWithdrawn((Farm) primary, index, timestamp, (ProgressTracker) tracker, market, cloud, saveKey, (Map) value);
            default: return PlayerMarket.withdrawChecked(market, index, timestamp, cloud, saveKey, (N4.l) primary, tracker, ((Boolean) value).booleanValue());
        }
    }
}
