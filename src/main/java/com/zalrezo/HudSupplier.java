/*
 * Captures a Hud and two integers so that invoke can later pass them to Hud's tile info or tile
 * menu call.
 */
package com.zalrezo;

public final class HudSupplier implements functions.Action {
    public final int kind;
    public final Hud hud;
    public final int firstArg;
    public final int secondArg;

    public HudSupplier(final Hud instance, final int arg1, final int arg2, final int kind) {
        this.kind = kind;
        this.hud = instance;
        this.firstArg = arg1;
        this.secondArg = arg2;
    }

    @Override
    public Object invoke() {
        // Both integers are passed in their stored order. Kind 0 chooses tile info and any other
        // kind chooses the tile menu.
        switch (this.kind) {
            case 0: {
                return Hud.showTileInfo(this.hud, this.firstArg, this.secondArg);
            }
            default: {
                return Hud.showTileMenu(this.hud, this.firstArg, this.secondArg);
            }
        }
    }
}
