package com.zalrezo

// what one step of the match-3 board changed, recorded for the view to play back.
class M3Phase {
    var shuffled: List<Pair<M3Piece, Int>>? = null
    val gone = ArrayList<M3Gone>()
    val made = ArrayList<Pair<M3Piece, Int>>()
    val blasts = ArrayList<M3Blast>()
    val hits = ArrayList<Triple<Int, Int, Int>>()
    val frost = ArrayList<Pair<Int, Int>>()
    val mud = ArrayList<Int>()
    val fences = ArrayList<Int>()
    val grass = ArrayList<Int>()
    val falls = ArrayList<M3Fall>()
    var left: Map<M3Goal, Int> = mapOf()
    var matches = 0

    /**
     * Matches, grass and left are not checked, so a phase holding only those still counts as
     * empty.
     */
    val empty get() = gone.isEmpty() && made.isEmpty() && blasts.isEmpty() && hits.isEmpty() &&
        fences.isEmpty() && falls.isEmpty() && frost.isEmpty() && mud.isEmpty() && shuffled == null
}
