/*
 * Binds a Panels and a Crate with a kind code so that invoke() can later call one of five static
 * Panels crate handlers, always passing the panels first and the crate second.
 */
package com.zalrezo;

public final class CrateTask implements N4.a_2 {
        /**
         * Taken from the constructor as given; 0 to 3 choose a named case, and every other value
         * runs crateAction.
         */
        public final int kind;
        public final Panels panels;
        public final Crate crate;

        public CrateTask(Panels panels, Crate crate, int i) {
            this.kind = i;
            this.panels = panels;
            this.crate = crate;
        }

        @Override
        public final Object invoke() {
            switch (this.kind) {
                case 0:
                    return Panels.boatCrateAction2(this.panels, this.crate);
                case 1:
                    return Panels.boatCrateTapAction(this.panels, this.crate);
                case 2:
                    return Panels.boatCrateAction(this.panels, this.crate);
                case 3:
                    return Panels.airportCrateAction(this.panels, this.crate);
                default:
                    return Panels.crateAction(this.panels, this.crate);
            }
        }
    }
