/*
 * Carries a target object and a boolean so that a later run call can pass them to a launcher focus
 * handler or to the panels visibility setter.
 */
package com.zalrezo;

public final class DeferredFlagRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public DeferredFlagRunnable(final Object target, final boolean flag, final int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public void run() {
        // The target is cast by kind: kind 0 expects an AndroidLauncher and anything else a
        // Panels, and a mismatch throws ClassCastException.
        switch (this.kind) {
            case 0: {
                AndroidLauncher$onCreate$9.onFocusChanged((AndroidLauncher)this.target, this.flag);
                return;
            }
            default: {
                Panels.setPanelsVisible((Panels)this.target, this.flag);
            }
        }
    }
}
