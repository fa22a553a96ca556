/*
 * Captures a flag, panels and text. When run, it calls copyShareText for kind 0 or buyAction for
 * any other kind, passing (panels, text, flag). run is void, so the caller gets no result back.
 */
package com.zalrezo;

/** Runs the handler selected by {@code kind} with the captured panels,
 *  text and flag. */
public final class PanelRunnable implements Runnable {
    public final int kind;
    public final boolean flag;
    public final Panels panels;
    public final String text;

    public PanelRunnable(boolean flag, Panels panels, String text, int kind) {
        this.kind = kind;
        this.flag = flag;
        this.panels = panels;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                FriendsPanelKt.copyShareText(panels, text, flag);
                break;
            default:
                Panels.buyAction(panels, text, flag);
                break;
        }
    }
}
