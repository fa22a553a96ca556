/*
 * Five boost categories; getEntries returns the entry list built once from values() when the enum
 * is initialised.
 */
package com.zalrezo;

public enum Boost {
   HARVEST,
   FACTORY,
   ANIMALS,
   MARKET,
   ORDERS;

   private static final kotlin.enums.EnumEntries<Boost> $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

   public static kotlin.enums.EnumEntries<Boost> getEntries() {
      return $ENTRIES;
   }
}
