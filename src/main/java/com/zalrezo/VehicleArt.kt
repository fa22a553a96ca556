package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * draws a vehicle rig in the iso view. body, over and shadow are flat sprites placed through a
 * 6-float affine `{a, b, dx, c, d, dy}`: image pixel (u, v) lands at anchor + (u + a*u + b*v + dx,
 * v + c*u + d*v + dy). the affine comes from the rig's per-frame jy/jp/jr maps. wheels are built
 * from two oriented faces and a tread band, shaded by their side normal against the sun.
 *
 * projection: x = (gx + gy) * 67.88225, y = (gy - gx) * 33.941124 + gz * VZ.
 * scratch arrays are reused between draws.
 */
class VehicleArt(private val a: Assets) {
    /**
     * one quad is 4 vertices of 5 floats (x, y, packed colour, u, v), the layout
     * Batch.draw(texture, FloatArray, 0, 20) expects; every draw overwrites it.
     */
    private val quad = FloatArray(20)
    private val aff = FloatArray(6)
    /**
     * order and depth hold one slot per wheel, so a rig may have at most 8 wheels.
     */
    private val order = IntArray(8)
    private val depth = FloatArray(8)
    private val px: TextureRegion by lazy { a.region("vehicle_px") }

    /** screen x of the ground point (gx, gy). */
    private fun projectX(gx: Float, gy: Float): Float = (gx + gy) * 67.88225f

    /** screen y of the world point (gx, gy, gz). */
    private fun projectY(gx: Float, gy: Float, gz: Float): Float = gz * VZ + (gy - gx) * 33.941124f

    /** fill one quad corner: screen anchor (gx, gy) + pixel (u, v) bent by the affine [axf]. */
    private fun corner(i: Int, u: Float, v: Float, gx: Float, gy: Float, axf: FloatArray, cc: Float, tu: Float, tv: Float) {
        // the pixel offset is added on top of the affine, so an all-zero affine draws the sprite
        // unbent; with a = 0.1, u = 10 lands 11 px right of the anchor.
        quad[i] = gx + u + axf[0] * u + axf[1] * v + axf[2]
        quad[i + 1] = gy + v + axf[3] * u + axf[4] * v + axf[5]
        quad[i + 2] = cc; quad[i + 3] = tu; quad[i + 4] = tv
    }

    /**
     * one wheel face: the region stretched over the square spanned by (ax, ay, az) and (bx, by, bz)
     * times [scale] around (x0, y0, z0), flat shaded. skipped when it projects to almost no area.
     */
    private fun face(b: Batch, region: TextureRegion, x0: Float, y0: Float, z0: Float, ax: Float, ay: Float, az: Float, bx: Float, by: Float, bz: Float, scale: Float, shade: Float, alpha: Float, lift: Float) {
        val cc = Color.toFloatBits(shade, shade, shade, alpha)
        fun put(o: Int, u: Float, v: Float, tu: Float, tv: Float) {
            val gx = (bx * v + ax * u) * scale + x0; val gy = (by * v + ay * u) * scale + y0; val gz = (bz * v + az * u) * scale + z0
            quad[o] = projectX(gx, gy); quad[o + 1] = projectY(gx, gy, gz) + lift
            quad[o + 2] = cc; quad[o + 3] = tu; quad[o + 4] = tv
        }
        // corners go bottom-left, top-left, top-right, bottom-right; v2 sits on the -1 edge
        // because region.v is the image top.
        put(0, -1f, -1f, region.u, region.v2); put(5, -1f, 1f, region.u, region.v)
        put(10, 1f, 1f, region.u2, region.v); put(15, 1f, -1f, region.u2, region.v2)
        // e and f are the two edges leaving corner 1; their cross product is the parallelogram
        // area, under 0.05 px² the face is edge-on.
        val ex = quad[10] - quad[5]; val ey = quad[11] - quad[6]; val fx = quad[0] - quad[5]; val fy = quad[1] - quad[6]
        if (Math.abs(ex * fy - ey * fx) < 0.05f) return
        b.draw(region.texture, quad, 0, 20)
    }

    private fun sprite(b: Batch, name: String, x: Float, y: Float, f: FloatArray, alpha: Float) {
        // a missing sprite name draws nothing rather than failing.
        if (!a.has(name)) return
        val s = a.spr(name)
        val cc = Color.toFloatBits(1f, 1f, 1f, alpha)
        // the sprite's (ax, ay) pixel lands on (x, y); v runs from ay - h at the bottom up to ay.
        corner(0, -s.ax, s.ay - s.h, x, y, f, cc, s.region.u, s.region.v2)
        corner(5, -s.ax, s.ay, x, y, f, cc, s.region.u, s.region.v)
        corner(10, s.w - s.ax, s.ay, x, y, f, cc, s.region.u2, s.region.v)
        corner(15, s.w - s.ax, s.ay - s.h, x, y, f, cc, s.region.u2, s.region.v2)
        b.draw(s.region.texture, quad, 0, 20)
    }

    /**
     * the tyre's running surface: a flat tinted band joining the two face centres, as wide as the
     * wheel's projected radius across the axle.
     */
    private fun tread(b: Batch, x1: Float, y1: Float, x2: Float, y2: Float, r: Float, ax: Float, ay: Float, az: Float, bx: Float, by: Float, bz: Float, shade: Float, alpha: Float, lift: Float) {
        val ax1 = projectX(x1, y1); val ay1 = projectY(x1, y1, r); val ax2 = projectX(x2, y2); val ay2 = projectY(x2, y2, r)
        val vx = ax2 - ax1; val vy = ay2 - ay1; val ll = sqrt(vx * vx + vy * vy)
        // when both ends project to one point there is no direction, so the band normal falls back
        // to (1, 0).
        val nx = if (ll < 0.0001f) 1f else -vy / ll; val ny = if (ll < 0.0001f) 0f else vx / ll
        // the projection has no constant term, so it maps the disc axes as plain vectors, here
        // scaled by the radius.
        val cx = projectX(ax, ay) * r; val cy = projectY(ax, ay, az) * r
        val bxv = projectX(bx, by) * r; val byv = projectY(bx, by, bz) * r
        val coeffX = cx * nx + cy * ny; val coeffY = bxv * nx + byv * ny
        // the disc edge is a*cosθ + b*sinθ, whose reach along n peaks at sqrt(coeffX² + coeffY²):
        // the projected radius.
        val hw = sqrt(coeffX * coeffX + coeffY * coeffY)
        val cc = Color.toFloatBits(shade * TYRE_R, shade * TYRE_G, shade * TYRE_B, alpha)
        // sampling the centre texel of vehicle_px keeps the band a flat colour set by the vertex
        // tint.
        val mu = (px.u + px.u2) / 2f; val mv = (px.v + px.v2) / 2f
        fun put(o: Int, sx: Float, sy: Float) { quad[o] = sx; quad[o + 1] = sy + lift; quad[o + 2] = cc; quad[o + 3] = mu; quad[o + 4] = mv }
        put(0, ax1 - nx * hw, ay1 - ny * hw)
        put(5, ax1 + nx * hw, ay1 + ny * hw)
        put(10, ax2 + nx * hw, ay2 + ny * hw)
        put(15, ax2 - nx * hw, ay2 - ny * hw)
        b.draw(px.texture, quad, 0, 20)
    }

    private fun wheels(b: Batch, rig: VehicleRig, x: Float, y: Float, heading: Float, steerAngle: Float, rearSpin: Float, frontSpin: Float, lift: Float, alpha: Float) {
        val ch = cos(heading); val sh = sin(heading)
        val n = rig.wheels.size
        // sort wheels back to front along the view direction
        for (i in 0 until n) {
            val wheel = rig.wheels[i]; val wx = wheel[0]; val wy = wheel[1]
            // negated view-direction dot product: sorting ascending draws the farthest wheel
            // first.
            depth[i] = -((x + wx * ch - wy * sh) * VIEW_X + (y + wx * sh + wy * ch) * VIEW_Y + wheel[2] * VIEW_Z)
            order[i] = i
        }
        // insertion sort over indices allocates nothing per frame.
        for (i in 1 until n) {
            var j = i
            while (j > 0 && depth[order[j - 1]] > depth[order[j]]) {
                val t = order[j]; order[j] = order[j - 1]; order[j - 1] = t
                j--
            }
        }
        for (k in 0 until n) {
            val wheel = rig.wheels[order[k]]
            // wheel[4] above 0.5 selects the steered wheels: they add steerAngle, roll by
            // frontSpin and use the front sprite.
            val steered = wheel[4] > 0.5f
            val r = wheel[2]; val w = wheel[3]; val wx = wheel[0]; val wy = wheel[1]
            val gx = x + wx * ch - wy * sh; val gy = y + wx * sh + wy * ch
            val ang = heading + (if (steered) steerAngle else 0f)
            val pch = cos(ang); val psh = sin(ang)
            // wy of exactly 0 counts as the -1 side.
            val side = if (wy > 0f) 1f else -1f
            val spin = if (steered) frontSpin else rearSpin
            // rolled distance over radius gives the roll angle: spin 0.84 at r 0.42 is 2 rad.
            val pc = cos(spin / r); val ps = sin(spin / r)
            val ax = -pch * side * pc; val ay = -psh * side * pc; val az = side * ps
            val bx = pch * ps; val by = psh * ps; val bz = pc
            // oo flips the side normal so n · view ≤ 0, making the +n face the near one, drawn
            // last over the tread.
            val oo = if (((pch * VIEW_Y - psh * VIEW_X) * side) < 0f) 1f else -1f
            val nx = -psh * side * oo; val ny = pch * side * oo
            // sun-facing sides reach 1.0, others stay at 0.8.
            val shade = 0.8f + max(0f, (nx * SUN_X + ny * SUN_Y)) * 0.2f
            val spr = a.spr(if (steered) rig.wheelFront else rig.wheelRear)
            // corners sit at ±1, so a 192 px wide sprite gives a face of half-size 1 world unit.
            val k2 = spr.w / 2f / 96f
            val dx = nx * w / 2f; val dy = ny * w / 2f
            val l = gx - dx; val m = gy - dy; val rr = gx + dx; val n2 = gy + dy
            // the far face ignores the sun and always uses 0.42.
            face(b, spr.region, l, m, r, ax, ay, az, bx, by, bz, k2, 0.42f, alpha, lift)
            tread(b, l, m, rr, n2, r, ax, ay, az, bx, by, bz, shade, alpha, lift)
            face(b, spr.region, rr, n2, r, ax, ay, az, bx, by, bz, k2, if (oo < 0f) shade * 0.45f else shade, alpha, lift)
        }
    }

    /**
     * draw a vehicle at ground (x, y) facing [heading] (radians).
     * [steerAngle] turns only the front wheels (radians); [rearSpin]/[frontSpin] roll the wheels;
     * [pitch]/[roll] blend in the rig's jp/jr maps; [bodyBob] shifts the body and over layers;
     * [lift] raises the rig.
     */
    fun draw(b: Batch, rig: VehicleRig, x: Float, y: Float, heading: Float, steerAngle: Float = 0f, rearSpin: Float = 0f, frontSpin: Float = 0f, pitch: Float = 0f, roll: Float = 0f, bodyBob: Float = 0f, lift: Float = 0f, alpha: Float = 1f) {
        val frame = rig.frame(heading); val res = rig.residual(heading, frame)
        val prx = projectX(x, y); val pry = projectY(x, y, 0f) + lift
        // shadow first, with only the yaw correction and the lift taken back off
        for (i in 0 until 6) aff[i] = rig.jy[frame][i] * res
        sprite(b, rig.shadow[frame], prx, pry - lift, aff, alpha)
        // body and over share this affine: yaw plus pitch and roll blended linearly.
        for (i in 0 until 6) aff[i] = rig.jy[frame][i] * res + rig.jp[frame][i] * pitch + rig.jr[frame][i] * roll
        // bodyBob moves only the screen dy term.
        aff[5] += bodyBob
        sprite(b, rig.body[frame], prx, pry, aff, alpha)
        // wheels go between body and over so the over layer covers them.
        wheels(b, rig, x, y, heading, steerAngle, rearSpin, frontSpin, lift, alpha)
        sprite(b, rig.over[frame], prx, pry, aff, alpha)
    }

    companion object {
        const val TYRE_R = 0.42f   // tyre tint
        const val TYRE_G = 0.42f
        const val TYRE_B = 0.46f
        /**
         * (VIEW_X, VIEW_Y, VIEW_Z) has unit length: 0.375 + 0.375 + 0.25 = 1.
         */
        const val VIEW_X = -0.61237246f
        const val VIEW_Y = 0.61237246f
        const val VIEW_Z = -0.5f
        const val SUN_X = -0.282f
        const val SUN_Y = -0.578f
        const val VZ = 83.138435f
    }
}
