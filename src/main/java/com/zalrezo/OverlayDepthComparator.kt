/*
 * Sorts pairs whose first element is a Placed, nearest to mid first, by where each footprint's
 * centre lands in screen space.
 */
package com.zalrezo

import com.badlogic.gdx.math.Vector3

class OverlayDepthComparator(private val mid: Vector3) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val pa = (a as Pair<*, *>).first as Placed
        val pb = (b as Pair<*, *>).first as Placed
        val ad = pa.def
        val bd = pb.def
        // Distance is |dx| + |dy| from the projected centre (x + w/2, y + d/2), not straight-line
        // distance.
        val ca = Math.abs(Iso.sx(pa.x + ad.w / 2f, pa.y + ad.d / 2f) - mid.x) + Math.abs(Iso.sy(pa.x + ad.w / 2f, pa.y + ad.d / 2f) - mid.y)
        val cb = Math.abs(Iso.sx(pb.x + bd.w / 2f, pb.y + bd.d / 2f) - mid.x) + Math.abs(Iso.sy(pb.x + bd.w / 2f, pb.y + bd.d / 2f) - mid.y)
        return kotlin.comparisons.compareValues(ca, cb)
    }
}
