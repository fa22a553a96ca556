/*
 * Binds a Placed object and Panels, and on invoke passes them to one of eighteen handlers: builder
 * panel actions for kinds 0 to 4 and Panels placed-object actions for the rest. Two constructors
 * accept the arguments in either order and store them the same way.
 */
package com.zalrezo;

public final class PlacedPanelSupplier implements functions.Action {
    public final int kind;
    public final Panels panels;
    public final Placed placed;

    public PlacedPanelSupplier(final Placed placed, final Panels panels, final int kind) {
        this.kind = kind;
        this.placed = placed;
        this.panels = panels;
    }

    public PlacedPanelSupplier(final Panels panels, final Placed placed, final int kind) {
        this.kind = kind;
        this.panels = panels;
        this.placed = placed;
    }

    @Override
    public Object invoke() {
        // Kinds 0 to 4 go to the BuildersPanelKt hire, fire, speed up, assign and info handlers,
        // and kinds 5 to 16 go to the Panels placed handlers. Kind 17 and above, and negative
        // kinds, reach onPlacedConfirm.
        switch (this.kind) {
            case 0: {
                return BuildersPanelKt.onHire(this.panels, this.placed);
            }
            case 1: {
                return BuildersPanelKt.onFire(this.panels, this.placed);
            }
            case 2: {
                return BuildersPanelKt.onSpeedUp(this.panels, this.placed);
            }
            case 3: {
                return BuildersPanelKt.onAssign(this.panels, this.placed);
            }
            case 4: {
                return BuildersPanelKt.onBuilderInfo(this.panels, this.placed);
            }
            case 5: {
                // Copying the field into a local first, as some branches do, does not change the
                // argument that is passed.
                final Placed placed = this.placed;
                return Panels.onPlacedMove(this.panels, placed);
            }
            case 6: {
                return Panels.onPlacedSell(this.panels, this.placed);
            }
            case 7: {
                final Placed placed2 = this.placed;
                return Panels.onPlacedRotate(this.panels, placed2);
            }
            case 8: {
                return Panels.onPlacedInfo(this.panels, this.placed);
            }
            case 9: {
                return Panels.onPlacedUpgrade(this.panels, this.placed);
            }
            case 10: {
                return Panels.onPlacedCollect(this.panels, this.placed);
            }
            case 11: {
                return Panels.onPlacedBoost(this.panels, this.placed);
            }
            case 12: {
                return Panels.onPlacedRepair(this.panels, this.placed);
            }
            case 13: {
                return Panels.onPlacedStore(this.panels, this.placed);
            }
            case 14: {
                return Panels.onPlacedFeed(this.panels, this.placed);
            }
            case 15: {
                return Panels.onPlacedHarvest(this.panels, this.placed);
            }
            case 16: {
                final Placed placed3 = this.placed;
                return Panels.onPlacedCancel(this.panels, placed3);
            }
            default: {
                final Placed placed4 = this.placed;
                return Panels.onPlacedConfirm(this.panels, placed4);
            }
        }
    }
}
