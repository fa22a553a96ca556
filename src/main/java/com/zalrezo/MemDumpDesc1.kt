package com.zalrezo

import java.util.Comparator

/** Orders entries by their first value, largest first. */
object MemDumpDesc1: Comparator<Triple<Double, *, *>> {
    override fun compare(a: Triple<Double, *, *>, b: Triple<Double, *, *>): Int {
        // b comes before a to reverse the natural order, so larger values sort first.
        return compareValues(b.first, a.first)
    }
}
