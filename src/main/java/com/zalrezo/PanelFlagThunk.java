/*
 * Stores an index, a flag and a target whose type depends on the handler. Each of the three
 * constructors fixes its own selector, so the cast in invoke always matches the target type that
 * constructor accepted.
 */
package com.zalrezo;

// Callback carrying an index and a flag; the constructor used picks the handler.
public final class PanelFlagThunk implements N4.a_2 {
    public final int selector;
    public final int index;
    public final Object target;
    public final boolean flag;

    public PanelFlagThunk(boolean flag, int index, Panels target) {
        this.selector = 0;
        this.flag = flag;
        this.index = index;
        this.target = target;
    }

    /**
     * Takes the same parameter types as the first constructor but in the order flag, target,
     * index. That order selects the boat toggle instead of the festival tab.
     */
    public PanelFlagThunk(boolean flag, Panels target, int index) {
        this.selector = 1;
        this.flag = flag;
        this.target = target;
        this.index = index;
    }

    public PanelFlagThunk(int index, N4.l target, boolean flag) {
        this.selector = 2;
        this.index = index;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public Object invoke() {
        switch (selector) {
            case 0: return EventsPanelKt.selectFestivalTab((Panels) target, index, flag);
            case 1: return Panels.boatToggle((Panels) target, index, flag);
            // The third constructor is the only place selector 2 is set, and no constructor sets
            // any other value, so this branch always receives an N4.l target.
            default: return PlayerMarket.finishClose(index, (N4.l) target, flag);
        }
    }
}
