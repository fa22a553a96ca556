/*
 * Captures a source of type a_2 and panels, and the constructor used fixes kind. Each one-argument
 * invoke casts the received value to String and passes (source, panels, text) to onNoteSent or
 * handleWithdrawResult.
 */
package com.zalrezo;

import N4.a_2;
import N4.l;

/** Passes the captured action, the panels and the received text to the
 *  handler selected by {@code kind}. */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class PanelStringMapper implements l {
    public final int kind;
    public final a_2 source;
    public final Panels panels;

    // Panels first gives kind 0 and onNoteSent; the other parameter order gives kind 1.
    public PanelStringMapper(Panels panels, a_2 source) {
        kind = 0;
        this.panels = panels;
        this.source = source;
    }

    public PanelStringMapper(a_2 source, Panels panels) {
        kind = 1;
        this.source = source;
        this.panels = panels;
    }

    @Override
    public final Object invoke(Object info) {
        switch (kind) {
            case 0: {
                // A non-String argument throws ClassCastException; null passes the cast and
                // reaches the handler.
                return FriendsPanelKt.onNoteSent(source, panels, (String) info);
            }
            default: {
                return MarketPanelKt.handleWithdrawResult(source, panels, (String) info);
            }
        }
    }
}
