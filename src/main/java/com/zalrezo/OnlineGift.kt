/*
 * Immutable gift record holding sender, name, face and a Long day.
 */
package com.zalrezo

class OnlineGift(
    val from: String,
    val name: String,
    val face: String,
    val day: Long
)
