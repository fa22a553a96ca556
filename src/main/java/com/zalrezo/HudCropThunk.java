package com.zalrezo;

// Callback that forwards a crop to the Hud handler chosen by selector.
public final class HudCropThunk implements N4.a_2 {
    public final int selector;
    public final Hud hud;
    public final Crop crop;

    /**
     * The selector decides between the two crop handlers. It is not range checked.
     */
    public HudCropThunk(Hud hud, Crop crop, int selector) {
        this.selector = selector;
        this.hud = hud;
        this.crop = crop;
    }

    @Override
    public Object invoke() {
        // Selector 0 gives the count text. Every other value gives the level toast.
        switch (selector) {
            case 0: return Hud.cropCountText(hud, crop);
            default: return Hud.cropLevelToast(hud, crop);
        }
    }
}
