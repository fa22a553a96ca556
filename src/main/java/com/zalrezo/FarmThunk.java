/*
 * Deferred reward or claim callback that keeps a source object, an index, a flag and an extra
 * object, and casts source and extra by kind when invoked. The Farm constructor always sets kind 0
 * with a one-argument callback as extra. The general constructor stores Panels as extra with a
 * kind chosen by the caller, which fits kinds 1 and 2.
 */
package com.zalrezo;

public final class FarmThunk implements N4.a_2 {
   public final boolean flag;
   public final Object source;
   public final int index;
   public final Object extra;
   public final int kind;

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            // Argument order differs by target: Contest.reward takes the flag last, while both
            // claim calls take it before the panels.
            return Contest.reward((Farm)this.source, this.index, (N4.l)this.extra, this.flag);
         case 1:
            return EventsPanelKt.claimEventCell((Events)this.source, this.index, this.flag, (Panels)this.extra);
         default:
            return EventsPanelKt.claimSeasonCell((Season)this.source, this.index, this.flag, (Panels)this.extra);
      }
   }

   public FarmThunk(final Object source, final int index, final boolean flag, final Panels panels, final int kind) {
      super();
      this.kind = kind;
      this.source = source;
      this.index = index;
      this.flag = flag;
      this.extra = panels;
   }

   public FarmThunk(final Farm farm, final int index, final N4.l done, final boolean flag) {
      super();
      this.kind = 0;
      this.flag = flag;
      this.source = farm;
      this.index = index;
      this.extra = done;
   }
}
