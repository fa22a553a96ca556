/*
 * Captures panels, text and a source of type a_2. A no-argument invoke passes them reordered as
 * (source, panels, text) to one of four handlers: kind 0 goes to FriendsPanelKt and the rest go to
 * Panels.
 */
package com.zalrezo;

import N4.a_2;

/** Forwards the captured action, panels and text to the handler selected
 *  by {@code kind}. */
public final class PanelNameTask implements a_2 {
    public final int kind;
    public final Panels panels;
    public final String text;
    public final a_2 source;

    public PanelNameTask(Panels panels, String text, a_2 source, int kind) {
        this.kind = kind;
        this.panels = panels;
        this.text = text;
        this.source = source;
    }

    @Override
    public final Object invoke() {
        // Kinds 1 and 2 have their own branches; 3 and any other value reach adGoodsAction.
        switch (kind) {
            case 0: {
                return FriendsPanelKt.sendNoteAction(source, panels, text);
            }
            case 1: {
                return Panels.adSkipLabel(source, panels, text);
            }
            case 2: {
                return Panels.adGoodsLabel(source, panels, text);
            }
            default: {
                return Panels.adGoodsAction(source, panels, text);
            }
        }
    }
}
