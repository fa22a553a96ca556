/*
 * Deferred callback over a time value and a source object, with the target picked by constructor.
 * (long, Panels) sets kind 0 for Panels.offerTitle, and (List, long) sets kind 1 for
 * Social.onTimedList, which receives the list first and the time second.
 */
package com.zalrezo;

import java.util.List;

public final class PanelsLongThunk implements N4.a_2 {
   public final long time;
   public final Object source;
   public final int kind;

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            return Panels.offerTitle(this.time, (Panels)this.source);
         default:
            return Social.onTimedList((List)this.source, this.time);
      }
   }

   public PanelsLongThunk(final long time, final Panels panels) {
      super();
      this.kind = 0;
      this.time = time;
      this.source = panels;
   }

   public PanelsLongThunk(final List items, final long time) {
      super();
      this.kind = 1;
      this.source = items;
      this.time = time;
   }
}
