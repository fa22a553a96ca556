package com.zalrezo

import com.badlogic.gdx.math.MathUtils
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sqrt

/** A moving figure on the map: a walker, a car or a truck, chosen by [kind]. */
class Mover(
    val kind: Int, var variant: Int, var x: Float, var y: Float, val speed: Float,
) {
    var dx = 0
    var dy = 0
    var gone = false
    var tx = x.toInt()
    var ty = y.toInt()
    var stopFor = 0f
    var lastStop = -1
    var side = if (MathUtils.randomBoolean()) 1f else -1f
    var v = 0f
    var accel = 0f
    var puffIn = 0f
    // Eased heading and drawn position; rx is NaN until the first ease() call.
    var hx = 0f
    var hy = 0f
    var rx = Float.NaN
    var ry = Float.NaN
    var drive: Drive? = null
    var type: VehicleType? = null
    var honk = 0f
    var faceBack = false
    var faceFlip = false
    var turn = 0f
    var wait = 0f
    var anim = MathUtils.random(10f)
    var ttl = -1f

    /** Raw facing from the grid direction. */
    val facingBack: Boolean
        get() = dy > 0 || dx < 0

    val flip: Boolean
        get() = dx < 0 || dy < 0

    /** Target x of the drawn position: offset sideways from the lane centre. */
    fun gx(): Float {
        // Walkers keep their random side at 0.4. Vehicles always sit 0.2 off the centre, and the
        // sign follows the travel direction, so opposite directions use opposite sides.
        val off = if (kind == WALKER) side * 0.4f else 0.2f
        return x + if (dy != 0) sign(dy) * off else 0f
    }

    /** Target y of the drawn position: offset sideways from the lane centre. */
    fun gy(): Float {
        val off = if (kind == WALKER) side * 0.4f else 0.2f
        return y + if (dx != 0) off * -sign(dx) else 0f
    }

    /** Eases the drawn position toward (gx, gy) at `rate`, blends the heading toward the movement
     *  direction and updates the facing; a facing change starts a [TURN]-long turn. */
    fun ease(dt: Float, rate: Float) {
        val gx = gx()
        val gy = gy()
        // The first call snaps to the target and takes its facing from the grid direction, so a
        // new figure never starts with a turn.
        if (rx.isNaN()) {
            rx = gx; ry = gy
            hx = dx.toFloat(); hy = dy.toFloat()
            faceBack = facingBack; faceFlip = flip
            return
        }
        // The easing factor depends on dt, so it gives the same result at any frame rate. With
        // rate 10 and dt 0.1, a = 1 − e^−1 ≈ 0.63 of the remaining gap.
        val k = -dt * rate
        val a = 1f - exp(k)
        val mx = (gx - rx) * a
        val my = (gy - ry) * a
        rx += mx
        ry += my
        val d = sqrt(my * my + mx * mx)
        if (d > 0.0001f) {
            // The heading eases 1.4× faster than the position, so the figure turns ahead of its
            // drift.
            val h = 1f - exp(k * 1.4f)
            hx += (mx / d - hx) * h
            hy += (my / d - hy) * h
            val n = sqrt(hy * hy + hx * hx)
            // Guards against dividing by zero when the blended heading cancels out.
            val len = if (n < 0.0001f) 0.0001f else n
            hx /= len
            hy /= len
            // The dominant axis decides the facing, and a tie goes to x.
            val back = if (abs(hx) >= abs(hy)) hx < 0f else hy > 0f
            val flipped = if (abs(hx) >= abs(hy)) hx < 0f else hy < 0f
            if (back != faceBack || flipped != faceFlip) {
                faceBack = back
                faceFlip = flipped
                turn = TURN
            }
        }
        if (turn > 0f) turn = max(0f, turn - dt)
    }

    companion object {
        const val WALKER = 0; const val CAR = 1; const val TRUCK = 2
        const val WALKER_KINDS = 10
        const val WALK_FRAMES = 8
        const val TURN = 0.22f                          // s — how long a facing change shows as a turn

        private fun sign(i: Int): Float = Math.signum(i.toFloat())
    }
}
