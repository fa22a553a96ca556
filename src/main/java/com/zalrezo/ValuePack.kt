package com.zalrezo

/**
 * One limited-time [Bundle] offer: [kind]/[id] say what it is for, [until] is
 * its deadline, [mult] its price multiplier and [save] the percentage off
 * derived from it.
 */
class ValuePack(val kind: String, val id: String, val until: Long, val bundle: Bundle, val mult: Float, val level: Int = 0) {
    /**
     * Recomputed from mult on every read, so it always matches the multiplier.
     */
    val save: Int
        get() = Offers.savePct(mult)
}
