package com.zalrezo

import java.util.Comparator

/** Orders groups by the sum of their entries' first values, largest first. */
object MemDumpDesc2 : Comparator<Map.Entry<*, Iterable<A4.l<Double, *, *>>>> {
    override fun compare(
        a: Map.Entry<*, Iterable<A4.l<Double, *, *>>>,
        b: Map.Entry<*, Iterable<A4.l<Double, *, *>>>
    ): Int {
        // Sums are recomputed on every comparison, and an empty group sums to 0.0.
        var sumb = 0.0
        for (c in b.value) sumb += c.a
        var suma = 0.0
        for (c in a.value) suma += c.a
        // b's sum comes first so that groups with larger totals sort ahead.
        return compareValues(sumb, suma)
    }

}
