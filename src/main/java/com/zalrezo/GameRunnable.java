/*
 * Runs one of three static game steps on a captured ZalreZoGame, chosen by kind. Kind 0 runs
 * onCreate, kind 1 opens the dev panel, and any other value calls
 * ZalreZoGame$render$4$1.runWithGame.
 */
package com.zalrezo;

public final class GameRunnable implements Runnable {
    public final int kind;
    public final ZalreZoGame game;

    public GameRunnable(ZalreZoGame zalreZoGame, int kind) {
        this.kind = kind;
        this.game = zalreZoGame;
    }

    @Override
    public final void run() {
        int i = this.kind;
        ZalreZoGame zalreZoGame = this.game;
        switch (i) {
            case 0:
                ZalreZoGame.onCreate(zalreZoGame);
                return;
            case 1:
                ZalreZoGame.openDevPanel(zalreZoGame);
                return;
            default:
                ZalreZoGame$render$4$1.runWithGame(zalreZoGame);
                return;
        }
    }
}
