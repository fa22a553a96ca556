/*
 * Binds a Panels and a ValuePack so that invoke() can call one of five static functions in
 * HalloweenPaywallKt or ValuePanelsKt with that pair, picked by kind, always passing the panels
 * first.
 */
package com.zalrezo;

public final class ValuePackPanelsTask implements N4.a_2 {
        public final int kind;
        public final Panels panels;
        public final ValuePack pack;

        /**
         * The two-argument form sets kind 1, so invoke runs ValuePanelsKt.buyValuePack rather than
         * the case-0 HalloweenPaywallKt.buyPack.
         */
        public ValuePackPanelsTask(Panels p, ValuePack pack) {
            this.kind = 1;
            this.pack = pack;
            this.panels = p;
        }

        @Override
        public final Object invoke() {
            switch (this.kind) {
                case 0:
                    return HalloweenPaywallKt.buyPack(this.panels, this.pack);
                case 1:
                    return ValuePanelsKt.buyValuePack(this.panels, this.pack);
                case 2:
                    return ValuePanelsKt.valuePackDetail(this.panels, this.pack);
                case 3:
                    return ValuePanelsKt.valuePackInfo(this.panels, this.pack);
                // Kind 4 and any value outside 0 to 3 return the label.
                default:
                    return ValuePanelsKt.valuePackLabel(this.panels, this.pack);
            }
        }

        public ValuePackPanelsTask(Panels panels, ValuePack valuePack, int i) {
            this.kind = i;
            this.panels = panels;
            this.pack = valuePack;
        }
    }
