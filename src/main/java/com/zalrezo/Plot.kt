package com.zalrezo

/**
 * A plot of land: a rectangle in world cells, from (x0, y0) inclusive to (x1, y1) exclusive.
 */
class Plot(
    val id: Int,
    val x0: Int,
    val y0: Int,
    val x1: Int,
    val y1: Int,
    val sx: Int,
    val sy: Int,
    val coins: Int,
    val pop: Int,
    val tools: Int,
    val minutes: Float,
    val isle: Int = 0,
    val chapter: Int = 0,
) {
    /**
     * The ranges are half-open. A plot with x0 = 2 and x1 = 5 covers x 2, 3 and 4, not 5.
     */
    fun contains(x: Int, y: Int): Boolean = x in x0 until x1 && y in y0 until y1
}
