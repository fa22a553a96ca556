package com.zalrezo

import java.util.LinkedHashMap

/** Thanks received from one player, identified by uid. */
class Thanks(val uid: String, val name: String, val face: String) {
    val counts = LinkedHashMap<String, Int>()
    var coins = 0
    /** Counts per item. */
    val items = LinkedHashMap<String, Int>()
    /**
     * Sums counts only; coins and items are not part of the total.
     */
    val total: Int get() = counts.values.sum()
}
