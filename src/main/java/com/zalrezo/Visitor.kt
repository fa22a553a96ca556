/*
 * Holds a visitor's fixed fields, with no behaviour beyond construction.
 */
package com.zalrezo

class Visitor(
    val uid: String, val name: String, val face: String, val level: Int, val at: Long, val liked: Boolean, val hands: Int,
)
