package com.zalrezo

/** Sort buildings by level. */
class LabComparator : Comparator<Placed> {
    /**
     * Compares def.level only; equal levels compare as equal.
     */
    override fun compare(a: Placed, b: Placed) = compareValues(a.def.level, b.def.level)
}
