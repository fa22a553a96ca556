/*
 * Holds only a ValuePack and a kind code; invoke() returns one of five values computed from the
 * pack alone, two from HalloweenPaywallKt (kinds 0 and 1) and three from ValuePanelsKt.
 */
package com.zalrezo;

public final class ValuePackTask implements N4.a_2 {
        public final int kind;
        public final ValuePack pack;

        public ValuePackTask(ValuePack valuePack, int i) {
            this.kind = i;
            this.pack = valuePack;
        }

        @Override
        public final Object invoke() {
            switch (this.kind) {
                case 0:
                    return HalloweenPaywallKt.packPriceText(this.pack);
                case 1:
                    return HalloweenPaywallKt.formatPackPrice(this.pack);
                case 2:
                    return ValuePanelsKt.valuePackTitle(this.pack);
                case 3:
                    return ValuePanelsKt.valuePackAction(this.pack);
                // Reached by kind 4 and by any value outside 0 to 3.
                default:
                    return ValuePanelsKt.valuePackPrice(this.pack);
            }
        }
    }
