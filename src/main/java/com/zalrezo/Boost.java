package com.zalrezo;

public enum Boost {
   HARVEST,
   FACTORY,
   ANIMALS,
   MARKET,
   ORDERS;

   /**
    * Computed once at class load from values(), which lists constants in declaration order.
    */
   private static final H4.a_2 $ENTRIES = T1.h_2.i(values());

   public static H4.a_2 getEntries() {
      return $ENTRIES;
   }
}
