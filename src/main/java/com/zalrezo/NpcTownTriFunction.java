package com.zalrezo;

import N4.q_2;

/** Passes the captured farm with a building definition and two ints to the
 *  {@link NpcTown} check selected by {@code kind}. */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class NpcTownTriFunction implements q_2 {
    public final int kind;
    public final Farm farm;

    public NpcTownTriFunction(Farm farm, int kind) {
        this.kind = kind;
        this.farm = farm;
    }

    @Override
    public final Object b(Object def, Object level, Object max) {
        return switch (kind) {
            case 0 ->
                    NpcTown.isBelowOwnLimit(farm, (BuildingDef) def, ((Integer) level).intValue(), ((Integer) max).intValue());
            case 1 ->
                    NpcTown.isUnownedBuilding(farm, (BuildingDef) def, ((Integer) level).intValue(), ((Integer) max).intValue());
            // Any kind above 1 or below 0 runs the fresh-unowned check.
            default -> NpcTown.isUnownedFresh(farm, (BuildingDef) def, ((Integer) level).intValue(), ((Integer) max).intValue());
        };
    }
}
