package com.zalrezo

/** Orders pairs by their second value, highest first. */
class RankDescendingComparator : Comparator<Pair<*, Int>> {
    /**
     * Swapping a and b gives the descending order; ties return zero.
     */
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int = b.second.compareTo(a.second)
}
