/*
 * Stores one inner callback and a kind, and on invoke passes inner unchanged to one of nine static
 * handlers across ZalreZoGame, HarvestPanelsKt, MarketPanelKt, Panels and Ui, returning that
 * handler's result. Whether and when inner actually runs is up to the chosen handler.
 */
package com.zalrezo;

// Wraps another callback; kind picks the handler it is passed to.
public final class WrappedThunk implements N4.a_2 {
   public final N4.a_2 inner;
   public final int kind;

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            return ZalreZoGame.withCloud(this.inner);
         case 1:
            return ZalreZoGame.popThen(this.inner);
         case 2:
            return HarvestPanelsKt.runMinusAction(this.inner);
         case 3:
            return HarvestPanelsKt.harvestThen(this.inner);
         case 4:
            return MarketPanelKt.marketThen(this.inner);
         case 5:
            return MarketPanelKt.restartAfter(this.inner);
         case 6:
            return Panels.onCloudMissing(this.inner);
         case 7:
            return Ui.runNow(this.inner);
         // Kind 8 and any value outside 0 to 7 reach Ui.closeAndInvoke.
         default:
            return Ui.closeAndInvoke(this.inner);
      }
   }

   public WrappedThunk(final N4.a_2 inner, final int kind) {
      super();
      this.kind = kind;
      this.inner = inner;
   }
}
