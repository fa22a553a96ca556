package com.zalrezo

import kotlin.math.min

// a path sampled at even steps along its length; at() clamps to the ends instead of extrapolating.
class Move(
    val len: Float,
    private val pts: FloatArray,        // 4 floats per sample
    val gate: Float,
    val slices: Array<FloatArray>
) {
    private val n = pts.size / 4
    /**
     * Needs at least two samples, or step becomes a division by zero.
     */
    private val step = len / (n - 1)

    fun at(dist: Float, out: FloatArray) {
        val f = (dist / step).coerceIn(0f, (n - 1).toFloat())
        // Capping at n - 2 makes the last sample read pair (n-2, n-1) with t = 1, not past the
        // array.
        val i = min(f.toInt(), n - 2)
        // With step 2, a dist of 5 gives f = 2.5, halfway between samples 2 and 3.
        val t = f - i
        for (k in 0..3) out[k] = pts[i * 4 + k] + (pts[(i + 1) * 4 + k] - pts[i * 4 + k]) * t
    }

    // the fourth sample column, interpolated at a distance along the path.
    fun curvature(dist: Float): Float {
        val f = (dist / step).coerceIn(0f, (n - 1).toFloat())
        val i = min(f.toInt(), n - 2)
        return pts[i * 4 + 3] + (pts[(i + 1) * 4 + 3] - pts[i * 4 + 3]) * (f - i)
    }
}
