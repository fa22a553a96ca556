/*
 * Captures a source of type a_2 and panels. A no-argument invoke passes them as (source, panels)
 * to one of five Panels handlers chosen by kind and returns the result.
 */
package com.zalrezo;

import N4.a_2;

/** Forwards the captured action and panels to the {@link Panels} handler
 *  selected by {@code kind}. */
public final class PanelFuncTask implements a_2 {
    public final int kind;
    public final a_2 source;
    public final Panels panels;

    public PanelFuncTask(a_2 source, Panels panels, int kind) {
        this.kind = kind;
        this.source = source;
        this.panels = panels;
    }

    /**
     * Stores the same fields as the other constructor, with the first two parameters swapped. Kind
     * alone picks the handler, and 4 or any value outside 0 to 3 reaches adSkipResult.
     */
    public PanelFuncTask(Panels panels, a_2 source, int kind) {
        this.kind = kind;
        this.panels = panels;
        this.source = source;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                return Panels.adGoodsDone(source, panels);
            }
            case 1: {
                return Panels.askConfirm(source, panels);
            }
            case 2: {
                return Panels.askAction(source, panels);
            }
            case 3: {
                return Panels.adSkipTitle(source, panels);
            }
            default: {
                return Panels.adSkipResult(source, panels);
            }
        }
    }
}
