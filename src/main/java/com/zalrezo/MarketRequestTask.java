/*
 * Captures a market, a request and panels. A no-argument invoke passes all three, in that order,
 * to one of three MarketPanelKt handlers chosen by the kind given at construction, and returns its
 * result.
 */
package com.zalrezo;

import N4.a_2;

/** Forwards the captured market, request and panels to the
 *  {@link MarketPanelKt} handler selected by {@code kind}. */
public final class MarketRequestTask implements a_2 {
    public final int kind;
    public final Market market;
    public final Request request;
    public final Panels panels;

    public MarketRequestTask(Market market, Request request, Panels panels, int kind) {
        this.kind = kind;
        this.market = market;
        this.request = request;
        this.panels = panels;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 and 1 have their own branches; 2 and every other value reach rushCashText.
        switch (kind) {
            case 0: {
                return MarketPanelKt.receiveRequest(market, request, panels);
            }
            case 1: {
                return MarketPanelKt.rushRequest(market, request, panels);
            }
            default: {
                return MarketPanelKt.rushCashText(market, request, panels);
            }
        }
    }
}
