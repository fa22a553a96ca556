package com.zalrezo

import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.utils.JsonValue

/**
 * a vehicle's rig from `data/vehicles.json`: [d] drive frames per full turn, the per-frame 6-float
 * correction maps (jp pitch, jr roll, jy yaw, scaled by the residual angle), the wheels
 * `[x, y, radius, width, front]` and the sprite names per frame. affines are `{a, b, dx, c, d, dy}`:
 * image pixel (u, v) -> offset (a*u + b*v + dx, c*u + d*v + dy).
 */
class VehicleRig(val id: String, j: JsonValue) {
    /**
     * d must be positive; frame() and residual() divide by it.
     */
    val d = j.getInt("D")
    val len = j.getFloat("len"); val rear = j.getFloat("rear"); val B = j.getFloat("B")
    val fo = j.getFloat("fo"); val W = j.getFloat("W"); val H = j.getFloat("H")
    val wheels = Array(j.get("wheels").size) { j.get("wheels").get(it).asFloatArray() }
    /**
     * each map needs at least d rows of 6 floats, indexed by frame.
     */
    val jp = maps(j.get("jp")); val jr = maps(j.get("jr")); val jy = maps(j.get("jy"))
    val body = Array(d) { "vb_${id}_$it" }
    val over = Array(d) { "vo_${id}_$it" }
    val shadow = Array(d) { "vs_${id}_$it" }
    val wheelRear = "vw_$id"
    val wheelFront = if (id == "tractor") "vw_${id}_f" else "vw_$id"

    private fun maps(value: JsonValue): Array<FloatArray> = Array(value.size) { value.get(it).asFloatArray() }

    /**
     * floorMod keeps negative headings in 0 until d: with d = 16, angle -0.4 rounds to -1, giving
     * frame 15.
     */
    fun frame(angle: Float): Int = Math.floorMod(Math.round(angle / (MathUtils.PI2 / d)), d)

    fun residual(angle: Float, frame: Int): Float {
        val r = angle - frame * (MathUtils.PI2 / d)
        // wraps to about ±π: d = 16, angle 6.2 gives frame 0 and r -0.083, not 6.2.
        return r - Math.round(r / MathUtils.PI2) * MathUtils.PI2
    }
}
