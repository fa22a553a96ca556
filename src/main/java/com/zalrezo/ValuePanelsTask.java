/*
 * Waits to run a value panel operation until invoke(). The constructor takes the selector first
 * and the panels second.
 */
package com.zalrezo;

// Calls one of the ValuePanelsKt callbacks, chosen by selector.
public final class ValuePanelsTask implements N4.a_2 {

    public final Panels panels;
    public final int selector;

    public ValuePanelsTask(int i, Panels panels) {
        this.selector = i;
        this.panels = panels;
    }

    @Override
    public final Object invoke() {
        // Only 0 to 2 name their own target. 3 and every other value refresh the panel.
        switch (this.selector) {
            case 0:
                return ValuePanelsKt.openValuePanel(this.panels);
            case 1:
                return ValuePanelsKt.closeValuePanel(this.panels);
            case 2:
                return ValuePanelsKt.valuePanelTitle(this.panels);
            default:
                return ValuePanelsKt.refreshValuePanel(this.panels);
        }
    }
}
