/*
 * Immutable record of a point, a coin amount, an item name and a creation time. The constructor
 * sets every field once, without checking the values, and the fields are exposed only through
 * getters.
 */
package com.zalrezo;

public final class Bubble {
   private final float x;
   private final float y;
   private final int coins;
   private final String item;
   private final long born;

   public final float getX() {
      return this.x;
   }

   public final float getY() {
      return this.y;
   }

   public final int getCoins() {
      return this.coins;
   }

   public final String getItem() {
      return this.item;
   }

   public final long getBorn() {
      return this.born;
   }

   public Bubble(float x, float y, int coins, String item, long born) {
      super();
      this.x = x;
      this.y = y;
      this.coins = coins;
      this.item = item;
      this.born = born;
   }
}
