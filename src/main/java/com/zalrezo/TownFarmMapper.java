/*
 * Captures a town, a name, a listener and a farm, and the constructor used fixes kind. Each
 * one-argument invoke unboxes the received Boolean and passes everything to onTownResult or
 * onTownDone.
 */
package com.zalrezo;

import N4.l;

/** Passes the captured town, name, listener and farm plus the received flag
 *  to the {@link Social} handler selected by {@code kind}. */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class TownFarmMapper implements l {
    public final int kind;
    public final String name;
    public final OnlineTown town;
    public final Farm farm;
    public final l mapper;

    // Town first gives kind 0 and onTownResult; the name-first overload gives kind 1. Both
    // constructors store all four values.
    public TownFarmMapper(OnlineTown town, String name, l mapper, Farm farm) {
        kind = 0;
        this.town = town;
        this.name = name;
        this.mapper = mapper;
        this.farm = farm;
    }

    public TownFarmMapper(String name, OnlineTown town, Farm farm, l mapper) {
        kind = 1;
        this.name = name;
        this.town = town;
        this.farm = farm;
        this.mapper = mapper;
    }

    @Override
    public final Object invoke(Object info) {
        // Unboxing happens before the switch, so a null or non-Boolean argument fails for both
        // kinds before any handler runs.
        boolean flag = (Boolean) info;
        switch (kind) {
            case 0: {
                return Social.onTownResult(town, name, mapper, farm, flag);
            }
            default: {
                return Social.onTownDone(town, name, mapper, farm, flag);
            }
        }
    }
}
