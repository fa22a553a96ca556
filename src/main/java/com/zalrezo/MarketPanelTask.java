/*
 * Captures a market, panels and a name. The constructor chosen sets kind, and invoke then calls
 * orderItem or confirmDraft with the values reordered to market, panels, name.
 */
package com.zalrezo;

import N4.a_2;

/** Forwards the captured market, panels and name to the
 *  {@link MarketPanelKt} handler selected by {@code kind}. */
public final class MarketPanelTask implements a_2 {
    public final int kind;
    public final Market market;
    public final String name;
    public final Panels panels;

    /**
     * Name before panels gives kind 0; for example, (m, "x", p) leads to orderItem(m, p, "x").
     */
    public MarketPanelTask(Market market, String name, Panels panels) {
        this.kind = 0;
        this.market = market;
        this.name = name;
        this.panels = panels;
    }

    /**
     * Panels before name gives kind 1 and confirmDraft.
     */
    public MarketPanelTask(Market market, Panels panels, String name) {
        this.kind = 1;
        this.market = market;
        this.panels = panels;
        this.name = name;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                return MarketPanelKt.orderItem(market, panels, name);
            }
            default: {
                return MarketPanelKt.confirmDraft(market, panels, name);
            }
        }
    }
}
