/*
 * Deferred callback holding two objects, an index and a kind; invoke casts source and arg to the
 * types the chosen target needs and returns its result. All three constructors take kind
 * explicitly and differ only in parameter order. The order used at a call site therefore does not
 * pick the action.
 */
package com.zalrezo;

import java.util.List;
import java.util.Map;

public final class MarketThunk implements N4.a_2 {
   public final Object source;
   public final Object arg;
   public final int index;
   public final int kind;

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            // Kind 0 expects source to be a Map and arg to be a List.
            return Contest.rankRow((Map)this.source, this.index, (List)this.arg);
         case 1:
            return HarvestPanelsKt.buyPlotFor((Panels)this.source, (Harvest)this.arg, this.index);
         case 2:
            return MarketPanelKt.onMarketItem(this.index, (Market)this.source, (String)this.arg);
         case 3:
            return MarketPanelKt.onMarketSlot(this.index, (Market)this.source, (Panels)this.arg);
         case 4:
            return Panels.onPack((Panels)this.source, this.index, (Pack)this.arg);
         case 5:
            return Panels.onCategory((Panels)this.source, this.index, (Cat)this.arg);
         default:
            // Default kinds expect a Story as source and Panels as arg, the reverse of kinds 4 and
            // 5, where Panels is the source.
            return Panels.onStory((Story)this.source, (Panels)this.arg, this.index);
      }
   }

   /**
    * Types source as Market, which fits kinds 2 and 3, the only cases that cast source to Market.
    */
   public MarketThunk(final int index, final Market market, final Object arg, final int kind) {
      super();
      this.kind = kind;
      this.index = index;
      this.source = market;
      this.arg = arg;
   }

   public MarketThunk(final Object source, final int index, final Object arg, final int kind) {
      super();
      this.kind = kind;
      this.source = source;
      this.index = index;
      this.arg = arg;
   }

   public MarketThunk(final Object source, final Object arg, final int index, final int kind) {
      super();
      this.kind = kind;
      this.source = source;
      this.arg = arg;
      this.index = index;
   }
}
