package com.zalrezo;

public enum M3Kind {
    PLAIN,
    TRACTOR_H,
    TRACTOR_V,
    BEE,
    PUMPKIN,
    SUNFLOWER,
    DUCK;

    private static final H4.a_2 $ENTRIES = T1.h_2.i(values());

    public static H4.a_2 getEntries() {
        return $ENTRIES;
    }

    /**
     * True for every kind except PLAIN and DUCK, so new constants count as special by default.
     */
    public final boolean getSpecial() {
        return this != PLAIN && this != DUCK;
    }
}
