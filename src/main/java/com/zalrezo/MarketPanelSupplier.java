/*
 * Binds a Market and a Panels object, and on invoke passes them to one of twelve market handlers
 * chosen by kind. Both constructors store the same two values and differ only in parameter order.
 */
package com.zalrezo;

public final class MarketPanelSupplier implements functions.Action {
    public final int kind;
    public final Market market;
    public final Panels panels;

    public MarketPanelSupplier(final Market market, final Panels panels, final int kind) {
        this.kind = kind;
        this.market = market;
        this.panels = panels;
    }

    public MarketPanelSupplier(final Panels panels, final Market market, final int kind) {
        this.kind = kind;
        this.panels = panels;
        this.market = market;
    }

    @Override
    public Object invoke() {
        // Kind 0 is the friends panel's market handler. Kinds 1 to 10 map, in order, to the market
        // panel's buy, sell, cancel, info, post, collect, remove, repost, boost and share
        // handlers.
        switch (this.kind) {
            case 0: {
                return FriendsPanelKt.onFriendMarket(this.market, this.panels);
            }
            case 1: {
                return MarketPanelKt.onMarketBuy(this.market, this.panels);
            }
            case 2: {
                return MarketPanelKt.onMarketSell(this.market, this.panels);
            }
            case 3: {
                // Copying panels into a local first passes the same reference as using the field
                // directly.
                final Panels panels = this.panels;
                return MarketPanelKt.onMarketCancel(this.market, panels);
            }
            case 4: {
                return MarketPanelKt.onMarketInfo(this.market, this.panels);
            }
            case 5: {
                final Panels panels2 = this.panels;
                return MarketPanelKt.onMarketPost(this.market, panels2);
            }
            case 6: {
                return MarketPanelKt.onMarketCollect(this.market, this.panels);
            }
            case 7: {
                final Panels panels3 = this.panels;
                return MarketPanelKt.onMarketRemove(this.market, panels3);
            }
            case 8: {
                final Panels panels4 = this.panels;
                return MarketPanelKt.onMarketRepost(this.market, panels4);
            }
            case 9: {
                return MarketPanelKt.onMarketBoost(this.market, this.panels);
            }
            case 10: {
                return MarketPanelKt.onMarketShare(this.market, this.panels);
            }
            default: {
                // Any kind above 10 or below 0 lands here and reaches onMarketOpen.
                return MarketPanelKt.onMarketOpen(this.market, this.panels);
            }
        }
    }
}
