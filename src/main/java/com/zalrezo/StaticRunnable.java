/*
 * Runs one of five static handlers that take no arguments, for fishing, token refresh or harvest
 * screens, chosen by kind.
 */
package com.zalrezo;

public final class StaticRunnable implements Runnable {
    public final int kind;

    public StaticRunnable(final int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        // Kind 0 is cast, 1 is reel, 2 is token refresh and 3 is harvest closed; any other value
        // is harvest restart.
        switch (this.kind) {
            case 0: {
                FishingGame.onCast();
                return;
            }
            case 1: {
                FishingGame.onReel();
                return;
            }
            case 2: {
                FirebaseHub.onTokenRefresh();
                return;
            }
            case 3: {
                HarvestPanelsKt.onHarvestClosed();
                return;
            }
            default: {
                HarvestPanelsKt.onHarvestRestart();
            }
        }
    }
}
