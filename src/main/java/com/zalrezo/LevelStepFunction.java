/*
 * Passes an Integer argument, together with a captured base and list, to either
 * ZalreZoGame.onBootTownList or ZalreZoGame.townPlacement. The two constructors differ only in
 * parameter order: (base, items) gives kind 0 and (items, base) gives kind 1.
 */
package com.zalrezo;

import java.util.List;

public final class LevelStepFunction implements N4.l {
    public final int base;
    public final List items;
    public final int kind;

    public LevelStepFunction(int base, List items) {
        this.kind = 0;
        this.base = base;
        this.items = items;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.kind;
        // Unboxing happens before the switch, so a null or non-Integer argument fails for both
        // kinds.
        int intValue = ((Integer) obj).intValue();
        switch (i) {
            case 0:
                return ZalreZoGame.onBootTownList(this.base, this.items, intValue);
            default:
                return ZalreZoGame.townPlacement(this.base, this.items, intValue);
        }
    }

    public LevelStepFunction(List items, int base) {
        this.kind = 1;
        this.items = items;
        this.base = base;
    }
}
