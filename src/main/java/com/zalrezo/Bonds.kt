package com.zalrezo

import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.JsonWriter

/**
 * Bond points per key, the levels they reach, and a once-per-day limit on
 * each kind of credit.
 */
class Bonds {
    /** key -> bond points. */
    val points = HashMap<String, Int>()
    private var day = -1L
    private val today = HashSet<String>()
    fun points(key: String) = points[key] ?: 0
    fun add(key: String, n: Int) {
        // Zero or negative amounts are ignored, so points never go down here.
        if (n > 0) points[key] = points(key) + n
    }

    /**
     * At most one credit per kind per key per local day. Returns whether it
     * was credited.
     */
    fun once(key: String, kind: String, n: Int, ms: Long): Boolean {
        val d = Market.localDay(ms)
        if (d != day) {
            day = d
            today.clear()
        }
        // The tag is kind:key, so each kind is limited separately for the same key. A repeat on
        // the same day returns false and adds nothing.
        if (!today.add("$kind:$key")) return false
        add(key, n)
        return true
    }

    fun level(key: String) = levelFor(points(key))

    /** Fraction of the way from the current level to the next; 1 at the cap. */
    fun progress(key: String): Float {
        val p = points(key)
        val lv = levelFor(p)
        // Level 10 (760 points or more) has no next step.
        if (lv >= STEPS.size) return 1f
        // For example, 50 points is level 3: lo is 35 and the next step is 70, so progress is 15 /
        // 35 ≈ 0.43.
        val lo = STEPS[lv - 1]
        return (p - lo).toFloat() / (STEPS[lv] - lo)
    }

    /** Drops all points for a key. */
    fun forget(key: String) {
        points.remove(key)
    }

    fun read(v: JsonValue?) {
        if (v == null) return
        // Today's tags are loaded with their day, so credits already given that day stay refused
        // after a reload.
        day = v.getLong("day", -1L)
        v.get("p")?.let { p ->
            var c = p.child
            while (c != null) {
                points[c.name] = c.asInt()
                c = c.next
            }
        }
        v.get("t")?.let { t ->
            var c = t.child
            while (c != null) {
                today.add(c.asString())
                c = c.next
            }
        }
    }

    fun write(w: JsonWriter) {
        w.`object`("bonds")
        w.set("day", day)
        w.`object`("p")
        for ((key, v) in points) w.set(key, v)
        w.pop()
        w.array("t")
        for (tag in today) w.value(tag)
        w.pop()
        w.pop()
    }

    companion object {
        /** Cumulative points to reach each level; index i is level i + 1. */
        val STEPS = intArrayOf(0, 12, 35, 70, 120, 190, 280, 400, 560, 760)
        const val MAX = 10

        // Points per deed.
        const val VISIT = 2
        const val HELPED_ME = 2
        const val GIFT = 3
        const val TRADE = 3
        const val REQUEST = 3
        const val CRATE = 6
        const val LIKE = 2
        const val HAND = 2

        /** Points to levels: level n is reached at STEPS[n - 1]. */
        fun levelFor(p: Int): Int {
            var lv = 0
            // Keeps the last step reached, so STEPS must stay ascending. 0 points is level 1.
            for (i in STEPS.indices) if (p >= STEPS[i]) lv = i + 1
            return lv
        }

        /**
         * Two levels share each title: levels 1-2 map to bond.0, and levels 9-10 map to bond.4.
         */
        fun title(level: Int): String = I18n.get("bond." + ((level - 1) / 2).coerceIn(0, 4))

        /** Multiplier for a bond level: +5% per level above 1. */
        fun bonus(level: Int): Float = 1f + (level - 1) * 0.05f
    }
}
