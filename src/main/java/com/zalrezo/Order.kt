/*
 * Order record mapping String item keys to Int amounts; only readyAt, defaulting to 0, can be
 * reassigned.
 */
package com.zalrezo

import java.util.LinkedHashMap

class Order(
    val id: Int,
    val customer: Int,
    val items: LinkedHashMap<String, Int>,
    val coins: Int,
    val xp: Int,
    var readyAt: Long = 0L,
    val bonus: String? = null
)
