package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.MathUtils
import java.util.Random

/**
 * The sky effects above the isles: the cloud bank over isles not yet owned
 * and its lifting, the hidden isle's mist and spray, snow, the aurora and the
 * night glows.  Clouds are scattered per isle, seeded from the isle index so
 * they always come out the same.
 */
class IsleSky(private val assets: Assets) {
    /**
     * Grid position, width in pixels, how far the puff sits above its tile in pixels, and a sway
     * phase in radians between 0 and 6.3.
     */
    class Puff(val gx: Float, val gy: Float, val size: Float, val lift: Float, val phase: Float)

    /**
     * Built once per isle by cloudOf; dropped when the bank has lifted, so a later call builds the
     * same puffs again from the same seed.
     */
    private val clouds = HashMap<Int, List<Puff>>()
    /** The hidden isle's mist, per plot. */
    private val mists = HashMap<Int, List<Puff>>()
    /**
     * Seconds since each isle's bank began to lift; calling lift again restarts it at zero.
     */
    private val lifting = HashMap<Int, Float>()
    private val clearing = HashMap<Int, Float>()
    /**
     * Plots that have been seen locked; only these get a clearing when they are unlocked.
     */
    private val misted = HashSet<Int>()
    private val flakes = ArrayList<Flake>()
    private val rnd = Random(5)
    /**
     * One quad: four vertices of five floats each (x, y, packed colour, u, v), refilled for every
     * aurora segment.
     */
    private val quad = FloatArray(20)

    private var time = 0f

    fun lift(index: Int) {
        lifting[index] = 0f
    }

    fun draw(b: Batch, farm: Farm, dt: Float, now: Long, visible: (Float, Float) -> Boolean) {
        time += dt
        val puff = assets.region("ui_fx_cloud")
        val mist = assets.region("ui_fx_mist")
        for (isle in farm.isles) {
            val area = WorldMap.areas.firstOrNull { it.index == isle.index } ?: continue
            val cx = (area.x0 + area.x1) / 2f
            val cy = (area.y0 + area.y1) / 2f
            if (isle.isAurora() && isle.owned) {
                snow(b, area, dt, visible)
            }
            if (isle.isHidden() && isle.owned) {
                spray(b, visible)
                drawMist(b, farm, isle, mist, dt, visible)
            }
            // The cloud bank covers isles not yet owned, and stays while it lifts.
            val lift = lifting[isle.index]
            if (!isle.owned || lift != null) {
                if (lift != null) {
                    lifting[isle.index] = lift + dt
                    // This tests the value from before this frame's dt, so the bank draws once
                    // more at full lift and goes on the next frame.
                    if (lift > LIFT) {
                        lifting.remove(isle.index)
                        clouds.remove(isle.index)
                        continue
                    }
                }

                val frame = if (isle.isHidden()) mist else puff
                // This runs from 0 to 1 over LIFT seconds; at the halfway point rise is 1 - 0.25 =
                // 0.75, so the shadows fade slowly at first and faster at the end.
                val fade = (lift ?: 0f) / LIFT
                val rise = 1f - fade * fade

                // The shadows first.
                for (p in cloudOf(isle.index)) {
                    if (!visible(p.gx, p.gy)) continue
                    val size = p.size * 1.05f
                    b.setColor(0.05f, 0.12f, 0.22f, 0.14f * rise)
                    b.draw(frame, Iso.sx(p.gx, p.gy) + 40f - size / 2,
                        Iso.sy(p.gx, p.gy) - 30f - size * 0.32f, size, size * frame.regionHeight / frame.regionWidth)
                }
                for (p in cloudOf(isle.index)) {
                    if (!visible(p.gx, p.gy)) continue
                    val t = (lift ?: 0f) / LIFT
                    // While lifting, each puff drifts away from the middle of
                    // the isle, rises and fades.
                    val push = t * t
                    val dx = MathUtils.sin(time * 0.11f + p.phase) * 0.25f + (p.gx - cx) * push * 0.6f
                    val dy = MathUtils.cos(time * 0.09f + p.phase) * 0.25f + (p.gy - cy) * push * 0.6f
                    val sx = Iso.sx(p.gx + dx, p.gy + dy)
                    // By the end of the lift the puff has risen 260 pixels, grown to 1.35 times
                    // its size and faded to nothing.
                    val sy = Iso.sy(p.gx + dx, p.gy + dy) + p.lift + MathUtils.sin(time * 0.5f + p.phase) * 8f + t * t * 260f
                    val size = p.size * (1f + t * 0.35f)
                    val scale = 1f + MathUtils.sin(time * 0.3f + p.phase) * 0.04f
                    val width = size * scale
                    val alpha = (1f - t * t).coerceIn(0f, 1f)
                    // The hidden isle's mist is tinted lavender.
                    if (isle.isHidden()) b.setColor(0.86f, 0.82f, 0.97f, 0.96f * alpha) else b.setColor(1f, 1f, 1f, alpha)
                    b.draw(frame, sx - width / 2, sy - width * 0.32f, width, width * frame.regionHeight / frame.regionWidth)
                }
            }
        }
        // This resets the tint so that whatever the batch draws next is not coloured by the last
        // puff.
        b.color = Color.WHITE
    }

    /**
     * Night glows: the aurora over the aurora isle while its observatory is
     * up, and on the owned hidden isle the glow of its pool and restored
     * temple and the fireflies over its unlocked plots.
     */
    fun glows(b: Batch, farm: Farm, now: Long, night: Float, visible: (Float, Float) -> Boolean) {
        if (night <= 0.05f) return
        val aurora = farm.isles.firstOrNull { it.isAurora() }
        if (aurora != null && aurora.observatory(now)) {
            val area = WorldMap.areas.firstOrNull { it.index == aurora.index }
            if (area != null) {
                val cx = (area.x0 + area.x1) / 2f
                val cy = (area.y0 + area.y1) / 2f
                if (visible(cx, cy)) lights(b, area, night)
            }
        }
        // Only the first hidden isle gets these glows.
        val valley = farm.isles.firstOrNull { it.isHidden() } ?: return
        if (!valley.owned) return
        val glow = Sky.getGlow()
        for (s in WorldMap.scenery) {
            if (s.isle != valley.index) continue
            // The pool always glows; the temple only once it is restored.
            if (s.id != "falls_pool" && !(s.id == "falls_temple" && valley.templeRestored())) {
                continue
            }
            // Scenery with a zero width or depth is still centred half a tile in from its corner.
            val sx = s.x + maxOf(1, s.w) / 2f
            val sy = s.y + maxOf(1, s.d) / 2f
            if (!visible(sx, sy)) continue
            val breathe = 0.75f + MathUtils.sin(time * 1.3f + s.x) * 0.25f
            val size = if (s.id == "falls_temple") 520f else 420f
            b.setColor(0.35f, 0.95f, 0.9f, 0.55f * night * breathe)
            b.draw(glow, Iso.sx(sx, sy) - size / 2,
                Iso.sy(sx, sy) - size * 0.3f + (if (s.id == "falls_temple") 90f else 0f),
                size, size * 0.6f)
        }
        // Fireflies: six per unlocked plot, wandering about its corner.
        val lamp = assets.region("ui_fx_firefly")
        for (plot in WorldMap.plots) {
            if (plot.isle != valley.index || plot.id !in farm.unlockedPlots) continue
            for (j in 0 until 6) {
                // Plot 2 with j = 1 gives a seed of 33. Each firefly gets its own phase this way,
                // so no two move together.
                val seed = (j * 7 + plot.id * 13).toFloat()
                // The firefly strays up to 4.4 tiles across and 3.2 tiles down from a point four
                // tiles into the plot.
                val x = plot.x0 + 4f + MathUtils.sin(time * 0.21f + seed) * 3.2f + MathUtils.sin(seed * 2f + time * 0.9f) * 1.2f
                val y = plot.y0 + 4f + MathUtils.cos(seed * 1.3f + time * 0.17f) * 3.2f
                // Fireflies that wander off the isle are skipped for that frame.
                if (WorldMap.isle(x.toInt(), y.toInt()) != valley.index) continue
                if (!visible(x, y)) continue
                // The pulse runs from 0 to 1, and squaring it keeps the firefly dark for most of
                // its cycle.
                val pulse = MathUtils.sin(time * 2.6f + seed * 3f) * 0.5f + 0.5f
                b.setColor(0.8f, 1f, 0.45f, pulse * pulse * night)
                b.draw(lamp, Iso.sx(x, y) - 14f, Iso.sy(x, y) + 40f + MathUtils.sin(time * 0.7f + seed) * 30f - 14f, 28f, 28f)
            }
        }
        b.color = Color.WHITE
    }

    /**
     * The aurora: two curtains, each a strip of 48 textured quads hung above
     * the middle of the isle, swaying with time and fading towards both ends.
     */
    private fun lights(b: Batch, area: IslandArea, night: Float) {
        val ray = assets.region("ui_fx_aurora")
        val cx = (area.x0 + area.x1) / 2f
        val cy = (area.y0 + area.y1) / 2f
        val sx = Iso.sx(cx, cy)
        val sy = Iso.sy(cx, cy) + AURORA_RISE
        val segments = 48
        val span = 1700f
        // The width of one segment.
        val width = span / segments
        fun hem(curtain: Int, u: Float): Float {
            val phase = time * 0.45f + u * 6f
            val drift = MathUtils.sin(2f * curtain + phase) * 60f
            val fold = MathUtils.sin(u * 13f - time * 0.7f) * 14f
            // The second curtain hangs 90 pixels higher. Its lower edge sways up to 60 pixels plus
            // a ripple of 14 pixels.
            return curtain * 90f + (fold + drift)
        }
        fun tall(curtain: Int, u: Float): Float {
            // The curtains stand between 308 and 588 pixels tall.
            return 560f * (0.80f + 0.25f * MathUtils.sin(time * 0.3f + u * 5f + curtain))
        }
        fun colour(alpha: Float, u: Float): Float {
            // sin(u * PI) is zero at both ends of the strip and 1 in the middle, which fades the
            // curtain towards its edges.
            val c = alpha * MathUtils.sin(u * MathUtils.PI)
            return Color.toFloatBits(1f, 1f, 1f, c)
        }
        for (curtain in 0 until 2) {
            // The back curtain is drawn at 0.35 of the night's strength and the front one at 0.6.
            val fade = night * (0.6f - curtain * 0.25f)
            val alpha = fade * (0.75f + 0.25f * MathUtils.sin(time * 0.35f + curtain))
            for (i in 0 until segments) {
                val u0 = i / segments.toFloat()
                val u1 = (i + 1) / segments.toFloat()
                // The second curtain is shifted 120 pixels to the right of the first.
                val left0 = 120f * curtain + (i * width + (sx - span / 2))
                val left1 = left0 + width
                val hemA = sy + hem(curtain, u0)
                val hemB = sy + hem(curtain, u1)
                val colourA = colour(alpha, u0)
                val colourB = colour(alpha, u1)
                // This maps the texture region across the whole strip once, rather than repeating
                // it on each segment.
                val texU0 = ray.u + (ray.u2 - ray.u) * u0
                val texU1 = ray.u + (ray.u2 - ray.u) * u1
                // The corners run bottom-left, top-left, top-right, bottom-right, with v2 on the
                // lower edge and v on the upper one.
                vertex(quad, 0, left0, hemA, colourA, texU0, ray.v2)
                vertex(quad, 1, left0, hemA + tall(curtain, u0), colourA, texU0, ray.v)
                vertex(quad, 2, left1, hemB + tall(curtain, u1), colourB, texU1, ray.v)
                vertex(quad, 3, left1, hemB, colourB, texU1, ray.v2)
                b.draw(ray.texture, quad, 0, quad.size)
            }
        }
        b.color = Color.WHITE
    }

    private fun vertex(v: FloatArray, i: Int, x: Float, y: Float, color: Float, u: Float, vv: Float) {
        val o = i * 5
        v[o] = x
        v[o + 1] = y
        v[o + 2] = color
        v[o + 3] = u
        v[o + 4] = vv
    }

    /**
     * The waterfall's spray: pale puffs rising from the mistfall.  Only drawn
     * while it is in view.
     */
    private fun spray(b: Batch, visible: (Float, Float) -> Boolean) {
        val fall = WorldMap.scenery.firstOrNull { s -> s.id == "mistfall" } ?: return
        val wx = fall.x + 5.3f
        val wy = fall.y + 0.7f
        if (!visible(wx, wy)) return
        val puff = assets.region("ui_fx_puff")
        val count = 7
        for (i in 0 until count) {
            // The puffs are spaced a seventh of a cycle apart, and each cycle lasts about 2.2
            // seconds.
            val rise = (time * 0.45f + i / count.toFloat()) % 1f
            val sx = Iso.sx(wx, wy) + MathUtils.sin(time * 0.6f + i * 2.3f) * 34f * (0.4f + rise)
            val sy = Iso.sy(wx, wy) + 10f + rise * 110f
            val size = 70f + rise * 150f
            // Each puff fades in over the first sixth of its rise and out as it nears the top; at
            // rise 0.5 the alpha is 0.275.
            b.setColor(1f, 1f, 1f, (1f - rise) * 0.55f * minOf(1f, rise * 6f))
            b.draw(puff, sx - size / 2, sy - size / 2, size, size)
        }
        b.color = Color.WHITE
    }

    /**
     * The hidden isle's mist: each plot stays misted until it is unlocked,
     * then its mist rises and clears.
     */
    private fun drawMist(b: Batch, farm: Farm, isle: Isle, mist: TextureRegion, dt: Float, visible: (Float, Float) -> Boolean) {
        for (plot in WorldMap.plots) {
            if (plot.isle != isle.index) continue
            val owned = plot.id in farm.unlockedPlots
            if (!owned) {
                // A plot that was already unlocked the first time it is drawn is never added here,
                // so it gets no clearing and no mist.
                misted.add(plot.id)
            } else if (plot.id in misted) {
                // Unlocked since we last looked: start clearing its mist.
                misted.remove(plot.id)
                clearing[plot.id] = 0f
            }
            val t = clearing[plot.id]
            if (owned && t == null) continue
            if (t != null) {
                clearing[plot.id] = t + dt
                // As with the cloud bank, this tests the value from before this frame, so the mist
                // draws once at full fade before it goes.
                if (t > CLEAR) {
                    clearing.remove(plot.id)
                    mists.remove(plot.id)
                    continue
                }
            }
            val fade = (t ?: 0f) / CLEAR
            for (p in mistOf(plot)) {
                if (!visible(p.gx, p.gy)) continue
                val sx = Iso.sx(p.gx, p.gy) + MathUtils.sin(time * 0.17f + p.phase) * 18f
                val sy = Iso.sy(p.gx, p.gy) + p.lift + MathUtils.sin(time * 0.4f + p.phase) * 6f + fade * 120f
                val size = p.size * (1f + fade * 0.3f)
                b.setColor(0.97f, 0.95f, 1f, 0.62f * (1f - fade))
                b.draw(mist, sx - size / 2, sy - size * 0.3f, size, size * mist.regionHeight / mist.regionWidth)
            }
        }
    }

    private fun newFlake(area: IslandArea, h: Float) = Flake(
        area.x0 + rnd.nextFloat() * (area.x1 - area.x0),
        area.y0 + rnd.nextFloat() * (area.y1 - area.y0),
        h,
        40f + rnd.nextFloat() * 50f,
        0.2f + rnd.nextFloat() * 0.3f,
        6f + rnd.nextFloat() * 8f,
    )

    /** The aurora isle's snow: flakes falling through the whole island. */
    private fun snow(b: Batch, area: IslandArea, dt: Float, visible: (Float, Float) -> Boolean) {
        val cx = (area.x0 + area.x1) / 2f
        val cy = (area.y0 + area.y1) / 2f
        // The flakes only move while the centre or one of these two corners is in view; otherwise
        // they hold still.
        if (!visible(cx, cy) && !visible(area.x0.toFloat(), area.y1.toFloat()) && !visible(area.x1.toFloat(), area.y0.toFloat())) return
        // New flakes start at random heights between 0 and 520 so they do not all fall together;
        // after landing, each restarts at 520.
        while (flakes.size < FLAKES) {
            flakes.add(newFlake(area, rnd.nextFloat() * 520f))
        }
        val region = assets.region("ui_fx_snow")
        for (f in flakes) {
            f.h -= f.speed * dt
            f.gx += dt * f.drift * MathUtils.sin(time * 0.8f + f.size * 9f)
            if (f.h < 0f) {
                // Landed: fall again from the top at a new spot.
                f.gx = area.x0 + rnd.nextFloat() * (area.x1 - area.x0)
                f.gy = area.y0 + rnd.nextFloat() * (area.y1 - area.y0)
                f.h = 520f
            }
            val sx = Iso.sx(f.gx, f.gy)
            val sy = Iso.sy(f.gx, f.gy) + f.h
            // Flakes fade out over the last 60 pixels of their fall; at h = 30 the alpha is 0.45.
            b.setColor(1f, 1f, 1f, 0.9f * minOf(1f, f.h / 60f))
            b.draw(region, sx - f.size / 2, sy - f.size / 2, f.size, f.size)
        }
        b.color = Color.WHITE
    }

    private fun mistOf(plot: Plot): List<Puff> {
        mists[plot.id]?.let { return it }
        // Each plot has its own seed, so a plot's mist comes out the same whenever it is rebuilt.
        val r = Random(plot.id.toLong() * 104729L)
        val list = ArrayList<Puff>()
        for (tx in plot.x0 until plot.x1) for (y in plot.y0 until plot.y1) {
            if (WorldMap.isle(tx, y) != plot.isle) continue
            if ((y * 2 + tx) % 3 != 0) continue
            list.add(Puff(
                tx + r.nextFloat(), y + r.nextFloat(),
                280f + r.nextFloat() * 160f,
                12f + r.nextFloat() * 45f,
                r.nextFloat() * 6.3f,
            ))
        }
        val sorted = list.sortedBy { p -> Iso.depth(p.gx, p.gy) }
        mists[plot.id] = sorted
        return sorted
    }

    private fun cloudOf(index: Int): List<Puff> {
        clouds[index]?.let { return it }
        val r = Random(index * 7919L)
        val list = ArrayList<Puff>()
        val size = WorldMap.size
        val land = ArrayList<IntArray>()
        for (x in 0 until size) for (y in 0 until size) {
            if (WorldMap.isle(x, y) == index) land.add(intArrayOf(x, y))
        }
        // Scenery on this isle that has a footprint.
        val trees = WorldMap.scenery.filter { s -> s.isle == index && s.w > 0 }
        // Anchors: a few gaps in the bank, kept off the scenery and at least
        // 5 tiles apart from each other.
        val anchors = ArrayList<FloatArray>() // gx, gy, radius
        // Three gaps on isles with an even index and four on odd ones. The loop stops early if the
        // isle has no land.
        while (anchors.size < 3 + index % 2 && land.isNotEmpty()) {
            val p = land[r.nextInt(land.size)]
            // This rejects tiles inside a scenery footprint, widened by one tile on its low side.
            if (trees.any { s -> s.x - 1 <= p[0] && p[0] <= s.x + s.w && s.y - 1 <= p[1] && p[1] <= s.y + s.d }) continue
            if (anchors.any { a -> Math.hypot((a[0] - p[0]).toDouble(), (a[1] - p[1]).toDouble()) < 5.0 }) continue
            // The gap is centred in its tile and has a radius of 1.6 to 2.6 tiles.
            anchors.add(floatArrayOf(p[0] + 0.5f, p[1] + 0.5f, 1.6f + r.nextFloat() * 1.0f))
        }
        for (tx in 0 until size) for (y in 0 until size) {
            val onIsle = WorldMap.isle(tx, y) == index
            // Puffs also spill onto tiles within two tiles of the isle, so the bank overhangs its
            // shore.
            val nearby = !onIsle && WorldMap.terrainAt(tx, y) == 0 && near(tx, y, index, 2)
            // One isle tile in three gets a puff, chosen by a fixed pattern, and one nearby tile
            // in six.
            if (!(onIsle && (y * 2 + tx) % 3 == 0) && !(nearby && (tx * 3 + y) % 6 == 0)) continue
            // Every draw from r moves all the later puffs, so adding or reordering a draw changes
            // the whole layout.
            val gx = tx + r.nextFloat()
            val gy = y + r.nextFloat()
            // No puff inside an anchor's gap.
            if (anchors.any { a -> Math.hypot((a[0] - gx).toDouble(), (a[1] - gy).toDouble()) < a[2] }) continue
            // Leave a few random gaps too.
            if (r.nextFloat() < 0.12f) continue
            // Over scenery the puffs sit smaller and lower.
            val tight = trees.any { s -> gx >= s.x && gx <= s.x + s.w && gy >= s.y && gy <= s.y + s.d }
            val lift = if (tight) 10f + r.nextFloat() * 30f else 40f + r.nextFloat() * 90f
            list.add(Puff(
                gx, gy,
                if (tight) 240f + r.nextFloat() * 160f else 280f + r.nextFloat() * 160f,
                lift,
                r.nextFloat() * 6.3f,
            ))
        }
        // The puffs are sorted by Iso.depth, so they are drawn in that order.
        val sorted = list.sortedBy { p -> Iso.depth(p.gx, p.gy) }
        clouds[index] = sorted
        return sorted
    }

    class Flake(var gx: Float, var gy: Float, var h: Float, val speed: Float, val drift: Float, val size: Float)

    private fun near(x: Int, y: Int, isle: Int, r: Int): Boolean {
        /**
         * This checks a square of side 2r + 1 around the tile, including the tile itself.
         */
        for (dx in -r..r) for (dy in -r..r) if (WorldMap.isle(x + dx, y + dy) == isle) return true
        return false
    }

    companion object {
        /** How high the aurora hangs above the middle of its isle. */
        const val AURORA_RISE = 300f
        /** How long a plot's mist takes to clear. */
        const val CLEAR = 2.2f
        const val FALLS_TEMPLE = "falls_temple"
        const val FLAKES = 140
        /** How long an isle's cloud bank takes to lift. */
        const val LIFT = 2.8f
    }
}
