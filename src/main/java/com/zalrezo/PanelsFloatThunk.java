/*
 * Defers a single call to Panels.showPanel with a captured Panels, float value and follow-up
 * action, and returns its result. There is no kind switch.
 */
package com.zalrezo;

public final class PanelsFloatThunk implements N4.a_2 {
    public final N4.a_2 action;
    public final Panels panels;
    public final float value;

    public PanelsFloatThunk(Panels panels, float value, N4.a_2 action) {
        this.panels = panels;
        this.value = value;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        return Panels.showPanel(this.panels, this.value, this.action);
    }
}
