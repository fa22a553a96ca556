package com.zalrezo

/** A help request from [friend]: [qty] of [item], worth [coins] and [xp]. */
class HelpRequest(
    val friend: Int, val item: String, val qty: Int, val coins: Int, val xp: Int,
    var done: Boolean = false
)
