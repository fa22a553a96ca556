/*
 * Deferred callback that passes its inner callback, panels and flag, in that order, to one of
 * three handlers. The three-argument constructor always sets kind 2, which runs
 * RankPanelKt.onRankToggle. The four-argument constructor takes kind 0 for Panels.adSkipAction and
 * 1 for Panels.adSkipState; any other value also falls through to onRankToggle.
 */
package com.zalrezo;

public final class PanelsFlagThunk implements N4.a_2 {
   public final int kind;
   public final N4.a_2 inner;
   public final Panels panels;
   public final boolean flag;

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            return Panels.adSkipAction(this.inner, this.panels, this.flag);
         case 1:
            return Panels.adSkipState(this.inner, this.panels, this.flag);
         default:
            return RankPanelKt.onRankToggle(this.inner, this.panels, this.flag);
      }
   }

   public PanelsFlagThunk(final N4.a_2 inner, final Panels panels, final boolean flag) {
      super();
      this.kind = 2;
      this.flag = flag;
      this.inner = inner;
      this.panels = panels;
   }

   public PanelsFlagThunk(final N4.a_2 inner, final Panels panels, final boolean flag, final int kind) {
      super();
      this.kind = kind;
      this.flag = flag;
      this.inner = inner;
      this.panels = panels;
   }
}
