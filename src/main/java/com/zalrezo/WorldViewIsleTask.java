/*
 * Waits to make a WorldView call for one isle until invoke(), passing the view and the isle to
 * either target.
 */
package com.zalrezo;

// Calls one of the isle callbacks of WorldView, chosen by selector.
public final class WorldViewIsleTask implements N4.a_2 {

    public final WorldView view;
    public final Isle isle;
    public final int selector;

    public WorldViewIsleTask(WorldView worldView, Isle isle, int i) {
        this.selector = i;
        this.view = worldView;
        this.isle = isle;
    }

    @Override
    public final Object invoke() {
        // 0 picks overlayForIsle; every other value, including negatives, picks
        // isleOverlayWrapper.
        switch (this.selector) {
            case 0:
                return WorldView.overlayForIsle(this.view, this.isle);
            default:
                return WorldView.isleOverlayWrapper(this.view, this.isle);
        }
    }
}
