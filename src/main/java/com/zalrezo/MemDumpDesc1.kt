package com.zalrezo

import java.util.Comparator

/** Orders entries by their first value, largest first. */
object MemDumpDesc1: Comparator<A4.l<Double, *, *>> {
    override fun compare(a: A4.l<Double, *, *>, b: A4.l<Double, *, *>): Int {
        // b comes before a to reverse the natural order, so larger values sort first.
        return compareValues(b.a, a.a)
    }
}
