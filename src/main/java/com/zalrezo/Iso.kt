/*
 * Converts between ground grid coordinates and isometric screen positions, and gives depth as gx -
 * gy.
 */
package com.zalrezo

import com.badlogic.gdx.math.Vector2

/**
 * Isometric projection: screen x = (gx + gy) * HW, screen y = (gy - gx) * HH.
 */
object Iso {
    const val PPU = 96f
    val MAP: Int get() = WorldMap.size

    const val HW = 67.88225f
    const val HH = 33.941124f

    fun sx(gx: Float, gy: Float) = (gx + gy) * HW

    fun sy(gx: Float, gy: Float) = (gy - gx) * HH

    fun toScreen(gx: Float, gy: Float, out: Vector2 = Vector2()): Vector2 = out.set(sx(gx, gy), sy(gx, gy))

    /**
     * Inverts sx/sy: a = gx + gy and b = gy - gx, so half of a - b is gx and half of a + b is gy.
     */
    fun toGround(x: Float, y: Float, out: Vector2 = Vector2()): Vector2 {
        val a = x / HW
        val b = y / HH
        return out.set((a - b) * 0.5f, (a + b) * 0.5f)
    }

    fun depth(gx: Float, gy: Float) = gx - gy

    fun inMap(ix: Int, iy: Int) = WorldMap.inMap(ix, iy)
}
