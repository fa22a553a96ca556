/*
 * Bundles three object slots and a flag at construction. The no-argument invoke casts the slots to
 * the types the kind-selected handler expects, passes them on and returns that handler's result.
 * Two typed constructors fix kind 0 and kind 1 and put their values in the slots those branches
 * read. The general constructor accepts any kind, and every value from 5 upward or below 0 ends in
 * joinClub2.
 */
package com.zalrezo;

import N4.a_2;
import N4.l;
import java.util.Map;

/** Forwards three captured values and a flag to the {@link Cloud},
 *  {@link Panels} or {@link Social} handler selected by {@code kind}. */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class FarmActionTask implements a_2 {
    // Decides which slot types are expected; if kind and stored values don't match, the error
    // surfaces only at invoke time as ClassCastException.
    public final int kind;
    public final Object first;
    public final Object second;
    // Holds a byte array for kind 0, a String for kind 1, and the listener for kind 3 and every
    // later branch.
    public final Object third;
    public final boolean flag;

    public FarmActionTask(Farm farm, Map metas, boolean good, byte[] render) {
        this.kind = 0;
        this.first = farm;
        this.second = metas;
        this.flag = good;
        this.third = render;
    }

    // Values go into different slots than their parameter order suggests. For example, ("id",
    // farm, true, map) stores farm in first, map in second and "id" in third, and case 1 reads
    // them back as onAccountChecked("id", farm, true, map).
    public FarmActionTask(String good, Farm farm, boolean die, Map updates) {
        this.kind = 1;
        this.third = good;
        this.flag = die;
        this.second = updates;
        this.first = farm;
    }

    public FarmActionTask(int kind, Object first, Object second, Object third, boolean flag) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.flag = flag;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                return Cloud.onSaveKept(
                        (Farm) first,
                        (Map) second,
                        flag,
                        (byte[]) third
                );
            }
            case 1: {
                return Cloud.onAccountChecked(
                        (String) third,
                        (Farm) first,
                        flag,
                        (Map) second
                );
            }
            case 2: {
                // Kind 2 is reachable only through the general constructor, which must store
                // Panels, Recipe and Placed in that slot order.
                return Panels.factoryAction(
                        flag,
                        (Panels) first,
                        (Recipe) second,
                        (Placed) third
                );
            }
            case 3: {
                return Social.giveHelpResult(
                        (Farm) first,
                        (OnlineHelp) second,
                        (l) third,
                        flag
                );
            }
            case 4: {
                return Social.createClubResult(
                        (Farm) first,
                        (String) second,
                        (l) third,
                        flag
                );
            }
            default: {
                return Social.joinClub2(
                        (Farm) first,
                        (OnlineClub) second,
                        (l) third,
                        flag
                );
            }
        }
    }
}
