package com.zalrezo

/** Groups strings by their own value. */
class CollectGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator() = source.iterator()
    /**
     * Keying on the element itself gives each distinct string its own group.
     */
    override fun keyOf(element: String) = element
}
