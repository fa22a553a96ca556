/*
 * Holds a sequence number, a week and mutable string-keyed counts.
 */
package com.zalrezo

class Hand(
    val seq: Int,
    val week: Int,
    val counts: MutableMap<String, Int>,
)
