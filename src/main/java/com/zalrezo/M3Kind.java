/*
 * Lists the board piece kinds. Every kind except PLAIN and DUCK reports itself as special.
 */
package com.zalrezo;

public enum M3Kind {
    PLAIN,
    TRACTOR_H,
    TRACTOR_V,
    BEE,
    PUMPKIN,
    SUNFLOWER,
    DUCK;

    /**
     * Built once from values(), so getEntries returns the same instance on each call.
     */
    private static final kotlin.enums.EnumEntries<M3Kind> $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<M3Kind> getEntries() {
        return $ENTRIES;
    }

    public final boolean getSpecial() {
        return this != PLAIN && this != DUCK;
    }
}
