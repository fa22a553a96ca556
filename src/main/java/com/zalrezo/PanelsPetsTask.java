/*
 * Waits to make one pet call until invoke(), passing panels first and pets second whatever the
 * selector.
 */
package com.zalrezo;

// Calls one of the pet callbacks of EventsPanelKt or FishingPanelKt, chosen by selector.
public final class PanelsPetsTask implements N4.a_2 {

    public final Panels panels;
    public final Pets pets;
    public final int selector;

    public PanelsPetsTask(Panels panels, Pets pets, int i) {
        this.selector = i;
        this.panels = panels;
        this.pets = pets;
    }

    /**
     * Both constructors take the selector explicitly, so the parameter order only changes how
     * fields are assigned, not which callback runs.
     */
    public PanelsPetsTask(Pets pets, Panels panels, int i) {
        this.selector = i;
        this.pets = pets;
        this.panels = panels;
    }

    @Override
    public final Object invoke() {
        // 0 and 1 call EventsPanelKt. 2, 3 and any other value call FishingPanelKt.
        switch (this.selector) {
            case 0:
                return EventsPanelKt.petHouseCoinsText(this.panels, this.pets);
            case 1:
                return EventsPanelKt.buildPetHousePanel(this.panels, this.pets);
            case 2:
                return FishingPanelKt.castsLabel(this.panels, this.pets);
            default:
                return FishingPanelKt.fishingPanel(this.panels, this.pets);
        }
    }
}
