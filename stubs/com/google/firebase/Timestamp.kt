package com.google.firebase

import java.io.Serializable
import java.util.Date

/** Stand-in for Firebase's Timestamp: a point in time as Firestore stores it (here to the millisecond). */
class Timestamp(date: Date) : Serializable, Comparable<Timestamp> {
    private val ms = date.time
    val seconds: Long get() = Math.floorDiv(ms, 1000L)
    val nanoseconds: Int get() = Math.floorMod(ms, 1000L).toInt() * 1_000_000

    fun toDate(): Date = Date(ms)

    override fun compareTo(other: Timestamp): Int = ms.compareTo(other.ms)
    override fun equals(other: Any?): Boolean = other is Timestamp && other.ms == ms
    override fun hashCode(): Int = ms.hashCode()

    companion object {
        fun now(): Timestamp = Timestamp(Date())
    }
}
