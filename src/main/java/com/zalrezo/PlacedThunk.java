/*
 * Deferred callback that passes its panels, placed item and index, in that order, to
 * Panels.farmResult for kind 0 or to Panels.farmAction for every other kind, returning the result.
 */
package com.zalrezo;

public final class PlacedThunk implements N4.a_2 {
   public final Placed placed;
   public final Panels panels;
   public final int index;
   public final int kind;

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            return Panels.farmResult(this.panels, this.placed, this.index);
         default:
            return Panels.farmAction(this.panels, this.placed, this.index);
      }
   }

   public PlacedThunk(final Panels panels, final Placed placed, final int index, final int kind) {
      super();
      this.kind = kind;
      this.panels = panels;
      this.placed = placed;
      this.index = index;
   }
}
