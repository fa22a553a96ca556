/*
 * Seven categories with an entry list cached from values() at load; getTab is false only for CORE,
 * so the other six each count as a tab.
 */
package com.zalrezo;

public enum Cat {
   HOUSE,
   COMMUNITY,
   FACTORY,
   FARM,
   DECOR,
   SPECIAL,
   CORE;

   private static final kotlin.enums.EnumEntries<Cat> $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

   public final boolean getTab() {
      boolean tab;
      if (this != CORE) {
         tab = true;
      } else {
         tab = false;
      }

      return tab;
   }

   public static kotlin.enums.EnumEntries<Cat> getEntries() {
      return $ENTRIES;
   }
}
