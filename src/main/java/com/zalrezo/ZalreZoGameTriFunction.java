/*
 * Adapts three Object arguments to one of three ZalreZoGame methods chosen by kind, casting each
 * argument to the String, Integer or task type that the method expects.
 */
package com.zalrezo;

import N4.q_2;

public final class ZalreZoGameTriFunction implements q_2 {
        public final int kind;
        public final ZalreZoGame game;

        public ZalreZoGameTriFunction(ZalreZoGame zalrezoGame, int i) {
            this.kind = i;
            this.game = zalrezoGame;
        }

        @Override
        public final Object b(Object obj, Object obj2, Object obj3) {
            switch (this.kind) {
                case 0:
                    return ZalreZoGame.onCloudItem(this.game, (String) obj, (String) obj2, ((Integer) obj3).intValue());
                case 1:
                    // Here the int comes first and the game second, unlike the other two branches,
                    // and obj2 and obj3 must both be N4.a_2 instances.
                    return ZalreZoGame.cloudStart(((Integer) obj).intValue(), this.game, (N4.a_2) obj2, (N4.a_2) obj3);
                default:
                    // Any kind other than 0 or 1 lands here; both int arguments are unboxed, so a
                    // null throws NullPointerException.
                    return ZalreZoGame.onCloudCount(this.game, (String) obj, ((Integer) obj2).intValue(), ((Integer) obj3).intValue());
            }
        }
    }
