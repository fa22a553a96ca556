/*
 * Waits to make a WorldView call until invoke(), passing only the stored view.
 */
package com.zalrezo;

// Calls one of the WorldView callbacks, chosen by selector.
public final class WorldViewTask implements N4.a_2 {

    public final WorldView view;
    public final int selector;

    public WorldViewTask(WorldView worldView, int i) {
        this.selector = i;
        this.view = worldView;
    }

    @Override
    public final Object invoke() {
        // 0 gives viewOverlayWrapper; any other value, including negatives, gives vehicleArt.
        switch (this.selector) {
            case 0:
                return WorldView.viewOverlayWrapper(this.view);
            default:
                return WorldView.vehicleArt(this.view);
        }
    }
}
