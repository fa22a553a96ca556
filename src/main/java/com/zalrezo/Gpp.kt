package com.zalrezo

/** Reads opt-out signals from a GPP consent string. */
object Gpp {
    private const val B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    /** Section id → bit offsets of the two-bit fields where a value of 1 means opted out. */
    private val OPT_OUTS = mapOf(
        7 to intArrayOf(18, 20, 22),
        8 to intArrayOf(12, 14),
        9 to intArrayOf(12, 14),
        10 to intArrayOf(12, 14),
        11 to intArrayOf(14, 16),
        12 to intArrayOf(12, 14))

    private fun fieldAt(s: String, b: Int): Int {
        val c = s.getOrNull(b / 6) ?: return -1
        val v = B64.indexOf(c).takeIf { it >= 0 } ?: return -1
        // Bit b sits in character b/6, most significant first; e.g. b=13 reads bit 4 of the third
        // character.
        return v shr (5 - b % 6) and 1
    }

    fun field(segment: String, b: Int): Int {
        val hi = fieldAt(segment, b); val lo = fieldAt(segment, b + 1)
        // Two bits make a value 0..3; -1 when past the end or on a character outside the alphabet.
        return if (hi < 0 || lo < 0) -1 else hi * 2 + lo
    }

    /** True when any listed section has one of its opt-out fields set to 1. */
    fun optedOut(sids: String, gpp: String): Boolean {
        val ids = sids.split('_', ',').mapNotNull { it.trim().toIntOrNull() }
        // The first part is the header, not a section.
        val sections = gpp.split('~').drop(1)
        // Ids pair with sections by position; extras on either side are ignored, and text after
        // '.' is skipped.
        return ids.zip(sections).any { (id, s) -> OPT_OUTS[id]?.any { field(s.substringBefore('.'), it) == 1 } == true }
    }
}
