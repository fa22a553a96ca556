/*
 * Binds a Panels and a Pack so that invoke() can run the pack-card action for kind 0 or the
 * short-pack action for any other kind.
 */
package com.zalrezo;

public final class PanelsPackTask implements N4.a_2 {
        public final Panels panels;
        public final int kind;
        public final Pack pack;

        /**
         * Kind is the middle constructor argument, between the panels and the pack.
         */
        public PanelsPackTask(Panels panels, int i, Pack pack) {
            this.kind = i;
            this.panels = panels;
            this.pack = pack;
        }

        @Override
        public final Object invoke() {
            switch (this.kind) {
                case 0:
                    return Panels.packCardAction(this.panels, this.pack);
                default:
                    return Panels.shortPackAction(this.panels, this.pack);
            }
        }
    }
