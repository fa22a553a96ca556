/*
 * Two-argument dispatcher whose only state is kind: 0 passes a Farm and a String to
 * ZalreZoGame.saveText, and anything else passes a Placed and a String to Life.noSpots.
 */
package com.zalrezo;

public final class GameLookup implements N4.p_2 {
    public final int kind;

    public GameLookup(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        switch (this.kind) {
            case 0:
                return ZalreZoGame.saveText((Farm) first, (String) second);
            default:
                return Life.noSpots((Placed) first, (String) second);
        }
    }
}
