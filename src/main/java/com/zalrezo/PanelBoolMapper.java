package com.zalrezo;

import N4.l;

/** Passes the captured panels and text plus the received flag to the
 *  handler selected by {@code kind}. */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class PanelBoolMapper implements l {
    public final int kind;
    public final Panels panels;
    public final String text;

    public PanelBoolMapper(Panels panels, String text, int kind) {
        this.kind = kind;
        this.panels = panels;
        this.text = text;
    }

    @Override
    public final Object invoke(Object info) {
        // Unboxing throws NullPointerException on null and ClassCastException on a non-Boolean,
        // before any handler runs.
        boolean flag = (Boolean) info;
        switch (kind) {
            case 0: {
                return FriendsPanelKt.postShareText(panels, text, flag);
            }
            // Any nonzero kind toggles buying.
            default: {
                return Panels.onBuyToggle(panels, text, flag);
            }
        }
    }
}
