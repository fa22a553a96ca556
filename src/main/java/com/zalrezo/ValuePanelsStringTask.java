/*
 * Waits to make a ValuePanelsKt call about one text value until invoke(), always passing panels
 * first and the text second.
 */
package com.zalrezo;

// Calls one of the text callbacks of ValuePanelsKt, chosen by selector.
public final class ValuePanelsStringTask implements N4.a_2 {

    public final Panels panels;
    public final String text;
    public final int selector;

    public ValuePanelsStringTask(Panels panels, String str, int i) {
        this.selector = i;
        this.panels = panels;
        this.text = str;
    }

    /**
     * Without an explicit selector, the task picks 1, the label call.
     */
    public ValuePanelsStringTask(Panels panels, String str) {
        this.selector = 1;
        this.text = str;
        this.panels = panels;
    }

    @Override
    public final Object invoke() {
        // 0 gives the action and 1 the label. 2 or any other value, including negatives, gives the
        // hint.
        switch (this.selector) {
            case 0:
                return ValuePanelsKt.valueEntryAction(this.panels, this.text);
            case 1:
                String str = this.text;
                return ValuePanelsKt.valueEntryLabel(this.panels, str);
            default:
                return ValuePanelsKt.valueEntryHint(this.panels, this.text);
        }
    }
}
