package com.zalrezo

/** Rectangular area of an island, bounded by (x0, y0) and (x1, y1). */
class IslandArea(
    val id: String,
    val index: Int,
    val x0: Int,
    val y0: Int,
    val x1: Int,
    val y1: Int,
)
