/*
 * Deferred callback that passes its game to one of fourteen ZalreZoGame handlers chosen by kind
 * and returns that handler's result.
 */
package com.zalrezo;

public final class GameThunk implements N4.a_2 {
   public final ZalreZoGame game;
   public final int kind;

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            return ZalreZoGame.onGameReady(this.game);
         case 1:
            return ZalreZoGame.onFriendToast(this.game);
         case 2:
            return ZalreZoGame.onCreateGame(this.game);
         case 3:
            return ZalreZoGame.onGameMenu(this.game);
         case 4:
            return ZalreZoGame.onGameSave(this.game);
         case 5:
            return ZalreZoGame.onGameLoad(this.game);
         case 6:
            return ZalreZoGame.onGameSync(this.game);
         case 7:
            return ZalreZoGame.onGameRetry(this.game);
         case 8:
            return ZalreZoGame.onGameClose(this.game);
         case 9:
            return ZalreZoGame.onGameOpen(this.game);
         case 10:
            return ZalreZoGame.onGameShare(this.game);
         case 11:
            return ZalreZoGame.onGameHelp(this.game);
         case 12:
            return ZalreZoGame.onGameSettings(this.game);
         // Reached by kind 13 and by every value outside 0 to 12, including negatives, so an
         // out-of-range kind runs onGameRate instead of failing.
         default:
            return ZalreZoGame.onGameRate(this.game);
      }
   }

   /**
    * kind is stored unchecked, and the numbering is positional, so callers depend on each case
    * keeping its number.
    */
   public GameThunk(final ZalreZoGame game, final int kind) {
      super();
      this.kind = kind;
      this.game = game;
   }
}
