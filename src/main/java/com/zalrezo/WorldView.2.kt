/*
 * Turns each placed piece into draw items for its animated effects and for the animals in its
 * pens. addEffects reads the piece's effect list from assets and emits items with depths built
 * from pz plus small offsets, so effects sort just past the piece and among themselves by their
 * dy. For herd kinds with art, it hands the herd spots to addHerd, which moves each animal between
 * spots on a cycle. Every position and phase is computed from time and the piece's id, so the only
 * state kept between calls is the herdArt cache.
 */
package com.zalrezo

import com.badlogic.gdx.math.MathUtils

/**
 * Draws a farm's placed pieces together with their animated effects and the animals that
 * wander around their pens.
 */
class WorldView(private val assets: Assets) {
    /**
     * Read only by label effects through Profile.name, so it must be assigned before a label is
     * drawn or Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var farm: Farm
    private var readOnly = false

    /** Name shown on a piece's label in a read-only view; the profile's name is used otherwise. */
    var townName: String? = null

    /**
     * Animation clock behind every effect phase below; two calls with the same time produce the
     * same items.
     */
    var time = 0f

    /** Cached answers to whether a herd kind has a given piece of art. */
    private val herdArt = HashMap<String, Boolean>()

    companion object {
        /** Herd kinds whose sprite art faces right. */
        private val HERD_FACES_RIGHT = setOf("cow", "sheep", "pig", "goat", "duck")

        // These lateinit maps throw if read before they are assigned, and addEffects reads HERD
        // for every piece that has effects.
        private lateinit var HERD_STRIDE: Map<String, Float>
        private lateinit var HERD_SIZE: Map<String, Float>
        private lateinit var HERD: Map<String, String>
    }

    /** Queues the draw items for every effect of the piece's [key], mirrored when the piece is flipped. */
    private fun addEffects(m: Placed, key: String, pz: Float, bx: Float, by: Float, now: Long) {
        // Returning here also skips addHerd, so a piece with no effects shows no animals.
        val fx = assets.fx(key)
        if (fx.isEmpty()) return
        val herd = HERD[m.type]
        val sx = if (m.flip) -1f else 1f
        // Kinds with herd art are drawn here as moving animals; the "herd" case below handles the
        // other kinds with one static frame per spot.
        if (herd != null && hasHerdArt(herd)) addHerd(m, herd, fx, pz, bx, by)
        for (e in fx) {
            val f = if (m.flip) Fx(e.kind, -e.dx, e.dy, e.arg, e.arg2) else e
            val ai = f.arg.toInt()
            // The offset shrinks as dy grows, e.g. dy 0 gives pz+0.002 and dy 100 gives pz+0.0019.
            // This keeps each effect just past the piece while dy stays under 1000.
            val eZ = pz + 0.001f + (1000f - f.dy) * 1e-6f
            when (f.kind) {
                "smoke" -> {
                    val strength = if (m.jobs.isNotEmpty()) 0.9f else 0.5f
                    repeat(3) { i ->
                        val frac = (m.id * 0.29f + (i / 3f + time * 0.33f)) % 1f
                        // The puff widens from 16 to 46 as frac runs 0 to 1, and subtracting w/2
                        // from y keeps its growth centred.
                        val w = 30f * frac + 16f
                        item().set(i * 1e-5f + (eZ + 0.002f), m, bx, by, "ui_fx_puff")
                            .at(MathUtils.sin(time * 2f + i) * 3f + (sx * 16f * frac + f.dx), 70f * frac + f.dy - w / 2)
                            // (5·frac) fades the puff in as it rises, (1 - frac) fades it out again.
                            .raw(w, (1f - frac) * (minOf(1f, frac * 5f) * strength))
                    }
                }
                "glint" -> {
                    val g = (f.dy * 0.029f + (f.dx * 0.013f + time * 0.55f)) % 1f
                    // A glint shows only in the first 35% of its cycle; p rises from 0 to 1 and
                    // back, growing, brightening and lifting it by up to 7.
                    if (g < 0.35f) {
                        val p = MathUtils.sin(g / 0.35f * MathUtils.PI)
                        item().set(eZ + 0.0026f, m, bx, by, "ui_fx_glint")
                            .at(f.dx, f.dy - 7f * p)
                            .raw(p * 16f, p * 0.95f)
                    }
                }
                "flag" -> item().set(eZ, m, bx, by, "ui_fx_flag", m.flip)
                    .at(f.dx, f.dy)
                    .apply { flagRgb = ai }
                "sails" -> item().set(eZ, m, bx, by, "fx_sails_${(time * 5f).toInt() % 6}", m.flip)
                    .at(f.dx, f.dy, f.arg)
                "herd" -> if (herd != null && ai < m.animals.size && !hasHerdArt(herd))
                    item().set(eZ, m, bx, by, "herd_${herd}_${herdFrame(m.id * 7 + ai, time)}", m.flip).at(f.dx, f.dy)
                "goods" -> {
                    // Product icon over an animal whose goods are ready.
                    val animal = m.animals.getOrNull(ai)
                    if (animal != null && animal.ready(now)) {
                        val def = m.def.animal
                        if (def != null) {
                            item().set(eZ + 0.0005f, m, bx, by, "icon_${def.product}")
                                .at(f.dx, f.dy)
                                .raw(34f)
                        }
                    }
                }
                "label" -> {
                    val label = item().set(eZ + 0.003f, m, bx, by, "")
                        .at(f.dx, f.dy)
                    // In a read-only view a null townName still falls back to the profile's name.
                    label.text = (if (readOnly) townName else null) ?: Profile.name(farm)
                    label.rawW = f.arg2
                    // With arg 0 or less, height is 0.45 of width, e.g. arg2 100 gives 100×45.
                    label.rawH = f.arg2 * (if (f.arg > 0f) f.arg else 0.45f)
                }
                "drip" -> {
                    // Falls for the first 60% of the cycle, then waits.
                    val p = (m.id * 0.17f + time / 1.3f) % 1f
                    if (p < 0.6f) {
                        // t2 runs 0 to 1 over the fall; the 26·t2² drop speeds up like gravity
                        // while alpha fades from 1 to 0.6.
                        val t2 = p / 0.6f
                        item().set(eZ + 0.002f, m, bx, by, "ui_fx_drop")
                            .at(f.dx, (f.dy - 8f) - t2 * 26f * t2)
                            .raw(9f, 1f - t2 * 0.4f)
                    }
                }
                "spout" -> {
                    // Drops arcing from the spout to a point further out, with a ring at that point.
                    val peakX = f.dx * 0.42f
                    val peakY = f.dy * 0.6f + 6f
                    repeat(9) { i ->
                        val p = (f.dx * 0.003f + (i / 9f + time * 1.25f)) % 1f
                        // The straight line runs from f.dy+6 at p=0 to peakY+6 at p=1. The arc
                        // term adds up to f.arg at p=0.5, e.g. arg 20 lifts the middle drop by 20.
                        val lineY = (peakY - f.dy) * p + (f.dy + 6f)
                        val arc = (1f - p) * (f.arg * 4f * p) + lineY
                        item().set(eZ + 0.0025f + i * 1e-6f, m, bx, by, "ui_fx_spray")
                            .at((peakX - f.dx) * p + f.dx, arc)
                            .raw(5.5f, 0.92f)
                    }
                    // Uses the same 1.25 rate as the drops, so the ring pulses in step with them.
                    val splash = (time * 1.25f) % 1f
                    item().set(eZ + 0.0015f, m, bx, by, "ui_fx_ring")
                        .at(peakX, peakY - 3f)
                        .raw((splash + 1f) * 5f, (1f - splash) * 0.55f, (splash + 1f) * 14f)
                }
                "jet" -> {
                    val R = f.arg * 96f
                    for (i in 0 until 10) {
                        // Ten jets spaced evenly around the circle, the whole ring turning 0.3
                        // radians per unit of time.
                        val t = 6.2831855f * i / 10 + 0.3f * time
                        val frac = (i * 0.37f + time * 1.1f) % 1f
                        // Height goes 0 at frac 0, 22 at frac 0.5 and 32 at frac 1, while each
                        // drop moves outward to radius R.
                        val arc = frac * 32f * frac + (1f - frac) * (56f * frac)
                        item().set(i * 1e-5f + (eZ + 0.002f), m, bx, by, "ui_fx_spray")
                            .at(MathUtils.cos(t) * R * frac + f.dx, MathUtils.sin(t) * R * frac * 0.5f + f.dy + arc - 3f)
                            .raw(6f, 0.9f)
                    }
                }
                "bees" -> {
                    repeat(2) {
                        val t = (it * 0.4f + 1.6f) * time + m.id
                        val wing = it * 3f + (f.dx * 0.01f + t)
                        val x = MathUtils.cos(wing) * 16f + f.dx
                        val y = MathUtils.sin(1.7f * wing) * 7f + (f.dy + 4f)
                        val puppet = herdPuppet("bee")
                        if (puppet != null) {
                            // x moves at a rate proportional to -sin(wing), so the flip flag is
                            // true while the bee moves toward smaller x.
                            val bee = item().set(eZ + 0.002f, m, bx, by, "", -MathUtils.sin(wing) < 0f)
                                .at(x, y)
                            bee.puppet = puppet
                            bee.facing = 'F'
                            bee.clip = "fly"
                            bee.shadow = false
                            // Same scaling rule as the herd puppets, with a fixed size of 12.
                            bee.scale = 12f / (9600f / puppet.ppu)
                            bee.phase = it * 0.37f + time * 2f
                        } else {
                            item().set(eZ + 0.002f, m, bx, by, "ui_fx_bee")
                                .at(x, y)
                                .raw(9f)
                        }
                    }
                }
                "fall" -> {
                    // Spray falling around a ring of points, each with a splash ring below it.
                    val R = f.arg * 96f
                    repeat(14) { k ->
                        val t = 6.2831855f * k / 14
                        val s = MathUtils.sin(t)
                        // Of the 14 points, k 1 to 6 have sin above 0.2, so 8 are drawn.
                        if (s > 0.2f) return@repeat // the back of the drop never shows
                        val sx = MathUtils.cos(t) * R + f.dx
                        val plumeY = s * R * 0.5f + f.dy
                        // Points with smaller s get a larger depth, and the k term keeps equal
                        // depths apart.
                        val depth = (1f - s) * 1e-5f + (eZ + 0.002f) + 1e-7f * k
                        item().set(depth, m, bx, by, "ui_fx_spray")
                            .at(MathUtils.cos(t) * 2f + sx, plumeY - f.arg2)
                            .raw(f.arg2, 0.22f, 4.5f)
                        repeat(2) { j ->
                            val sf = (j * 0.5f + (k * 0.37f + time * 1.5f)) % 1f
                            item().set(depth + 1e-6f, m, bx, by, "ui_fx_spray")
                                .at(MathUtils.cos(t) * 3f * sf + sx, plumeY - f.arg2 * sf * sf)
                                .raw(5f, 0.9f * (1f - sf * 0.4f))
                        }
                        val rf = (k * 0.61f + time * 1.1f) % 1f
                        item().set(depth, m, bx, by, "ui_fx_ring")
                            .at(MathUtils.cos(t) * 4f + sx, plumeY - f.arg2 - 2f)
                            .raw((rf + 1f) * 4f, (1f - rf) * 0.5f, (rf + 1f) * 10f)
                    }
                }
                "ripple" -> repeat(2) { j ->
                    val rf = (j * 0.5f + time * 0.45f) % 1f
                    // The ring's diameter swings between 0.45 and 1.0 of arg×192, e.g. arg 0.5
                    // gives 43.2 to 96.
                    val d = f.arg * 96f * 2f * (rf * 0.55f + 0.45f)
                    item().set(eZ + 0.0015f, m, bx, by, "ui_fx_ring")
                        .at(f.dx, f.dy - d / 4)
                        .raw(d / 2, (1f - rf) * 0.35f, d)
                }
            }
        }
    }

    /**
     * Animals of a pen, each standing on one of the piece's "herd" spots and now and then
     * walking to another one. Puppets are used where the kind has one, sprites otherwise.
     */
    private fun addHerd(m: Placed, kind: String, fx: List<Fx>, pz: Float, bx: Float, by: Float) {
        // Spots are mirrored here because addHerd receives the raw effect list, not the flipped
        // copies made in addEffects.
        val spots = fx.filter { it.kind == "herd" }
            .map { if (m.flip) Pair(-it.dx, it.dy) else Pair(it.dx, it.dy) }
        if (spots.isEmpty()) return
        val size = HERD_SIZE[kind] ?: 40f
        // Extra animals beyond the spot count are not drawn.
        val count = minOf(m.animals.size, spots.size)
        for (i in 0 until count) {
            val seed = i * 7 + m.id * 31
            // Period is 7 to 11 time units, e.g. i 0 and id 1 give seed 31, period 8 and shift 1.
            val period = seed % 5 + 7f
            val offset = seed.toFloat()
            val cycle = (1.37f * offset + time) / period
            val leg = cycle.toInt()
            val t = cycle - leg
            val shift = seed % 3
            // Leg indexes advance by 2, so with one or two spots from and to are always the same
            // spot and the animal never walks. Different i values start animals on different
            // spots.
            val from = spots[(leg * 2 + i + shift) % spots.size]
            val to = spots[((leg + 1) * 2 + i + shift) % spots.size]
            // The last 28% of each leg is spent walking to the next spot.
            val walking = t > 0.72f && from != to
            val w = if (walking) (t - 0.72f) / 0.28f else 0f
            // Smoothstep on w: 0 to 1 with zero speed at both ends, e.g. w 0.5 gives 0.5.
            val ease = (3 - 2 * w) * (w * w)
            val x = (to.first - from.first) * ease + from.first
            val y = (to.second - from.second) * ease + from.second
            // Also set while standing, so a resting animal faces toward its next spot.
            val right = to.first - from.first > 0f
            // Each animal grazes on every third leg, offset by i, between 15% and 60% of that leg.
            val grazing = !walking && (leg + i) % 3 == 1 && t in 0.15f..0.6f
            val bob = if (walking) {
                // |sin(6πw)| gives six hops of up to 4 units per walk. bob only moves the sprite
                // path; puppets ignore it.
                Math.abs(MathUtils.sin(w * MathUtils.PI * 6f)) * 4f
            } else {
                MathUtils.sin(time * 2.2f + offset) * 0.8f
            }
            // A lower y gives a larger depth, the same rule as eZ in addEffects.
            val depth = (1000f - y) * 1e-6f + (pz + 0.001f)
            val puppet = herdPuppet(kind)
            if (puppet != null) {
                val animal = item().set(depth, m, bx, by, "", !right).at(x, y)
                animal.puppet = puppet
                animal.facing = 'F'
                animal.scale = size / (9600f / puppet.ppu)
                if (walking) {
                    // Distance covered along the segment so far, so the walk clip stays matched to
                    // ground speed. With size 40 and the default stride 20, one clip cycle spans 8
                    // units.
                    val walked = ease * Math.hypot(
                        (to.first - from.first).toDouble(),
                        (to.second - from.second).toDouble()
                    ).toFloat()
                    animal.clip = "walk"
                    animal.phase = walked / ((HERD_STRIDE[kind] ?: 20f) * size / 100f)
                } else if (grazing && puppet.has("graze")) {
                    animal.clip = "graze"
                    // Runs 0 to 1 across the 0.15–0.6 grazing window.
                    animal.phase = (t - 0.15f) / 0.45f
                } else {
                    animal.clip = "idle"
                    animal.phase = (offset * 0.37f + time) / puppet.seconds("idle")
                }
            } else {
                // The cache spares repeated assets.has lookups on every call.
                val art = if (grazing && herdArt.getOrPut("$kind/graze") { assets.has("walk_${kind}_graze") }) {
                    "walk_${kind}_graze"
                } else {
                    "walk_${kind}_stand"
                }
                // Sprites of kinds in HERD_FACES_RIGHT are flipped when heading left, and all
                // other kinds are flipped when heading right.
                val animal = item().set(depth, m, bx, by, art, right != HERD_FACES_RIGHT.contains(kind))
                    .at(x, y + bob)
                val sway = if (walking) 0f else MathUtils.sin(time * 2.2f + offset) * 0.012f
                // While standing the sprite breathes by ±1.2% of its size.
                animal.raw((sway + 1f) * size)
            }
        }
    }
}
