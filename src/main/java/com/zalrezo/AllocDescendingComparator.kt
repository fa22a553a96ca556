package com.zalrezo

/** Sort allocation entries by bytes, biggest first. */
class AllocDescendingComparator : Comparator<Map.Entry<String, Long>> {
    /**
     * Arguments are swapped for descending order, so 500 comes before 200.
     */
    override fun compare(a: Map.Entry<String, Long>, b: Map.Entry<String, Long>) = compareValues(b.value, a.value)
}
