package com.zalrezo

// a match-3 piece — plain pieces print their colour, everything else its kind.
class M3Piece(var kind: M3Kind, var color: Int, val id: Int) {
    val plain get() = kind == M3Kind.PLAIN
    /**
     * Only plain pieces show colour, so special pieces of different colours print alike.
     */
    override fun toString() = if (plain) color.toString() else kind.name
}
