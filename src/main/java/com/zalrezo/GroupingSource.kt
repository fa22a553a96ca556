package com.zalrezo

/** An [Iterable] grouped by its own elements as keys. */
private class GroupingSource<T : Any>(private val groupingBy: Iterable<T>) : Grouping<T, T> {
    override fun sourceIterator(): Iterator<T> = groupingBy.iterator()
    /**
     * Each element is its own key, so groups collect equal elements.
     */
    override fun keyOf(element: T): T = element
}
