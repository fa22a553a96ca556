/*
 * Immutable holder of a standing: place, exact flag, of, score, and the RankRow lists above and
 * below.
 */
package com.zalrezo

class Standing(val place: Int, val exact: Boolean, val of: Int,
               val score: Double, val above: List<RankRow>, val below: List<RankRow>)
