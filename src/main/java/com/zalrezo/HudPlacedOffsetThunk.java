package com.zalrezo;

// Callback that forwards a placed object and a screen offset to the Hud handler chosen by selector.
public final class HudPlacedOffsetThunk implements N4.a_2 {
    public final int selector;
    public final Hud hud;
    public final Placed placed;
    /**
     * The offsets are stored as given and passed through unchanged. No conversion happens here.
     */
    public final float offsetX;
    public final float offsetY;

    public HudPlacedOffsetThunk(Hud hud, Placed placed, float offsetX, float offsetY, int selector) {
        this.selector = selector;
        this.hud = hud;
        this.placed = placed;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public Object invoke() {
        // Selector 0 goes to sellDecor2. Any other value goes to chopTree, with the same offsets.
        switch (selector) {
            case 0: return Hud.sellDecor2(hud, placed, offsetX, offsetY);
            default: return Hud.chopTree(hud, placed, offsetX, offsetY);
        }
    }
}
