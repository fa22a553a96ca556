/*
 * Deferred callback over a farm, a name and a list, with the action picked by the order of the
 * constructor's parameters.
 */
package com.zalrezo;

import java.util.List;

public final class ListFarmThunk implements N4.a_2 {
   public final Farm farm;
   public final List items;
   public final int kind;
   public final String name;

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            return Social.onFarmList(this.farm, this.name, this.items);
         default:
            return Social.loadClubPrizes(this.farm, this.name, this.items);
      }
   }

   /**
    * The order (items, farm, name) sets kind 1, so invoke calls Social.loadClubPrizes.
    */
   public ListFarmThunk(final List items, final Farm farm, final String name) {
      super();
      this.kind = 1;
      this.items = items;
      this.farm = farm;
      this.name = name;
   }

   /**
    * The order (items, name, farm) sets kind 0, so invoke calls Social.onFarmList; swapping farm
    * and name at a call site switches the action.
    */
   public ListFarmThunk(final List items, final String name, final Farm farm) {
      super();
      this.kind = 0;
      this.items = items;
      this.name = name;
      this.farm = farm;
   }
}
