/*
 * Defers a bar visit for a captured game and TownRef. Kind 0 calls ZalreZoGame.onVisitBar and any
 * other kind calls onVisitBarRef, both with the same two arguments, and invoke returns that call's
 * result.
 */
package com.zalrezo;

public final class GameTownThunk implements N4.a_2 {
    public final int kind;
    public final ZalreZoGame game;
    public final TownRef ref;

    public GameTownThunk(ZalreZoGame zalreZoGame, TownRef townRef, int kind) {
        this.kind = kind;
        this.game = zalreZoGame;
        this.ref = townRef;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return ZalreZoGame.onVisitBar(this.game, this.ref);
            default:
                return ZalreZoGame.onVisitBarRef(this.game, this.ref);
        }
    }
}
