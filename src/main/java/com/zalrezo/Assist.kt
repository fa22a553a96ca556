/*
 * Holds one assist and round-trips it through a single string: code() joins the fields and parse()
 * splits them back.
 */
package com.zalrezo

/**
 * A pending assist offered by a neighbor.
 *
 * Wire: `kind|farmId|item|stamp|index`.
 */
class Assist(val kind: String, val id: Int, val item: String, val stamp: Long, val index: Int = 0) {

    fun code(): String = "$kind|$id|$item|$stamp|$index"

    companion object {
        /**
         * Returns null unless there are exactly five parts with a numeric id and stamp; an
         * unreadable index becomes 0.
         */
        fun parse(s: String): Assist? {
            val parts = s.split('|')
            if (parts.size != 5) return null
            val id = parts[1].toIntOrNull() ?: return null
            val stamp = parts[3].toLongOrNull() ?: return null
            return Assist(parts[0], id, parts[2], stamp, parts[4].toIntOrNull() ?: 0)
        }
    }
}
