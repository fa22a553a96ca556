package com.zalrezo

// one match-3 level. the grid is a list of rows; w is the widest row, h the number of rows.
class M3Level(
    val n: Int, val moves: Int, val colors: Int,
    val grid: List<String>,
    val goals: Map<M3Goal, Int>,
    val hard: Int = 0,
    val ducks: Int = 0
) {
    /**
     * maxOf throws on an empty grid, and rows may differ in length.
     */
    val w: Int get() = grid.maxOf { it.length }
    val h: Int get() = grid.size
}
