/*
 * Binds Panels and an Offer, and on invoke passes them to the market panel's offer accept,
 * decline, info or counter handler.
 */
package com.zalrezo;

public final class OfferSupplier implements functions.Action {
    public final int kind;
    public final Panels panels;
    public final Offer offer;

    public OfferSupplier(final Panels panels, final Offer offer, final int kind) {
        this.kind = kind;
        this.panels = panels;
        this.offer = offer;
    }

    @Override
    public Object invoke() {
        // Kinds 0 to 2 choose accept, decline and info. Every other kind, negative ones included,
        // chooses counter.
        switch (this.kind) {
            case 0: {
                return MarketPanelKt.onOfferAccept(this.panels, this.offer);
            }
            case 1: {
                return MarketPanelKt.onOfferDecline(this.panels, this.offer);
            }
            case 2: {
                return MarketPanelKt.onOfferInfo(this.panels, this.offer);
            }
            default: {
                return MarketPanelKt.onOfferCounter(this.panels, this.offer);
            }
        }
    }
}
