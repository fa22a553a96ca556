/*
 * Only stores the game given to its constructor; the class body declares no methods of its own.
 */
package com.zalrezo;

public final class GameAction implements N4.r_2 {
   public final ZalreZoGame game;

   public GameAction(final ZalreZoGame game) {
      super();
      this.game = game;
   }
}
