package com.zalrezo;

// Calls one of the WorldView callbacks for a placed object, chosen by selector.
public final class WorldViewPlacedTask implements N4.a_2 {

    public final WorldView view;
    public final Placed placed;
    public final int selector;

    /**
     * The selector is fixed here, and the same view and placed object go to whichever callback it
     * names.
     */
    public WorldViewPlacedTask(WorldView worldView, Placed placed, int i) {
        this.selector = i;
        this.view = worldView;
        this.placed = placed;
    }

    @Override
    public final Object invoke() {
        // Selectors 0 to 11 each reach one callback. 12 and every other value, including
        // negatives, run tapShelf. Renumbering a case changes which callback existing callers
        // get.
        switch (this.selector) {
            case 0:
                return WorldView.tapWrapped(this.view, this.placed);
            case 1:
                return WorldView.tapField(this.view, this.placed);
            case 2:
                return WorldView.tapTrip(this.view, this.placed);
            case 3:
                return WorldView.tapHarbor(this.view, this.placed);
            case 4:
                return WorldView.tapAirport(this.view, this.placed);
            case 5:
                return WorldView.tapOrders(this.view, this.placed);
            case 6:
                return WorldView.placedOverlayWrapper(this.view, this.placed);
            case 7:
                return WorldView.placedCheckWrapper(this.view, this.placed);
            case 8:
                return WorldView.tapMarket(this.view, this.placed);
            case 9:
                return WorldView.ripeTimeLeftField(this.view, this.placed);
            case 10:
                return WorldView.placedActionWrapper(this.view, this.placed);
            case 11:
                return WorldView.tapAnimal(this.view, this.placed);
            default:
                return WorldView.tapShelf(this.view, this.placed);
        }
    }
}
