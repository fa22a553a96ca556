/*
 * Stores a selector and two values at construction. Each two-argument invoke casts the stored
 * values and the received values to the types the chosen handler takes, then returns that
 * handler's result. Kinds 0 and 1 pick fixed handlers, and every other int, negatives included,
 * reaches the plantCrop branch.
 */
package com.zalrezo;

import N4.p_2;
import java.util.Map;

/** Passes two captured values plus the two received values to the handler
 *  selected by {@code kind}. */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class BiValueTask implements p_2 {
    // Read on every invoke; every value other than 0 and 1 takes the default branch.
    public final int kind;
    public final Object first;
    public final Object second;

    public BiValueTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object firstArg, Object secondArg) {
        switch (kind) {
            case 0: {
                // For kind 0 the received first value must be a non-null Boolean: unboxing null
                // throws NullPointerException, and any other type throws ClassCastException.
                return Cloud.onCheckRequest(
                        (String) first,
                        (Farm) second,
                        ((Boolean) firstArg).booleanValue(),
                        (Map) secondArg
                );
            }
            case 1: {
                // Kind 1 needs two Integer values; both are unboxed, so a null in either one
                // throws NullPointerException.
                return HarvestPanelsKt.onCellTap((M3View) first, (M3Board) second, ((Integer) firstArg).intValue(), ((Integer) secondArg).intValue());
            }
            default: {
                // Here secondArg must be a Long; an Integer argument is not widened and fails the
                // cast.
                return Hud.plantCrop(
                        (Hud) first,
                        (Crop) second,
                        (Placed) firstArg,
                        ((Long) secondArg).longValue()
                );
            }
        }
    }
}
