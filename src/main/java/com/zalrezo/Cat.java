package com.zalrezo;

public enum Cat {
   HOUSE,
   COMMUNITY,
   FACTORY,
   FARM,
   DECOR,
   SPECIAL,
   CORE;

   private static final H4.a_2 $ENTRIES = T1.h_2.i(values());

   /**
    * Every category except CORE gets a tab, so a new constant gets one by default.
    */
   public final boolean getTab() {
      boolean tab;
      if (this != CORE) {
         tab = true;
      } else {
         tab = false;
      }

      return tab;
   }

   public static H4.a_2 getEntries() {
      return $ENTRIES;
   }
}
