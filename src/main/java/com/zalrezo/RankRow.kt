/*
 * One global ranking row; ref turns it into a TownRef keyed by "u:" plus uid.
 */
package com.zalrezo

/** 全网榜的一行。 */
class RankRow(val uid: String, val name: String, val face: String, val level: Int,
              val cc: String, val pass: Boolean, val score: Double) {
    fun ref() = TownRef("u:$uid", Rank.nameOf(name), face, level,
        uid.hashCode().toLong(), "mixed", uid = uid)
}
