/*
 * Immutable island definition: unlock level, price, goods, chapters, plot count.
 */
package com.zalrezo

class IslandDef(
    val id: String,
    val index: Int,
    val level: Int,
    val price: Int,
    val en: String,
    val goods: List<String>,
    val chapters: List<Chapter>,
    val plots: Int,
)
