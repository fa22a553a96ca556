/*
 * Holds one club's values as read-only properties; when not given, league, score, avg and active
 * default to 0 and scoreWeek to -1.
 */
package com.zalrezo

/**
 * A plain class, not a data class, so two instances with equal fields are still not equal.
 */
class OnlineClub(
    val id: String,
    val name: String,
    val badge: Int,
    val members: Int,
    val week: Long,
    val weekPoints: Int,
    val owner: String,
    val open: Boolean,
    val minLevel: Int,
    val league: Int = 0,
    val score: Int = 0,
    val scoreWeek: Long = -1,
    val avg: Int = 0,
    val active: Int = 0,
)
