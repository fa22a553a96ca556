/*
 * An item definition; its icon name is "icon_" followed by the id.
 */
package com.zalrezo

class Item(
    val id: String,
    val en: String,
    val cat: String,
    val level: Int,
    val value: Float,
    val sell: Int,
    val xp: Int,
    val source: String,
) {
    val icon: String get() = "icon_$id"
}
