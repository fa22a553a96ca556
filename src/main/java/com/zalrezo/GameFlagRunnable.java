/*
 * Runnable that passes its game and flag to ZalreZoGame.onCapturePhoto for kind 0 and to
 * ZalreZoGame.applyRender for any other kind; run returns nothing.
 */
package com.zalrezo;

public final class GameFlagRunnable implements Runnable {
   public final int kind;
   public final ZalreZoGame game;
   public final boolean flag;

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            ZalreZoGame.onCapturePhoto(this.game, this.flag);
            break;
         default:
            ZalreZoGame.applyRender(this.game, this.flag);
      }

   }

   public GameFlagRunnable(final ZalreZoGame game, final boolean flag, final int kind) {
      super();
      this.kind = kind;
      this.game = game;
      this.flag = flag;
   }
}
