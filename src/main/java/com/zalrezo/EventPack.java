/*
 * Immutable bundle of a cash amount, a tools count and a decor name, each fixed by the
 * constructor.
 */
package com.zalrezo;

public final class EventPack {
   private final int cash;
   private final int tools;
   private final String decor;

   public final int getCash() {
      return this.cash;
   }

   public final int getTools() {
      return this.tools;
   }

   public final String getDecor() {
      return this.decor;
   }

   public EventPack(int cash, int tools, String decor) {
      super();
      this.cash = cash;
      this.tools = tools;
      this.decor = decor;
   }
}
