/*
 * Binds an Isle and a Panels object, and on invoke passes them to one of seventeen isle panel
 * handlers chosen by kind, returning that handler's result. The two constructors take the same
 * values in opposite order and store them the same way, so callers can use either order without
 * changing behaviour.
 */
package com.zalrezo;

public final class IslePanelSupplier implements functions.Action {
    public final int kind;
    public final Isle isle;
    public final Panels panels;

    /**
     * Takes the isle first. The other constructor takes panels first but fills the same fields.
     */
    public IslePanelSupplier(final Isle isle, final Panels panels, final int kind) {
        this.kind = kind;
        this.isle = isle;
        this.panels = panels;
    }

    public IslePanelSupplier(final Panels panels, final Isle isle, final int kind) {
        this.kind = kind;
        this.panels = panels;
        this.isle = isle;
    }

    @Override
    public Object invoke() {
        // Kinds 0 to 15 each map to one IslePanelKt handler. Kind 16 and above, and any negative
        // kind, reach Panels.onIsleSelected instead.
        switch (this.kind) {
            case 0: {
                return IslePanelKt.onVisit(this.isle, this.panels);
            }
            case 1: {
                return IslePanelKt.onBuild(this.isle, this.panels);
            }
            case 2: {
                return IslePanelKt.onUpgrade(this.isle, this.panels);
            }
            case 3: {
                // Some branches copy panels into a local first, but the handler receives the same
                // reference as when the field is passed directly.
                final Panels panels = this.panels;
                return IslePanelKt.onUnlock(this.isle, panels);
            }
            case 4: {
                return IslePanelKt.onCollect(this.isle, this.panels);
            }
            case 5: {
                final Panels panels = this.panels;
                return IslePanelKt.onInfo(this.isle, panels);
            }
            case 6: {
                final Panels panels = this.panels;
                return IslePanelKt.onClose(this.isle, panels);
            }
            case 7: {
                final Panels panels = this.panels;
                return IslePanelKt.onShare(this.isle, panels);
            }
            case 8: {
                final Panels panels = this.panels;
                return IslePanelKt.onRename(this.isle, panels);
            }
            case 9: {
                final Panels panels = this.panels;
                return IslePanelKt.onMove(this.isle, panels);
            }
            case 10: {
                return IslePanelKt.onSell(this.isle, this.panels);
            }
            case 11: {
                final Panels panels = this.panels;
                return IslePanelKt.onBoost(this.isle, panels);
            }
            case 12: {
                final Panels panels = this.panels;
                return IslePanelKt.onRepair(this.isle, panels);
            }
            case 13: {
                final Panels panels = this.panels;
                return IslePanelKt.onExpand(this.isle, panels);
            }
            case 14: {
                final Panels panels = this.panels;
                return IslePanelKt.onHelp(this.isle, panels);
            }
            case 15: {
                final Panels panels = this.panels;
                return IslePanelKt.onConfirm(this.isle, panels);
            }
            default: {
                final Panels panels = this.panels;
                return Panels.onIsleSelected(this.isle, panels);
            }
        }
    }
}
