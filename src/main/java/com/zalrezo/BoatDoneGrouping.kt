package com.zalrezo

/** Groups the source strings by their own value. */
class BoatDoneGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    /**
     * Each string is its own key, so eachCount() gives occurrences per string.
     */
    override fun keyOf(value: String) = value
    override fun sourceIterator() = source.iterator()
}
