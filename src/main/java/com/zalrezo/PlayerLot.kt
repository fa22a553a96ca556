package com.zalrezo

/** A listing put up by a player. */
class PlayerLot(
    val id: String,
    val seller: String,
    val name: String,
    val face: String,
    val level: Int,
    val item: String,
    val qty: Int,
    val price: Int,
    val mark: Long,
    val at: Long,
    val friend: Boolean,
) {
    /**
     * This is the only field that changes after the lot is made.
     */
    var sold = false
}
