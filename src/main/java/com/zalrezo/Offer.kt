package com.zalrezo

/** One offer of a vendor: [give] null = a plain buy of [qty] × [item] for [price], else a barter
 *  of [giveQty] × [give] for [qty] × [item]. */
class Offer(val vendor: Int, val item: String, val qty: Int, val price: Int, val deal: Boolean,
            val give: String? = null, val giveQty: Int = 0, var sold: Boolean = false) {
    /**
     * This is true whenever give is set, whatever giveQty is.
     */
    val barter get() = give != null
}
