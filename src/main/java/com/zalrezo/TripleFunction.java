/*
 * Implements a three-argument callback that either spawns life or places an NPC town building,
 * casting each argument to the type the target method needs.
 */
package com.zalrezo;

import functions.ItemCallback;

public final class TripleFunction implements ItemCallback {
    public final int kind;

    public TripleFunction(final int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(final Object any, final Object any2, final Object any3) {
        // Kind 0 expects an Integer and two Floats, and any other kind expects a BuildingDef and
        // two Integers. An argument of the wrong type throws ClassCastException.
        switch (this.kind) {
            case 0: {
                return Life.spawn((Integer)any, (Float)any2, (Float)any3);
            }
            default: {
                return NpcTown.placeBuilding((BuildingDef)any, (Integer)any2, (Integer)any3);
            }
        }
    }
}
