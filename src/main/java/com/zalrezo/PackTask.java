/*
 * Holds only a Pack and a kind code; invoke() returns the pack's card detail for kind 0 and its
 * short title for every other value.
 */
package com.zalrezo;

public final class PackTask implements N4.a_2 {
        public final int kind;
        public final Pack pack;

        public PackTask(Pack pack, int i) {
            this.kind = i;
            this.pack = pack;
        }

        @Override
        public final Object invoke() {
            switch (this.kind) {
                case 0:
                    return Panels.packCardDetail(this.pack);
                default:
                    return Panels.shortPackTitle(this.pack);
            }
        }
    }
