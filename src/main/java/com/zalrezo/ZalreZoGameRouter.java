/*
 * Routes one incoming value to one of fourteen static ZalreZoGame methods, chosen by kind, each of
 * which is given the stored game first. invoke() casts the Object argument to the type that method
 * takes, so a caller must pair each kind with a List, FriendNote, String, Integer, Set, Placed,
 * Farm or Boolean value as the case needs.
 */
package com.zalrezo;

import java.util.List;
import java.util.Set;

public final class ZalreZoGameRouter implements N4.l {
        /**
         * Fixed at construction; 0 to 12 name a case, and every other value runs visitBarStep.
         */
        public final int kind;
        public final ZalreZoGame game;

        public ZalreZoGameRouter(ZalreZoGame zalrezoGame, int i) {
            this.kind = i;
            this.game = zalrezoGame;
        }

        @Override
        public final Object invoke(Object obj) {
            switch (this.kind) {
                case 0:
                return ZalreZoGame.onCloudList(this.game, (List) obj);
                case 1:
                return ZalreZoGame.onFriendNote(this.game, (FriendNote) obj);
                case 2:
                return ZalreZoGame.onCloudKind(this.game, (String) obj);
                case 3:
                return ZalreZoGame.onCloudText(this.game, (String) obj);
                case 4:
                // The Integer kind and the Boolean kinds unbox the argument, so a null throws
                // NullPointerException; the object casts in the other cases let null through.
                return ZalreZoGame.cloudStep(this.game, ((Integer) obj).intValue());
                case 5:
                return ZalreZoGame.onBootTown(this.game, (Set) obj);
                case 6:
                return ZalreZoGame.isTownReady(this.game, (String) obj);
                case 7:
                // Kind 7 is the only case that passes the argument on without a cast.
                return ZalreZoGame.bootTownCallback(this.game, obj);
                case 8:
                return ZalreZoGame.showPlaced(this.game, (Placed) obj);
                case 9:
                return ZalreZoGame.onCloudFarm(this.game, (Farm) obj);
                case 10:
                    return ZalreZoGame.onCloudFlag(this.game, ((Boolean) obj).booleanValue());
                case 11:
                    return ZalreZoGame.capturePhoto2(this.game, ((Boolean) obj).booleanValue());
                case 12:
                    return ZalreZoGame.renderWithFlag(this.game, ((Boolean) obj).booleanValue());
                default:
                // Any kind outside 0 to 12 treats the argument as a String.
                return ZalreZoGame.visitBarStep(this.game, (String) obj);
            }
        }
    }
