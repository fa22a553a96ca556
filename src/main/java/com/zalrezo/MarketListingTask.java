/*
 * Captures a listing, panels, an index and a market, and a no-argument invoke passes them to one
 * of two MarketPanelKt handlers. Neither constructor takes a kind, so the constructor used decides
 * which handler runs.
 */
package com.zalrezo;

import N4.a_2;

/** Forwards the captured listing, panels, index and market to the
 *  {@link MarketPanelKt} handler selected by {@code kind}. */
public final class MarketListingTask implements a_2 {
    public final int kind;
    public final Listing listing;
    public final Panels panels;
    public final int index;
    public final Market market;

    /**
     * Putting market first selects kind 0, so invoke calls takeBackListing(listing, panels, index,
     * market).
     */
    public MarketListingTask(Market market, int index, Panels panels, Listing listing) {
        this.kind = 0;
        this.market = market;
        this.index = index;
        this.panels = panels;
        this.listing = listing;
    }

    /**
     * Putting listing first selects kind 1 and confirmTakeBack; mixing up the two constructors
     * silently swaps the action.
     */
    public MarketListingTask(Listing listing, Panels panels, int index, Market market) {
        this.kind = 1;
        this.listing = listing;
        this.panels = panels;
        this.index = index;
        this.market = market;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                return MarketPanelKt.takeBackListing(listing, panels, index, market);
            }
            default: {
                return MarketPanelKt.confirmTakeBack(listing, panels, index, market);
            }
        }
    }
}
