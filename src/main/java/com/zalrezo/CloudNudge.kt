package com.zalrezo

/**
 * Soft-nudge rules for linking an anonymous cloud farm to Google.
 *
 * A nudge is due after a buy or when a new level milestone is crossed,
 * but never more often than once per [GAP] (20 hours).
 */
object CloudNudge {
    /** Recommend linking after these level milestones. */
    val LEVELS = intArrayOf(4, 8, 12, 18, 25, 35, 50, 70, 90)

    /** Minimum gap between two nudges. */
    const val GAP = 20L * 3_600_000L

    /** Minimum farm level for the link mark. */
    const val MARK_LEVEL = 4

    /** Cloud backend present, online, and not yet linked to Google -> nudge can show up. */
    fun linkable(): Boolean =
        Cloud.backend != null && Cloud.online && Cloud.google == null

    /**
     * Returns the reason: "buy" or "level", or null if no nudge.
     *
     * [nudgedLevel] is the milestone we already nudged at.
     */
    fun due(
        level: Int, buyCount: Int, nudgedLevel: Int,
        bought: Boolean, lastNudgeAt: Long, now: Long,
    ): String? {
        // The gap check runs before both reasons, so nothing fires within 20 hours (72,000,000 ms)
        // of the last nudge, whatever else is pending.
        if (now - lastNudgeAt < GAP) return null
        // A pending buy outranks a level milestone when both apply.
        if (buyCount > 0 && !bought) return "buy"
        // Compares milestones, not raw levels: at level 10 with nudgedLevel 8 the milestone is
        // still 8, so the next level nudge waits for level 12.
        if (milestone(level) > nudgedLevel) return "level"
        return null
    }

    /** Whether the link mark is shown for this farm. */
    fun mark(farm: Farm): Boolean =
        linkable() && farm.level >= MARK_LEVEL

    /** Milestone achieved at a level (0 = not yet reached the first one). */
    fun milestone(level: Int): Int {
        // Scans from the top so the highest milestone not above the level wins; this relies on
        // LEVELS being ascending.
        for (i in LEVELS.indices.reversed()) {
            if (LEVELS[i] <= level) return LEVELS[i]
        }
        return 0
    }
}
