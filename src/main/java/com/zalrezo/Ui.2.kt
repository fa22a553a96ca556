package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.NinePatch
import kotlin.math.max
import kotlin.math.min

// Shared palette colours.
val RED = Color.valueOf("ff6b5b"); val GREEN = Color.valueOf("8ae84a")
val BROWN = Color.valueOf("7a3a16"); val DARK = Color.valueOf("5a2a0e")
val CREAM = Color.valueOf("fff6df")

/**
 * Draw this nine-patch scaled UNIFORMLY so the whole thing fits in [w]×[h]: it
 * shrinks isotropically and keeps its nine-patch proportions instead of having
 * its borders squashed when the target is smaller than they are.
 */
fun NinePatch.drawFit(batch: Batch, x: Float, y: Float, w: Float, h: Float) {
    // Scales at or above 0.999 take the plain draw path.
    val k = fitScale(w, h)
    // Draw at the unscaled size w/k × h/k and let the scale k bring it back to w×h.
    if (k >= 0.999f) draw(batch, x, y, w, h)
    else draw(batch, x, y, 0f, 0f, w / k, h / k, k, k, 0f)
}

/** The uniform scale (at most 1) at which this nine-patch's borders fit in [w]×[h]. */
fun NinePatch.fitScale(w: Float, h: Float): Float {
    val minW = leftWidth + rightWidth
    val minH = topHeight + bottomHeight
    // Zero borders count as 1 so the divisions stay finite, and the outer min keeps k at most 1.
    // Example: borders 40+40=80 and w=40 give k=0.5.
    return min(1f, min(w / max(minW, 1f), h / max(minH, 1f)))
}
