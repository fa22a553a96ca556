/*
 * Waits to make a WorldView call for one isle at a fixed index until invoke(). Both targets get
 * the view, the isle and the index in that order.
 */
package com.zalrezo;

// Calls one of the indexed isle callbacks of WorldView, chosen by selector.
public final class WorldViewIsleIntTask implements N4.a_2 {

    public final WorldView view;
    public final Isle isle;
    public final int index;
    public final int selector;

    public WorldViewIsleIntTask(WorldView worldView, Isle isle, int index, int i) {
        this.selector = i;
        this.view = worldView;
        this.isle = isle;
        this.index = index;
    }

    @Override
    public final Object invoke() {
        // 0 reaches isleIndexOverlayWrapper; any other value, including negatives, reaches
        // overlayAt.
        switch (this.selector) {
            case 0:
                Isle isle = this.isle;
                return WorldView.isleIndexOverlayWrapper(this.view, isle, this.index);
            default:
                Isle isle2 = this.isle;
                return WorldView.overlayAt(this.view, isle2, this.index);
        }
    }
}
