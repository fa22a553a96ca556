/*
 * One-argument callback for the game: kind picks both how the argument is cast and which
 * ZalreZoGame handler receives it, together with the stored game and TownRef.
 */
package com.zalrezo;

public final class GameFarmFunction implements N4.l {
   public final int kind;
   public final ZalreZoGame game;
   public final TownRef ref;

   @Override
   public final Object invoke(final Object arg) {
      switch (this.kind) {
         case 0:
            Farm f = (Farm)arg;
            return ZalreZoGame.visitFarm(this.game, this.ref, f);
         case 1:
            String msg = (String)arg;
            return ZalreZoGame.onRequestResult(this.game, this.ref, msg);
         case 2:
            Placed b = (Placed)arg;
            return ZalreZoGame.townLabel(this.game, this.ref, b);
         default:
            // Any kind other than 0, 1 or 2 lands here; the argument must be a Boolean, and
            // unboxing a null throws NullPointerException.
            boolean accepted = ((Boolean)arg).booleanValue();
            return ZalreZoGame.onFriendAccept(this.game, this.ref, accepted);
      }
   }

   public GameFarmFunction(final ZalreZoGame game, final TownRef ref, final int kind) {
      super();
      this.kind = kind;
      this.game = game;
      this.ref = ref;
   }
}
