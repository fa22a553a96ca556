package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.NinePatch
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.Viewport
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Draws a [Farm] in isometric view.
 */
class WorldView(private val assets: Assets, var farm: Farm, ambient: Ambient) {

    class Burst(val p: Placed, val product: String, val at: Float)

    /** A round tap target at ([x], [y]) with radius [r]. */
    class Hit(val x: Float, val y: Float, val r: Float, val action: () -> Unit)

    class DrawItem {
        var depth = 0f
        var ref: Any? = null
        var gx = 0f
        var gy = 0f
        var sprite: String = ""
        var flip = false
        var lift = 0f
        var text: String? = null
        var puppet: Puppet? = null
        var shadow = true
        var veh: Mover? = null
        var parked: VehicleRig? = null
        var parkedH = 0f
        var phase = 0f
        var ox = 0f; var oy = 0f; var scale = 1f
        var sway = 0f
        var rawH = 0f; var rawW = 0f; var alpha = 1f
        var sx = 1f
        var tint = 1f; var flagRgb = -1
        var facing = 'F'
        var clip = ""

        fun at(x: Float, y: Float, s: Float = 1f): DrawItem {
            ox = x; oy = y; scale = s; return this
        }

        fun raw(h: Float, alpha: Float = 1f, w: Float = 0f): DrawItem {
            rawH = h; this.alpha = alpha; rawW = w; return this
        }

        // Reuses this item for a new draw; phase, facing and clip are left as they were.
        fun set(d: Float, r: Any?, x: Float, y: Float, s: String, flip: Boolean = false): DrawItem {
            depth = d; ref = r; gx = x; gy = y; sprite = s; this.flip = flip
            lift = 0f; text = null; puppet = null; shadow = true; veh = null; parked = null
            ox = 0f; oy = 0f; scale = 1f; sway = 0f; rawH = 0f; rawW = 0f; alpha = 1f
            sx = 1f; tint = 1f; flagRgb = -1; return this
        }
    }

    companion object {
        const val ANIMAL_UNITS = 100f
        const val BADGE_SECONDS = 20f
        const val MAX_HELP_BUBBLES = 12
        const val MAX_ZOOM = 3f
        const val MIN_ZOOM = 0.5f
        const val PEOPLE = 0.6f
        const val SHIP_ARRIVING = 1
        const val SHIP_AWAY = 0
        const val SHIP_DOCKED = 2
        const val SHIP_IN = 11f
        const val SHIP_LEAVING = 3
        const val SHIP_OUT = 12f
        const val SIGN_CAPS = 0.4f
        const val SIGN_SCALE = 1.3f
        const val TAXI_DECK = 80f
        const val TAXI_EVERY = 26f
        const val TAXI_FLIGHT = 9f

        private val PARKED = listOf("sedan", "hatch", "pickup", "sedan", "hatch")
        val TREEISH = listOf("tree", "oak", "pine", "palm", "birch", "sakura",
            "cypress", "jacaranda", "kumquat", "banana", "hickory", "topiary")
        private val HERD_FACES_RIGHT = setOf("cow", "sheep", "pig", "goat", "duck")
        private val HERD_STRIDE = mapOf("cow" to 30f, "sheep" to 20f, "goat" to 28f, "pig" to 18f, "chicken" to 22f, "duck" to 18f)
        // per-species draw size
        private val HERD_SIZE = mapOf("cow" to 44f, "goat" to 40f, "sheep" to 36f, "pig" to 32f, "chicken" to 24f, "duck" to 22f)
        /**
         * These are identity tokens used as owners of draw items. They carry no data.
         */
        private val GHOST = Any()
        val BOAT = Any()
        val FISH = Any()
        private val ACTOR = Any()              // owner tag for walkers and parked cars
        private val OAKS = arrayOf("wild_oak", "wild_oak2", "wild_oak3")
        private val PINES = arrayOf("wild_pine0", "wild_pine1")
        var maxZoom = MAX_ZOOM
        // building id → the animal kept there
        private val HERD = mapOf("cow_barn" to "cow", "chicken_coop" to "chicken", "sheep_farm" to "sheep",
            "pig_farm" to "pig", "goat_farm" to "goat", "duck_pond" to "duck")

        // whether a world point projects inside the given screen bounds
        private fun visible(minX: Float, maxX: Float, minY: Float, maxY: Float, wx: Float, wy: Float): Boolean {
            val sx = Iso.sx(wx, wy)
            val sy = Iso.sy(wx, wy)
            return minX <= sx && sx <= maxX && minY <= sy && sy <= maxY
        }

        private fun tapFieldBody(view: WorldView, placed: Placed) {
            view.onBubble.invoke(placed)
        }
        private fun tapWrappedBody(view: WorldView, placed: Placed) {
            view.onBubble.invoke(placed)
        }
        private fun tapHarborBody(view: WorldView, placed: Placed) {
            view.onBubble.invoke(placed)
        }
        private fun tapAnimalBody(view: WorldView, placed: Placed) {
            view.onBubble.invoke(placed)
        }
        private fun tapBoothBody(view: WorldView, placed: Placed) {
            view.onBubble.invoke(placed)
        }
        private fun tapTripBody(view: WorldView, placed: Placed) {
            view.onBubble.invoke(placed)
        }
        private fun tapMarketBody(view: WorldView, placed: Placed) {
            view.onBubble.invoke(placed)
        }
        private fun tapPetBody(view: WorldView, pet: Pet) {
            view.onBubble.invoke(pet)
        }
        private fun tapBubbleBody(view: WorldView, bubble: Bubble) {
            view.onBubble.invoke(bubble)
        }
        private fun tapShelfBody(view: WorldView, placed: Placed) {
            view.onBubble.invoke(placed)
        }
        private fun tapOrdersBody(view: WorldView, placed: Placed) {
            view.onBubble.invoke(placed)
        }
        private fun tapWorkshopBody(view: WorldView, placed: Placed) {
            view.onBubble.invoke(placed)
        }
        private fun tapAirportBody(view: WorldView, placed: Placed) {
            view.onBubble.invoke(placed)
        }
        private fun isleTapBuyBody(view: WorldView, isle: Isle) {
            view.onBubble.invoke(IsleTap(isle, 0))
        }
        private fun isleTapMarkBody(view: WorldView, isle: Isle, which: Int) {
            // The second IsleTap argument tells the isle overlays apart: 0 and 3 carry no index, 1
            // and 2 pass which.
            view.onBubble.invoke(IsleTap(isle, 1, which))
        }
        private fun isleTapCacheBody(view: WorldView, isle: Isle, which: Int) {
            view.onBubble.invoke(IsleTap(isle, 2, which))
        }
        private fun isleTapGiftBody(view: WorldView, isle: Isle) {
            view.onBubble.invoke(IsleTap(isle, 3))
        }
        private fun fishTapBody(view: WorldView) {
            view.onBubble.invoke(FISH)
        }
        /**
         * With no onHelp set, a help tap does nothing.
         */
        private fun helpTapBody(view: WorldView, placed: Placed) { view.onHelp?.invoke(placed) }
    }

    private var badgeShown = 0f
    // first ripe field seen by addActors, or null
    private var fieldThought: Placed? = null
    var ghostFlip = false
    var ghostOk = false
    var ghostType: String? = null
    var ghostX = 0
    var ghostY = 0
    var helpIcon: ((Placed) -> String?)? = null
    var highlight: Any? = null
    var highlightT = 0f
    var moving: Placed? = null          // placement being moved; its actors are skipped
    var onHelp: ((Placed) -> Unit)? = null
    var readOnly = false
    private var roadCount = 0
    var roadKind = 0
    var roadMode = 0
    private var roadsFarm: Farm? = null
    private var shipHx = 0f
    private var shipPuff = 0f
    private var shipSeen: Farm? = null
    private var shipState = SHIP_AWAY
    private var shipT = 0f
    private var shipX = 0f
    private var shipY = 0f
    var time = 0f                      // animation clock
    var townName: String? = null
    private var used = 0

    var ambient: Ambient = ambient
        set(v) {
            field = v
            wire(v)
        }

    /**
     * This init block runs before the properties declared below it are initialised, so anything
     * wire reaches through them still sees null or default values.
     */
    init {
        wire(ambient)
    }

    val cam = OrthographicCamera()
    var baseZoom = 1f
    private val ground = Ground(assets)
    private val isleSky = IsleSky(assets)
    private val items = ArrayList<DrawItem>()
    private val signs = ArrayList<Plot>()
    private val tmp = Vector3()
    private val tmp2 = Vector2()
    private var badgeKey = -1L
    private val flights = ArrayList<FloatArray>()
    val hits = ArrayList<Hit>()            // tap targets
    var onBubble: (Any) -> Unit = {}
    private val names = HashMap<String, HashMap<String, String>>()
    private val SIZE_KEYS = arrayOf("0", "1", "2", "3", "4", "5")
    /**
     * Tiers 0 and 1 both use the bare sprite name.
     */
    private val TIERS = arrayOf("", "", "_t2", "_t3", "_t4", "_t5", "_t6")
    private val herdArt = HashMap<String, Boolean>()
    private val herdPuppets = HashMap<String, Puppet?>()
    private val shelfSeen = HashMap<Int, Int>()
    private val bursts = ArrayList<Burst>()
    private val otherTrees = HashMap<String, String>()
    private var roadKeys = IntArray(0)
    private var roadNames = emptyArray<String>()
    private var roadsSeen: Long = -1
    // one sprite name per road sprite and each of its 16 variants
    private val SURFACE_NAMES = Array(Farm.ROAD_SPRITES.size) { s -> Array(16) { m -> "${Farm.ROAD_SPRITES[s]}_$m" } }
    private val regionOf: (String) -> Any = assets::region
    private var order = arrayOfNulls<DrawItem>(256)
    private val treeishTypes = HashMap<String, Boolean>()
    private val workerNames = HashMap<String, Array<String>>()
    /**
     * This is true when any parked model's first body sprite has art. It is checked once, on first
     * use.
     */
    private val parkedArt by lazy { PARKED.any { name -> VehicleRigs.of(name)?.let { assets.has(it.body[0]) } == true } }
    private val iconNames = HashMap<String, String>()
    private val skyLife = SkyLife()
    private val byDepth = Comparator<DrawItem> { l, r -> l.depth.compareTo(r.depth) }
    private var shipHy = -1f
    private val signLayout = GlyphLayout()
    private val signGold = Color.valueOf("f6d98f")
    private val signShade = Color(0.03f, 0.12f, 0.07f, 0.8f)
    private val flagColor = Color()
    var roadCursorX = -1
    var roadCursorY = -1

    private fun addActors(now: Long, inside: (Float, Float) -> Boolean) {
        // read-only views of very large farms get no actors
        if (readOnly && farm.placed.size > 400) return
        var thinking = false                        // the first ripe crop decides, not the last one seen
        // Flips between 0 and 1 about every 0.83 s.
        val beat = ((time * 1.2f).toInt() and 1)   // shared two-frame walk beat
        for (pl in farm.placed) {
            // Inactive placements and the one being moved get no actors.
            if (!pl.active(now) || pl === moving) continue
            val d = pl.def
            if (d.id == "balloon_port") put(inside, beat, pl, "pilot", d.w - 0.35f, 0.3f)
            // market staff only while the market is open
            else if (d.id == "farmers_market" && farm.market.open()) {
                put(inside, beat, pl, "farmwife", 2.35f, 2.25f)
                put(inside, beat, pl, "farmer", 0.55f, 0.42f, 1)
            } else if (d.cat == Cat.HOUSE && pl.id % 4 == 1) {
                // every fourth house gets a car parked beside it, unless a road takes that spot
                val dx = pl.x; val dy = pl.y
                val dox = dx + if (pl.flip) d.w - 0.55f else d.w + 0.3f
                val doy = pl.y + if (pl.flip) -0.3f else 0.55f
                if (!inside(dox, doy)) continue
                // The road check looks at the tile below the far corner of a flipped house and at
                // the tile just past its width otherwise, matching where the car is drawn.
                if (if (pl.flip) farm.isRoad(dx + d.w - 1, dy - 1) else farm.isRoad(dx + d.w, dy)) continue
                // Only ids 1, 5, 9, 13 and 17 reach here, and id % 5 gives 1, 0, 4, 3, 2 for them,
                // so all five models take turns.
                val parkedRig = VehicleRigs.of(PARKED[pl.id % PARKED.size])
                if (parkedRig != null && assets.has(parkedRig.body[0])) {
                    val car = item().set(Iso.depth(dox, doy), ACTOR, dox, doy, "")
                    car.parked = parkedRig
                    // The heading is in radians: π for flipped houses, π/2 otherwise.
                    car.parkedH = if (pl.flip) Math.PI.toFloat() else (Math.PI / 2).toFloat()
                }
            } else if (d.id == "playground") {
                // two kids bouncing in the yard
                for (k in 0..1) {
                    val bx = pl.x + 1.35f + k * 0.25f
                    val by = pl.y + 0.65f - k * 0.15f
                    if (!inside(bx, by)) continue
                    val ph = k * 1.7f + time * 2.2f
                    // The frame steps through four images at twice the phase rate. The lift
                    // repeats every 2 units of phase, so each kid bounces about every 0.91 s,
                    // peaking at 15.6.
                    val kid = item().set(Iso.depth(bx, by) + 0.05f, ACTOR, bx, by, "kid${k}_${(ph * 2f).toInt() and 3}")
                    kid.scale = 0.6f
                    kid.lift = abs(MathUtils.sin(ph * Math.PI.toFloat() / 2f)) * 15.6f
                }
            } else if (d.isField && !thinking && !readOnly && pl.isRipe(now)) {
                fieldThought = pl
                thinking = true
            }
        }
        // When no active, ripe field was seen this pass, the earlier thought is dropped.
        if (!thinking) fieldThought = null
    }

    /** Adds a worker at a building-local spot (axes swapped for flipped buildings); skipped when off screen. */
    private fun put(inside: (Float, Float) -> Boolean, beat: Int, pl: Placed, base: String, bx: Float, by: Float, ph: Int = 0) {
        val lx: Float
        val ly: Float
        // A flipped building swaps its local axes and mirrors them. With w 3, d 2 and a spot at
        // (0.5, 0.4), the worker lands at x + 2.6, y + 1.5.
        if (pl.flip) { lx = pl.x + (pl.def.w - by); ly = pl.y + (pl.def.d - bx) }
        else { lx = pl.x + bx; ly = pl.y + by }
        if (!inside(lx, ly)) return
        val frames = workerFrames(base)
        // Workers with more than two frames cycle at 7 frames a second, offset by id and phase.
        // For example, at time 2 s with id 5 and ph 1 and 4 frames, (5 + 7 + 14) % 4 = 2.
        // Two-frame workers follow the shared beat instead, and ph 1 puts them in opposite step.
        val fi = if (frames.size > 2) (pl.id + (ph * 7 + (time * 10f * 0.7f).toInt())) % frames.size else (beat + ph) and 1
        item().set(Iso.depth(lx, ly) + 0.02f, ACTOR, lx, ly, frames[fi]).scale = 0.6f
    }

    private fun addBursts() {
        val it = bursts.iterator()
        while (it.hasNext()) {
            val b = it.next()
            // u runs from 0 to 1 over 1.2 seconds after the burst starts.
            val u = (time - b.at) / 1.2f
            if (u >= 1f || b.p !in farm.placed) { it.remove(); continue }   // finished, or the building is gone
            val cx = b.p.x + b.p.def.w / 2f
            val cy = b.p.y + b.p.def.d / 2f
            val d = Iso.depth(cx, cy) + 0.004f
            val ht = assets.top(spriteFor(b.p, System.currentTimeMillis()))
            // For example, u = 0.5 gives e = 0.75, so the spread slows as it ends.
            val e = 1f - (1f - u) * (1f - u)            // ease-out
            val fade = 1f - u
            // expanding ring
            item().set(d, b.p, cx, cy, "ui_fx_ring")
                .at(0f, ht * 0.45f - 75f * e).raw(150f * e, 0.8f * fade, 300f * e)
            for (i in 0..9) {                            // ten glints spreading outward
                // Adding the start time turns each burst's star of glints by a different angle.
                val ang = 2f * Math.PI.toFloat() * i / 10 + b.at
                // The tiny depth steps give the glints a fixed order among themselves and keep
                // them under the icon at +2e-5.
                item().set(d + i * 1e-6f, b.p, cx, cy, "ui_fx_glint")
                    .at(MathUtils.cos(ang) * 190f * e, ht * 0.5f + MathUtils.sin(ang) * 120f * e)
                    .raw(34f * (1f - u * 0.6f), fade)
            }
            // the product icon rises, if it has art
            val icon = "icon_${b.product}"
            if (assets.has(icon)) item().set(d + 2e-5f, b.p, cx, cy, icon)
                .at(0f, ht * 0.70f + 110f * e).raw((0.6f + 0.6f * min(1f, u * 4f)) * 90f, min(1f, fade * 3f))
        }
    }

    /** Queues the draw items for every effect of the piece's [key], mirrored when the piece is flipped. */
    private fun addEffects(m: Placed, key: String, pz: Float, bx: Float, by: Float, now: Long) {
        val fx = assets.fx(key)
        if (fx.isEmpty()) return
        val herd = HERD[m.type]
        val sx = if (m.flip) -1f else 1f
        // Pens with herd art are drawn by addHerd; otherwise the "herd" case below draws one
        // sprite per spot, so the two never both draw.
        if (herd != null && hasHerdArt(herd)) addHerd(m, herd, fx, pz, bx, by)
        for (e in fx) {
            // A flipped piece mirrors only dx. A new Fx is built, so the entry from assets.fx is
            // left unchanged.
            val f = if (m.flip) Fx(e.kind, -e.dx, e.dy, e.arg, e.arg2) else e
            val ai = f.arg.toInt()
            // Smaller dy gives a larger depth, and the 0.001 offset keeps effects apart from the
            // piece's own pz. For example, dy = 200 gives pz + 0.001 + 0.0008.
            val eZ = pz + 0.001f + (1000f - f.dy) * 1e-6f
            when (f.kind) {
                "smoke" -> {
                    val strength = if (m.jobs.isNotEmpty()) 0.9f else 0.5f
                    repeat(3) { i ->
                        val frac = (m.id * 0.29f + (i / 3f + time * 0.33f)) % 1f
                        val w = 30f * frac + 16f
                        item().set(i * 1e-5f + (eZ + 0.002f), m, bx, by, "ui_fx_puff")
                            .at(MathUtils.sin(time * 2f + i) * 3f + (sx * 16f * frac + f.dx), 70f * frac + f.dy - w / 2)
                            // (5·frac) fades the puff in as it rises, (1 - frac) fades it out again.
                            .raw(w, (1f - frac) * (minOf(1f, frac * 5f) * strength))
                    }
                }
                "glint" -> {
                    val g = (f.dy * 0.029f + (f.dx * 0.013f + time * 0.55f)) % 1f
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
                    // townName applies only when readOnly and non-null.
                    label.text = (if (readOnly) townName else null) ?: Profile.name(farm)
                    label.rawW = f.arg2
                    // arg is a height-to-width ratio; zero or less falls back to 0.45, so arg2 =
                    // 100 gives height 45.
                    label.rawH = f.arg2 * (if (f.arg > 0f) f.arg else 0.45f)
                }
                "drip" -> {
                    // Falls for the first 60% of the cycle, then waits.
                    val p = (m.id * 0.17f + time / 1.3f) % 1f
                    if (p < 0.6f) {
                        // The drop starts 8 below dy and falls 26·t2² while fading from 1 to 0.6.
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
                        val lineY = (peakY - f.dy) * p + (f.dy + 6f)
                        // The path is a line from dy + 6 to peakY + 6, plus a bump peaking at arg
                        // when p = 0.5.
                        val arc = (1f - p) * (f.arg * 4f * p) + lineY
                        item().set(eZ + 0.0025f + i * 1e-6f, m, bx, by, "ui_fx_spray")
                            .at((peakX - f.dx) * p + f.dx, arc)
                            .raw(5.5f, 0.92f)
                    }
                    // The ring restarts every 0.8 s, growing while fading out.
                    val splash = (time * 1.25f) % 1f
                    item().set(eZ + 0.0015f, m, bx, by, "ui_fx_ring")
                        .at(peakX, peakY - 3f)
                        .raw((splash + 1f) * 5f, (1f - splash) * 0.55f, (splash + 1f) * 14f)
                }
                "jet" -> {
                    val R = f.arg * 96f
                    for (i in 0 until 10) {
                        // Ten drops spaced a full turn apart, rotating 0.3 rad/s on an ellipse
                        // half as tall as wide.
                        val t = 6.2831855f * i / 10 + 0.3f * time
                        val frac = (i * 0.37f + time * 1.1f) % 1f
                        // Rises from 0 at frac = 0 to 32 at frac = 1.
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
                            // cos(wing) changes at the rate -sin(wing), so the bee is flipped
                            // exactly while its x is decreasing.
                            val bee = item().set(eZ + 0.002f, m, bx, by, "", -MathUtils.sin(wing) < 0f)
                                .at(x, y)
                            bee.puppet = puppet
                            bee.facing = 'F'
                            bee.clip = "fly"
                            bee.shadow = false
                            // With ppu = 100 this gives 12 / 96 = 0.125.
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
                        if (s > 0.2f) return@repeat // the back of the drop never shows
                        val sx = MathUtils.cos(t) * R + f.dx
                        val plumeY = s * R * 0.5f + f.dy
                        // Points nearer the front (smaller s) get more depth; 1e-7·k breaks ties
                        // between points.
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
                    // Diameter grows from 45% to 100% of arg·192; the ring is half as tall and
                    // sits d/4 lower.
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
        val spots = fx.filter { it.kind == "herd" }
            .map { if (m.flip) Pair(-it.dx, it.dy) else Pair(it.dx, it.dy) }
        if (spots.isEmpty()) return
        val size = HERD_SIZE[kind] ?: 40f
        // Animals beyond the number of spots are not drawn.
        val count = minOf(m.animals.size, spots.size)
        for (i in 0 until count) {
            val seed = i * 7 + m.id * 31
            // For non-negative seeds each leg lasts 7 to 11 seconds, and the 1.37·offset term
            // desynchronises animals.
            val period = seed % 5 + 7f
            val offset = seed.toFloat()
            val cycle = (1.37f * offset + time) / period
            val leg = cycle.toInt()
            val t = cycle - leg
            val shift = seed % 3
            // Spots are picked two apart each leg, so with one or two spots from always equals to
            // and the animal never walks. With four spots and i = 0, shift = 0, it goes spot 0 → 2
            // → 0.
            val from = spots[(leg * 2 + i + shift) % spots.size]
            val to = spots[((leg + 1) * 2 + i + shift) % spots.size]
            // The last 28% of each leg is spent walking to the next spot.
            val walking = t > 0.72f && from != to
            val w = if (walking) (t - 0.72f) / 0.28f else 0f
            // Smoothstep 3w² − 2w³ eases the walk in and out.
            val ease = (3 - 2 * w) * (w * w)
            val x = (to.first - from.first) * ease + from.first
            val y = (to.second - from.second) * ease + from.second
            // Also set while standing, so an idle animal faces its next spot.
            val right = to.first - from.first > 0f
            // Grazing happens on every third leg per animal, only while standing and only between
            // 15% and 60% of the leg. 235 maps that window onto 0..1.
            val grazing = !walking && (leg + i) % 3 == 1 && t in 0.15f..0.6f
            val bob = if (walking) {
                // Six hops of up to 4 units during one walk.
                Math.abs(MathUtils.sin(w * MathUtils.PI * 6f)) * 4f
            } else {
                MathUtils.sin(time * 2.2f + offset) * 0.8f
            }
            // Uses the same depth rule as effects, so animals sort by y among the piece's effects.
            val depth = (1000f - y) * 1e-6f + (pz + 0.001f)
            val puppet = herdPuppet(kind)
            if (puppet != null) {
                val animal = item().set(depth, m, bx, by, "", !right).at(x, y)
                animal.puppet = puppet
                animal.facing = 'F'
                animal.scale = size / (9600f / puppet.ppu)
                if (walking) {
                    val walked = ease * Math.hypot(
                        (to.first - from.first).toDouble(),
                        (to.second - from.second).toDouble()
                    ).toFloat()
                    animal.clip = "walk"
                    // The walk cycle advances by distance covered over stride length, and stride
                    // is a percentage of size. With size 40 and the default stride 20, one cycle
                    // covers 8 units.
                    animal.phase = walked / ((HERD_STRIDE[kind] ?: 20f) * size / 100f)
                } else if (grazing && puppet.has("graze")) {
                    animal.clip = "graze"
                    animal.phase = (t - 0.15f) / 0.45f
                } else {
                    animal.clip = "idle"
                    animal.phase = (offset * 0.37f + time) / puppet.seconds("idle")
                }
            } else {
                // Whether graze art exists is looked up once per kind and cached.
                val art = if (grazing && herdArt.getOrPut("$kind/graze") { assets.has("walk_${kind}_graze") }) {
                    "walk_${kind}_graze"
                } else {
                    "walk_${kind}_stand"
                }
                // The sprite is flipped when the wanted direction differs from the art's native
                // facing.
                val animal = item().set(depth, m, bx, by, art, right != HERD_FACES_RIGHT.contains(kind))
                    .at(x, y + bob)
                val sway = if (walking) 0f else MathUtils.sin(time * 2.2f + offset) * 0.012f
                animal.raw((sway + 1f) * size)
            }
        }
    }

    private fun addWorking(p: Placed, key: String, z: Float, cx: Float, cy: Float) {
        val tall = assets.spr(key).top
        val s = if (p.flip) -1f else 1f
        val effect = assets.fx(key).find { it.kind == "steam" }
        val fx = if (effect != null) effect.dx * s else 0f
        val fy = if (effect != null) effect.dy else 0.9f * tall
        for (k in 0..4) {
            // p.id offsets the phase so neighbouring buildings don't puff in step. t stays in
            // [0,1) while time is non-negative.
            val t = (p.id * 0.17f + (k / 5f + time * 0.3f)) % 1f
            val size = 78f * t + 30f
            val sway = MathUtils.sin(1.7f * k + time * 1.3f) * 8f + 90f * t
            val drift = wind(k * 3f + p.id, 3f) * t + sway
            // Alpha fades in over the first sixth of t, then falls with (1-t)²; t=0.5 gives 0.5.
            // The k*0.00001 depth keeps the five puffs in a stable order.
            item().set(k * 0.00001f + (z + 0.003f), p, cx, cy, "ui_fx_puff").at(fx + drift, 120f * t + fy - 0.3f * size).raw(size, min(1f, 6f * t) * (1f - t) * (1f - t) * 2f).apply { tint = 0.98f }
        }
        // 67.88225 is half a tile's screen width (the tile quad is 135.7645 wide), so this is half
        // the footprint's width.
        val halfW = (p.def.d + p.def.w) / 2f * 67.88225f
        for (k in 0..3) {
            val t = p.id * 0.13f + (0.31f * k + time * 0.8f)
            val lap = t.toInt()
            // Over each lap this rises 0→1→0.
            val wave = MathUtils.sin((t - lap) * MathUtils.PI)
            // per-lap hash picks where the glint appears
            val i = lap * 7919 + (k * 977 + p.id * 131)
            item().set(k * 0.00001f + (z + 0.0035f), p, cx, cy, "ui_fx_glint").at(((i and 255) / 255f - 0.5f) * halfW * 1.1f, (((i and 0xffff) shr 8) / 255f * 0.6f + 0.25f) * tall).raw(wave * 30f + 10f, wave)
        }
    }

    private fun addShip(p: Placed, simDt: Float, inR: (Float, Float) -> Boolean) {
        val active = farm.boatHere
        // a newly shown farm starts with its boat already moored (or already away)
        if (shipSeen !== farm) { shipSeen = farm; shipState = if (active) SHIP_DOCKED else SHIP_AWAY }
        // States are 0 away, 1 arriving, 2 moored and 3 departing. A reversal mid-route resets
        // shipT, so the boat restarts from the far end of the other path.
        if (active && (shipState == SHIP_AWAY || shipState == SHIP_LEAVING)) { shipState = SHIP_ARRIVING; shipT = 0f; Sfx.horn() }            // coming in
        else if (!active && (shipState == SHIP_DOCKED || shipState == SHIP_ARRIVING)) { shipState = SHIP_LEAVING; shipT = 0f; Sfx.horn() }   // sailing out
        shipT += simDt
        if (shipState == SHIP_AWAY) return  // away: nothing to draw
        val rest = p.x + 6.9f; val restY = p.y + 1f
        var px = rest; var py = restY; var spray = 0f
        when (shipState) {
            SHIP_ARRIVING -> { // arrival: ease in from open water to the mooring
                // Ease-out cubic over SHIP_IN s: w = 1-(1-u)^3, so u=0.5 gives w=0.875. Spray starts at
                // 3 and falls to 0.
                val u = min(1f, shipT / SHIP_IN); val k = 1f - u; val w = 1f - k * k * k
                px = bezier(p.x + 10f, p.x + 8.8f, rest, w)
                py = bezier(p.y + 19f, p.y + 6f, restY, w)
                spray = k * 3f * k; if (u >= 1f) shipState = SHIP_DOCKED
            }
            SHIP_LEAVING -> { // departure: smooth path out of the inlet, rather than an abrupt hook
                // Ease-in over SHIP_OUT s: w = (1.6-0.6u)u², which is 0 at u=0, 0.325 at u=0.5 and 1 at
                // u=1.
                val u = min(1f, shipT / SHIP_OUT); val w = (1.6f - u * 0.6f) * (u * u)
                px = bezier(rest, p.x + 9.4f, p.x + 10.8f, w)
                py = bezier(restY, p.y - 6f, p.y - 21f, w)
                // Reaching the end returns before shipX/shipY update, so the next arrival's first
                // heading is taken from the old spot.
                spray = u * 2.2f; if (u >= 1) { shipState = SHIP_AWAY; return }
            }
        }
        val isLoc = shipState != SHIP_DOCKED
        // Heading comes from the movement since last frame. The length test avoids dividing by
        // zero. When moored or paused, the heading is fixed at (0, -1).
        if (isLoc && simDt > 0f) { val dx = px - shipX; val dy = py - shipY; val dl = sqrt(dy * dy + dx * dx); if (dl > 1E-4f) { shipHx = dx / dl; shipHy = dy / dl } } else { shipHx = 0f; shipHy = -1f }
        shipX = px; shipY = py
        // State and position still advance off-screen. Only drawing and smoke are skipped.
        if (!inR(px, py)) return
        val hullSprite = if (assets.has("ship")) "ship" else "boat"
        // hull bob and roll; the roll grows with the wake
        val roll = MathUtils.sin(time * 2.1f) * (0.6f * spray) + MathUtils.sin(time * 0.9f) * 1.1f
        val hull = item().set(Iso.depth(px, py), BOAT, px, py, hullSprite, true)
        hull.lift = MathUtils.sin(time * 1.3f) * 2.2f - 3f
        hull.sway = roll
        val sweep = 60f; val span = 150f

        // water rings spreading out around the hull
        run { val rd = Iso.depth(px, py) - 0.02f; for (k in 0..2) { val u = (k / 3f + time * 0.35f) % 1f; val r = sweep * u + span; item().set(rd, BOAT, px, py, "ui_fx_ring").at(0f, -r / 4 - 4f).raw(r / 2, (1f - 0.2f * spray) * ((1f - u) * 0.28f), r) } }

        // wake behind a moving hull: bow-wave puffs streaming off both sides, and spray at the bow
        if (spray > 0.05f) {
            // bow-wave sheets: a pair of faded white blobs streaming off each side of the hull
            for (k in 1..7) {
                val u = (k / 7f + (0.5f + spray) * (time * 0.9f)) % 1f
                val dist = 2.6f * u + 1.25f; val spread = u * 0.9f + 0.15f
                for (side in floatArrayOf(-1f, 1f)) {
                    // The offset runs behind the hull along -heading, and sideways along the
                    // perpendicular (-hy, hx) for each side.
                    val ox = px - shipHx * dist - shipHy * spread * side
                    val oy = shipHx * spread * side + (py - shipHy * dist)
                    item().set(Iso.depth(ox, oy) - 0.03f, BOAT, ox, oy, "ui_fx_puff").raw(18f * u + 16f, min(1f, spray) * ((1f - u) * 0.55f), 30f * u + 34f)
                }
            }
            // bow spray thrown out to either side
            for (k in 0..4) {
                val t = (k / 5f + time * 2.4f) % 1f; val ox = shipHx * 1.25f + px; val oy = shipHy * 1.25f + py
                val sd = if (k % 2 == 0) -1f else 1f
                val left = 1f - t
                item().set(Iso.depth(ox, oy) + 0.01f, BOAT, ox, oy, "ui_fx_spray").at(sd * 22f * t, 40f * t * left - 4f).raw(6f, min(1f, spray) * (left * 0.85f))
            }
        }
        // funnel smoke: a puff every so often, more often while under way
        shipPuff -= simDt; if (shipPuff <= 0f && ambient.puffs.size < Ambient.MAX_PUFFS) { shipPuff = if (spray > 0.1f) 0.28f else 0.70f; val dx = -shipHx * 0.85f; val dy = -shipHy * 0.85f
            ambient.puffs.add(Puff(px + dx, py + dy, assets.top(hullSprite) * 0.78f, 0f, 2.4f, if (spray > 0.1f) 22f else 16f, false)) }
    }

    /**
     * Quadratic Bezier: t=0 gives from, t=1 gives to, and c0 only bends the path.
     */
    private fun bezier(from: Float, c0: Float, to: Float, t: Float): Float { val u = 1f - t; return t * t * to + (2f * u * t * c0 + u * u * from) }

    /** Building idle-life — a small per-kind motion so a constructed plot doesn't read static. */
    private fun bob(item: DrawItem, kind: Int, phase: Float, seed: Int) {
        when (kind) {
            // Driven by phase, not time. abs(sin) repeats every π, so there is one hop per 4 units
            // of phase.
            0 -> { val t = phase * MathUtils.PI / 4f; val h = item.scale * 5f; item.lift = abs(MathUtils.sin(t)) * h; item.sway = MathUtils.sin(t) * 3.5f }
            1 -> { val t = time * 7f + (seed and 0x3f); val h = item.scale * 3f; item.lift = abs(MathUtils.sin(t)) * h; item.sway = MathUtils.sin(t * 0.5f) * 2.5f }
            else -> item.scale *= 1f + 0.012f * MathUtils.sin(time * 2.2f + (seed and 63))
        }
        if (item.sway == 0f) item.sway = 0.001f
    }

    /** Cached concatenation of two name parts, so repeated lookups don't build new strings. */
    private fun cat(cat: String, key: String): String { val m = names.getOrPut(cat) { HashMap() }; return m.getOrPut(key) { cat + key } }
    private fun drawAirTaxi(batch: Batch, simTime: Long) {
        val port = farm.find("vertiport").takeIf { it?.active(simTime)==true } ?: return
        val c=(port.def.w/2f+port.x); val e=(port.def.d/2f+port.y)
        if (!assets.has("air_taxi_fly")) return
        val cycle=(port.id*3.7f+time)%TAXI_EVERY
        // The lap is TAXI_EVERY s; only the first TAXI_FLIGHT s draw the flying sprite.
        if (cycle>TAXI_FLIGHT) return  // on the pad for most of each lap
        // For 2.5 s it rises 70 px, then climbs 16 px/s while drifting left quadratically. At
        // cycle 5 it sits 87.5 px left.
        val p=min(cycle,2.5f)/2.5f; val lift=max(0f,cycle-2.5f)
        val fx=Iso.sx(c, e) - lift*lift*14f; val fy=16f*lift + (p*p*70f + (Iso.sy(c, e) + 80f))
        val hover=MathUtils.sin(time*3f)*2f
        // Fades from 1 to 0 between cycle 7 and 9.
        val fade=min(1f,(TAXI_FLIGHT-cycle)/2f)
        batch.setColor(1f,1f,1f,fade); assets.spr("air_taxi_fly").draw(batch, fx, fy + hover, 0.8f - lift * 0.035f); batch.setColor(Color.WHITE)
    }

    private fun drawFlag(batch: Batch, sx: Float, sy: Float, color: Int, seed: Float, secondRow: Boolean) {
        val f = assets.region("ui_fx_flag"); Color.rgb888ToColor(flagColor, color); val W = 20f; val H = 15f
        for (k in 0..7) { val u = k / 8f; val ripple = 0.1f * seed + time * 7f - 5f * u; val shade = MathUtils.cos(ripple) * 0.2f + 0.8f
            batch.setColor(flagColor.r * shade, flagColor.g * shade, flagColor.b * shade, 1f)
            val u1 = 1f / 8f + u
            // Eight strips, each 0.6 px wider than its share to hide seams. Ripple amplitude grows
            // toward the free end. secondRow mirrors the flag to the left.
            batch.draw(f.texture, if (secondRow) sx - u1 * W else W * u + sx, MathUtils.sin(ripple) * 2.6f * u + (10f * u + sy - 15f), W / 8f + 0.6f, H, (f.u2 - f.u) * u + f.u, f.v2, (f.u2 - f.u) * u1 + f.u, f.v) }
        batch.setColor(Color.WHITE)
    }

    /** Road tool cursor: green where the current mode can act on the tile, red where it can't. */

    private fun drawRoadCursor(batch: Batch) {
        if (roadCursorX < 0) return
        // Lay mode accepts a free tile or a road of another kind. Other modes need an existing
        // road.
        val ok = if (roadMode == 1) (farm.canLayRoad(roadCursorX, roadCursorY) || (farm.isRoad(roadCursorX, roadCursorY) && farm.roadKind(roadCursorX, roadCursorY) != roadKind)) else farm.isRoad(roadCursorX, roadCursorY)
        val r = assets.region("ui_tile"); if (ok) batch.setColor(0.4f, 1f, 0.35f, 0.85f) else batch.setColor(1f, 0.3f, 0.25f, 0.85f)
        batch.draw(r, Iso.sx(roadCursorX + .5f, roadCursorY + .5f) - 67.88225f, Iso.sy(roadCursorX + .5f, roadCursorY + .5f) - 33.941124f, 135.7645f, 67.88225f); batch.setColor(Color.WHITE)
    }

    /** Footprint preview of the building being placed: green tiles where it fits, red where it doesn't. */
    private fun drawGhostTiles(batch: Batch) {
        val ghostType = ghostType ?: return
        val b = Content.building(ghostType)
        val r = assets.region("ui_tile")
        if (ghostOk) batch.setColor(0.4f, 1f, 0.35f, 0.90f) else batch.setColor(1f, 0.3f, 0.25f, 0.90f)
        for (x in ghostX until b.w + ghostX) for (y in ghostY until b.d + ghostY) batch.draw(r, Iso.sx(x + .5f, y + .5f) - 67.88225f, Iso.sy(x + .5f, y + .5f) - 33.941124f, 135.7645f, 67.88225f)
        batch.setColor(Color.WHITE)
    }

    private fun drawSignText(batch: Batch, text: String, cx: Float, cy: Float, maxW: Float, maxH: Float) {
        val sh = I18n.shape(text); val f = assets.signFont(sh); val d = assets.drawable(f, sh)
        // Measuring happens at scale 1; the font's own scale is restored at the end.
        val sx = f.data.scaleX; f.data.setScale(1f)
        signLayout.setText(f, d); val w = signLayout.width
        var fit = min(maxW / w, maxH / f.lineHeight); var wrap = false
        // wrap onto two lines when that lets the text grow
        if (d.indexOf(' ') >= 0) { signLayout.setText(f, d, Color.WHITE, w * 0.62f, Align.center, true)
            val fw = min(maxW / signLayout.width, maxH / (f.lineHeight + signLayout.height - f.capHeight))
            if (signLayout.runs.size == 2 && fw > fit) { wrap = true; fit = fw } }
        // Cap height is limited to 40% of maxH.
        val s = min(fit, SIGN_CAPS * maxH / f.capHeight); f.data.setScale(s)
        val off = max(1f, f.capHeight * 0.07f)
        // The shade is drawn first and lower, so gold lands on top.
        for ((color, dy) in listOf(signShade to -off, signGold to 0f)) { signLayout.setText(f, d, color, maxW, Align.center, wrap); f.draw(batch, signLayout, cx - maxW / 2f, cy + signLayout.height / 2f + dy) }
        f.data.setScale(sx); batch.setColor(Color.WHITE)
    }

    /** Draws a mover's vehicle rig at its current drive pose; honking adds a short pulse. */
    private fun drawVehicle(batch: Batch, mover: Mover) {
        val d = mover.drive ?: return
        val rig = d.rig ?: return
        // While honk is between 0 and 0.5, the pulse peaks at 10 when honk is 0.25.
        val hHonk = if (mover.honk > 0f) 10f * MathUtils.sin(mover.honk / 0.5f * MathUtils.PI) else 0f
        vehicleArt.draw(batch, rig, d.x, d.y, d.h, d.steer, d.odoR, d.odoF, d.pitch, d.roll, d.heave, hHonk, d.alpha)
    }

    private fun hasHerdArt(name: String): Boolean {
        var known = herdArt[name]
        if (known == null) {
            // A false result is cached too, so missing art is looked up once per name.
            known = assets.has("walk_" + name + "_stand")
            herdArt[name] = known
        }
        return known
    }

    private fun herdPuppet(name: String): Puppet? {
        var p = herdPuppets[name]
        if (p == null) {
            // A null from puppetOf is stored but reads as a miss, so it is asked again on the next
            // call.
            p = ambient.life.puppetOf.invoke("animal_$name")
            herdPuppets[name] = p
        }
        return p
    }

    /**
     * Each animal runs 3.6 s cycles, offset by its seed; the hash picks a pattern per cycle, and
     * the first and last tenth of a cycle rest. Example: seed 1, t0 0 gives t 1.618, cycle 0,
     * pattern 5, frame 9 + 8 % 3 = 11.
     */
    private fun herdFrame(seed: Int, t0: Float): Int {
        val t = seed * 1.618f % 3.6f + t0
        val cyc = (t / 3.6f).toInt()
        val ph = (t - cyc * 3.6f) / 3.6f
        val rest = ph < 0.1f || ph > 0.9f // idle breather
        // ushr(4) clears the sign bit, so the % 6 below always yields 0..5 even when the hash
        // product overflows negative.
        val patt = ((seed * 19349663) xor (cyc * 73856093)).ushr(4) % 6
        val phaseTime = 3.6f * ph
        return when (patt) {
            2 -> if (rest) 4 else 5
            3 -> if (rest) 6 else 7
            // Patterns 4 and 5 share frames 9..11 at 5 frames a second; patterns 0 and 1 fall to
            // the else, cycling frames 0..3 at 3 a second.
            4, 5 -> if (rest) 8 else 9 + (phaseTime * 5).toInt() % 3
            else -> (phaseTime * 3).toInt() % 4
        }
    }

    private fun item(): DrawItem { // pooled per-frame draw record
        // Records are reused across frames and only grow when every one is in use; a returned
        // record still holds its old fields.
        if (this.used == this.items.size) this.items.add(DrawItem())
        return this.items.get(this.used++)
    }

    // atlas region name for a product, cached per id so the string is built once
    private fun iconOf(name: String): String {
        var icon = this.iconNames[name]
        if (icon == null) { icon = "icon_" + name; this.iconNames[name] = icon }
        return icon
    }
    // road tiles: rebuilt when the farm's roads change, each named by its road kind and
    // a bitmask of the neighbouring road tiles it joins
    private fun roadTiles() {
        // userRoads gets 14 bits and the other counts 13 each, so counts below 8192 keep their
        // fields apart; a farm swap is caught by the identity check below.
        val key = (farm.roadsChanged.toLong() shl 40) or (farm.userRoads.size.toLong() shl 26) or (farm.removedRoads.size.toLong() shl 13) or farm.unlockedPlots.size.toLong() // change stamp
        if (key == roadsSeen && farm === roadsFarm) return
        roadsSeen = key; roadsFarm = farm
        val all = ArrayList<Int>(WorldMap.roads.size + farm.userRoads.size)
        for (t in WorldMap.roads) {
            val off = t
            // Base tiles also in userRoads are skipped here because addAll appends them next; this
            // keeps each offset once.
            if (!farm.userRoads.contains(off)) all.add(off)
        }
        all.addAll(farm.userRoads)
        roadKeys = IntArray(all.size); roadNames = Array(all.size) { "" }; roadCount = 0
        for (off in all) {
            // Offsets are packed as gx * WorldMap.size + gy.
            val gx = off / WorldMap.size; val gy = off % WorldMap.size
            // Tiles that no longer read as road are dropped, so roadCount can end below the array
            // length; readers must stop at roadCount.
            if (!farm.isRoad(gx, gy)) continue
            // Neighbour bits: 1 is +x, 2 is -x, 4 is +y, 8 is -y, so m is 0..15 and each
            // SURFACE_NAMES row needs 16 names. Example: roads at +x and -y give m = 9.
            var m = 0
            if (farm.isRoad(gx + 1, gy)) m = m or 1
            if (farm.isRoad(gx - 1, gy)) m = m or 2
            if (farm.isRoad(gx, gy + 1)) m = m or 4
            if (farm.isRoad(gx, gy - 1)) m = m or 8
            roadKeys[roadCount] = off
            roadNames[roadCount++] = SURFACE_NAMES[farm.roadKind(gx, gy)][m]
        }
    }

    // world signs grow with zoom but sub-linearly (zoom^0.75), never below 1.3x
    private fun signScale(): Float =
        SIGN_SCALE * Math.pow(max(1f, this.cam.zoom / this.baseZoom).toDouble(), 0.75).toFloat()

    // whether a type name contains one of the TREEISH words, cached per type
    private fun treeish(type: String): Boolean {
        var tree = treeishTypes[type]
        if (tree == null) {
            // Words match as substrings, so any type containing "pine" counts.
            tree = TREEISH.any { type.contains(it) }
            treeishTypes[type] = tree
        }
        return tree
    }

    // a progress bar with the remaining time written above it
    private fun drawTimer(batch: SpriteBatch, stage: Viewport, wx: Float, wy: Float, wz: Float, prog: Float, left: Long) {
        val tl = stagePos(stage, wx, wy, wz)
        val bgd = this.assets.patch("bar_bg")
        val w = 100f
        val h = 22f
        bgd.drawFit(batch, tl.x - w / 2, tl.y, w, h)
        /**
         * Same rule as the bubble bar: the fill is at least h wide, and under 2% it is skipped.
         * Example: prog 0.1 would be 10 wide but draws 22.
         */
        if (prog > 0.02f) this.assets.patch("bar_green").drawFit(batch, tl.x - w / 2, tl.y, max(h, w * prog), h)
        val f = this.assets.fontSmall
        val s = I18n.time(left)
        f.draw(batch, s, tl.x - Ui.width(f, s) / 2, tl.y + 42f)
    }

    // the placed item's soonest-finishing job: a bubble plate with the product icon and a
    // progress bar; tapping it hands the placed item to onBubble
    private fun drawWorking(batch: SpriteBatch, bubble: NinePatch, now: Long, stage: Viewport, placed: Placed, wx: Float, wy: Float, wz: Float) {
        // Nothing is drawn or made tappable when the item has no jobs.
        val job = placed.jobs.minByOrNull { it.endAt } ?: return
        val tl = stagePos(stage, wx, wy, wz)
        val bob = MathUtils.sin(this.time * 2.4f + wx) * 3f
        val bw = 92f
        val bh = 74f
        // slightly translucent bubble plate
        batch.setColor(1f, 1f, 1f, 0.92f)
        bubble.drawFit(batch, tl.x - bw / 2, tl.y + bob, bw, bh)
        batch.setColor(com.badlogic.gdx.graphics.Color.WHITE)
        // the product itself, breathing
        val r = this.assets.region(this.iconOf(job.product))
        val pulseRatio = 1f + 0.07f * MathUtils.sin(this.time * 5f)
        val sc = min(40f / r.regionWidth, 38f / r.regionHeight) * pulseRatio
        batch.draw(r, tl.x - r.regionWidth * sc / 2, tl.y + bob + 26f + (40f - r.regionHeight * sc) / 2, r.regionWidth * sc, r.regionHeight * sc)
        // progress as a bar along the bottom of the bubble
        val prog = ((now - job.startAt).toFloat() / (job.endAt - job.startAt).coerceAtLeast(1L)).coerceIn(0f, 1f)
        val bgPatch = this.assets.patch("bar_bg")
        val bx = tl.x - bw / 2 + 10
        val byt = tl.y + bob + 8f
        bgPatch.drawFit(batch, bx, byt, (bw - 20f), 16f)
        // The fill never draws narrower than its height so the nine-patch keeps its end caps;
        // below 2% it is not drawn.
        if (prog > 0.02f) this.assets.patch("bar_green").drawFit(batch, bx, byt, max(16f, (bw - 20f) * prog), 16f)
        val sp = stage.project(Vector2(tl.x, tl.y + bob + bh / 2))
        val wsx = sp.x
        // The projected y grows upward, so it is flipped against the viewport height and offset to
        // match tap coordinates.
        val wsy = stage.screenHeight - sp.y + stage.screenY
        // The radius is 55% of the bubble height, converted from stage units to screen pixels.
        hits.add(Hit(wsx, wsy, bh * stage.screenWidth / stage.worldWidth * 0.55f, { onBubble(placed) }))
    }

    // vehicle drawing helper, built on first use
    private val vehicleArt by lazy { VehicleArt(this.assets) }

    // overlay anchor height: just below the top of the placed item's sprite
    private fun lift(placed: Placed, now: Long): Float {
        return this.assets.top(this.spriteFor(placed, now)) - 30f
    }

    private fun stagePos(stage: Viewport, wx: Float, wy: Float, wz: Float): Vector2 {
        return stage.unproject(this.screen(wx, wy, wz, this.tmp2))
    }

    // a bobbing bubble with an icon in it; tapping it runs action
    private fun drawBubble(batch: SpriteBatch, bubble: TextureRegion, stage: Viewport, wx: Float, wy: Float, wz: Float, icon: String, action: () -> Unit) {
        val s = stagePos(stage, wx, wy, wz)
        val b = MathUtils.sin(this.time * 3f + wx) * 4f
        val pw = 84f
        val ph = 91f
        batch.draw(bubble, s.x - pw / 2, s.y + b - 16f, pw, ph)
        val r = this.assets.region(icon)
        // The icon fits a 58 by 54 box inside the bubble, keeping its aspect ratio.
        val fs = min((pw - 26f) / r.regionWidth, 54f / r.regionHeight)
        batch.draw(r, s.x - r.regionWidth * fs / 2, s.y + b + 6f + (ph - 22f - r.regionHeight * fs) / 2, r.regionWidth * fs, r.regionHeight * fs)
        val sp = stage.project(Vector2(s.x, s.y + b + 75f / 2))
        val wsx = sp.x
        val wsy = stage.screenHeight - sp.y + stage.screenY
        hits.add(Hit(wsx, wsy, 75f * stage.screenWidth / stage.worldWidth * 0.6f, action))
    }

    // a glow light whose alpha is scaled by fade
    private fun glow(fade: Float, marginX: Float, marginY: Float, batch: Batch, region: TextureRegion, wx: Float, wy: Float, lift: Float, size: Float, alpha: Float) {
        light(marginX, marginY, batch, region, wx, wy, lift, size, alpha * fade)
    }

    // whether a world point lies within the margins plus 800 around the camera
    private fun nearCamera(marginX: Float, marginY: Float, wx: Float, wy: Float): Boolean {
        // This check pads the margins by 800, while light culls at the bare margins.
        val pad = 800f
        return abs(Iso.sx(wx, wy) - cam.position.x) < marginX + pad && abs(Iso.sy(wx, wy) - cam.position.y) < marginY + pad
    }

    // a tinted light sprite centred on a world point, skipped when it is beyond the margins
    // from the camera; squash scales its height
    private fun light(marginX: Float, marginY: Float, batch: Batch, region: TextureRegion, wx: Float, wy: Float, lift: Float, size: Float, alpha: Float,
            r: Float = 1f, g: Float = 1f, b: Float = 1f, squash: Float = 1f) {
        val sx = Iso.sx(wx, wy)
        val sy = Iso.sy(wx, wy) + lift
        if (abs(sx - cam.position.x) > marginX || abs(sy - cam.position.y) > marginY) return
        // The batch keeps this tint afterwards, so callers reset its colour before drawing
        // untinted sprites.
        batch.setColor(r, g, b, alpha)
        val h = size * squash
        batch.draw(region, sx - size / 2, sy - h / 2, size, h)
    }

    // Head and tail lights of the ambient vehicles, scaled by [night], plus the siren beacons.
    private fun vehicleLights(night: Float, put: (gx: Float, gy: Float, sz: Float, hue: Float, a: Float, satVal: Float, scx: Float, scy: Float, ang: Float) -> Unit) {
        for (m in ambient.movers) {
            val t = m.type ?: continue
            if (m.rx.isNaN()) continue                   // no live position
            val vx = m.hx; val vy = m.hy
            val nx = -vy; val ny = vx                    // perpendicular (across the road)
            val bx = m.rx; val by = m.ry
            val half = t.len * 0.5f                      // nose / tail along the heading
            val side = if (t.big) 0.13f else 0.10f
            // Headlights, beams and tail lights are drawn only above this threshold. The siren
            // below does not depend on it.
            if (night > 0.05f) {                      // twin headlights
                val noseX = bx + vx * half
                val noseY = by + vy * half
                for (s in floatArrayOf(-1f, 1f)) {
                    put(
                        noseX + nx * side * s, noseY + ny * side * s,
                        9f, 26f, night * 0.95f,  1f, 0.95f, 0.75f, 1f
                    )
                }
                // beam glow ahead of the nose, fading with distance
                for (g in 1..3) {
                    val f = g * 0.28f
                    // The glow sits at 0.28, 0.56 and 0.84 past the nose, sized 60, 74 and 88,
                    // with alpha 0.32, 0.16 and about 0.11 times night.
                    put((half + f) * vx + m.rx, (half + f) * vy + m.ry, 0f, 46f + 14f * g, 0.32f * night / g, 1f, 0.92f, 0.7f, 0.5f)
                }
                // Tail lights: brighter while braking or stopped.
                val braking = m.accel < -0.5f || m.stopFor > 0f || m.v < 0.05f
                val tailX = bx - vx * half
                val tailY = by - vy * half
                for (s in floatArrayOf(-1f, 1f)) {
                    put(
                        tailX + nx * side * s, tailY + ny * side * s,
                        9f, if (braking) 30f else 18f, (if (braking) 0.95f else 0.6f) * night, 1f, 0.15f, 0.1f, 1f
                    )
                }
            }
            // Sirens flash their beacon day and night.
            if (t.siren) {
                // The offset from hashCode is always a whole number from 0 to 15, so with the
                // period of 2 each vehicle ends up in one of two phases. For example, time 1 with
                // offset 5 gives (3.2 + 5) % 2 = 0.2, which is lit.
                val cycle = (time * 3.2f + (m.hashCode() and 0xF)) % 2f // offset per vehicle
                val lit = cycle < 1f
                // The pulse is 0 at the start and end of each half-cycle and peaks at 1 midway. At
                // cycle 0.2 it is sin(0.2π) ≈ 0.59.
                val pulse = MathUtils.sin((cycle % 1f) * MathUtils.PI)
                // the beacon sits at the vehicle's rig height
                val rideH = m.drive?.rig?.H ?: 0.4f
                // With the default rig height of 0.4 this gives 0.4 × 83.138435 × 0.95 ≈ 31.6.
                val sirenZ = rideH * 83.138435f * 0.95f
                // The beacon sits 0.05 across the heading and swaps sides each time lit toggles.
                put(
                    m.rx + (-vy) * 0.05f * (if (lit) -1f else 1f), m.ry + vx * 0.05f * (if (lit) -1f else 1f),
                    sirenZ, 30f + 26f * pulse, (0.55f + 0.4f * night) * pulse, if (lit) 1f else 0.25f, if (lit) 0.15f else 0.45f, if (lit) 0.1f else 1f, 1f
                )
            }
        }
    }

    // bob a pixel-art walker along with its walk animation
    private fun walkerMotion(d: DrawItem, m: Mover, key: String) {
        if (!key.startsWith("pix_")) return
        bob(d, 0, m.anim * 14f, m.hashCode())
    }

    // sprite key of a walking townsperson, facing front or back
    private fun walkerSprite(m: Mover, back: Boolean): String {
        val suffix = if (back) "b" else "f"
        // Only the front key is checked, and the matching back key is returned on that basis.
        // Pixel-art people have no frame number.
        if (assets.has("pix_person${m.variant}_f")) return "pix_person${m.variant}_$suffix"
        val count = ambient.life.frames("person${m.variant}_f")
        // A walker that is not moving shows frame 0.
        val frame = if (m.dx == 0 && m.dy == 0) 0 else Townsfolk.walkFrame(m.anim, Townsfolk.stride(m.variant), count)
        return "person${m.variant}_$suffix$frame"
    }

    // wire the ambient sim to the per-world facts it can't see on its own.
    private fun wire(ambient: Ambient) {
        ambient.life.hasSprite = { assets.has(it) }
        ambient.life.puppetOf = { Puppet.of(it) }
        // street vehicles come only in the types whose rig has art
        Ambient.hasArt = { id -> VehicleRigs.of(id)?.let { assets.has(it.body[0]) } == true }
        // For flipped buildings the spots swap and negate dy and dx, and the third value is reset
        // to 0. The sprite is chosen by wall-clock time.
        ambient.life.spots = { s, kind -> assets.life(spriteFor(s, System.currentTimeMillis()))
            .filter { it.kind == kind }.map { if (s.flip) Fx(it.kind, -it.dy, -it.dx, 0f) else it } }
    }

    // frame names of a worker kind, at least two
    private fun workerFrames(kind: String): Array<String> =
        workerNames.getOrPut(kind) {
            // Even when fewer than two frames are counted, two names are made, e.g. worker_x_0 and
            // worker_x_1.
            val count = max(2, ambient.life.frames("worker_${kind}_"))
            Array(count) { "worker_${kind}_$it" }
        }

    // --- map/camera ---

    // the barn art for the current tier, falling back to "barn" where the tier art is missing.
    fun barnSprite(): String = when {
        // Higher tiers are tried first. Level 8 without barn_t3 still gets barn_t2 if it exists.
        farm.barnLevel >= 8 && assets.has("barn_t3") -> "barn_t3"
        farm.barnLevel >= 4 && assets.has("barn_t2") -> "barn_t2"
        else -> "barn"
    }

    private fun wind(tileX: Float, amp: Float): Float {
        // gust ranges from 0.2 to 1.0, so the result never exceeds 1.5 × amp in size.
        val gust = 0.6f + 0.4f * MathUtils.sin(tileX * 0.07f + time * 0.35f) // rolling rows
        return amp * gust * (1.1f * MathUtils.sin(tileX * 1.7f + time * 1.3f) + 0.4f * MathUtils.sin(time * 2.9f + tileX))
    }

    fun centre(out: Vector2 = Vector2()): Vector2 {
        val c = cam.position
        return Iso.toGround(c.x, c.y, out)
    }

    // Keep the camera over the map and the zoom within bounds.
    fun clamp() {
        // The lower bound is half the base zoom.
        cam.zoom = MathUtils.clamp(cam.zoom, MIN_ZOOM * baseZoom, baseZoom * maxZoom)
        val hi = WorldMap.size.toFloat()
        // The camera is kept 4 tiles in from every map edge. x is bounded by the main-diagonal
        // corners and y by the other two, as the inset square projects in iso.
        cam.position.x = MathUtils.clamp(cam.position.x, Iso.sx(4f, 4f), Iso.sx(hi - 4f, hi - 4f))
        cam.position.y = MathUtils.clamp(cam.position.y, Iso.sy(hi - 4f, 4f), Iso.sy(4f, hi - 4f))
        cam.update()
    }

    // Pull the camera in to at most [scale]× the base zoom, keeping the current
    // centre. A no-op when already zoomed in closer than that.
    fun closeIn(scale: Float) {
        // A larger zoom value shows more of the map, so only a wider view is pulled in.
        if (cam.zoom > baseZoom * scale) {
            cam.zoom = baseZoom * scale
            clamp()
        }
    }

    /** Centre the camera on a tile. */
    fun focus(tx: Float, ty: Float) {
        cam.position.set(Iso.sx(tx, ty), Iso.sy(tx, ty), 0f)
        clamp()
    }

    /** Lift the [i]-th island cloud. */
    fun liftCloud(i: Int) = isleSky.lift(i)

    /** Screen pixel -> world ground coords. */
    fun ground(screenX: Float, screenY: Float, out: Vector2 = Vector2()): Vector2 {
        // tmp is shared, so any caller that needs the unprojected point must set it again after
        // this call.
        tmp.set(screenX, screenY, 0f); cam.unproject(tmp)
        return Iso.toGround(tmp.x, tmp.y, out)
    }

    /** What sits under a screen pixel: an [IsleTap], [Plot], [Pet], the fishing spot or
     *  boat marker, a [Mover], [Placed], [Scenery], [Tree], or null. Buildings pick by
     *  their sprite's alpha where it is known. */
    fun pick(screenX: Float, screenY: Float, now: Long): Any? {
        val g = ground(screenX, screenY)
        val cellX = MathUtils.floor(g.x)
        val cellY = MathUtils.floor(g.y)
        // This must come after ground(), which overwrites tmp. The hit boxes below read tmp as the
        // unprojected screen point.
        tmp.set(screenX, screenY, 0f)
        cam.unproject(tmp)

        // an unowned island's area: tapping it selects the island
        WorldMap.areaAt(g.x, g.y)?.let { zone ->
            farm.isleAt(zone.index)?.let { isle ->
                if (!isle.owned && (WorldMap.isle(cellX, cellY) == zone.index || WorldMap.terrainAt(cellX, cellY) == 0))
                    return IsleTap(isle, 0)
            }
        }

        // buildable plots (and the one being expanded) pick by their sign
        for (p in WorldMap.plots) {
            // Unavailable plots are skipped, except the one being expanded.
            if (!farm.plotAvailable(p) && p.id != farm.expandingPlot) continue
            val px = Iso.sx(p.sx + 0.5f, p.sy + 0.5f)
            val py = Iso.sy(p.sx + 0.5f, p.sy + 0.5f)
            val s = signScale()
            // The sign's box scales with signScale(): 50 either side and −20 to 110 vertically.
            if (abs(tmp.x - px) < 50 * s && tmp.y - py in -20f * s..110f * s) return p
        }
        // pets are tappable outside the read-only view
        if (!readOnly) {
            for (pet in farm.pets.pets) {
                val px = Iso.sx(pet.x, pet.y); val py = Iso.sy(pet.x, pet.y)
                val w = 40f; val h = 60f
                if (abs(tmp.x - px) < w && tmp.y - py in -15f..h) return pet
            }
        }
        if (!readOnly && farm.pets.fishingOpen()) farm.pets.spot?.let { s ->   // the fishing spot
            val sx = s.first; val sy = s.second
            // The spot answers within 1.3 tiles, and only where no placed item occupies the cell.
            if (abs(g.x - (sx + 0.5f)) < 1.3f && abs(g.y - (sy + 0.5f)) < 1.3f && farm.at(cellX, cellY) == null) return FISH
        }

        // the docked boat, by its hull's screen box
        if (farm.find("harbor") != null && farm.boatHere && shipState == SHIP_DOCKED) {
            val sx = Iso.sx(shipX, shipY); val sy = Iso.sy(shipX, shipY)
            if (abs(tmp.x - sx) < 120 && tmp.y - sy in -30f..110f) return BOAT
        }

        // traffic: vehicles and walkers, hit-tested at the live position, or at
        // gx()/gy() while there is none.
        for (m in ambient.movers) {
            // Movers of kind WALKER are never picked.
            if (m.kind == Mover.WALKER) continue
            val gx = if (m.rx.isNaN()) m.gx() else m.rx
            val gy = if (m.ry.isNaN()) m.gy() else m.ry
            val sx = Iso.sx(gx, gy); val sy = Iso.sy(gx, gy)
            if (kotlin.math.abs(tmp.x - sx) < 34 && tmp.y - sy in -14f..40f) return m
        }

        // keep the frontmost building whose sprite is solid under the tap
        var best: Placed? = null
        var bestDepth = -1e9f
        for (p in farm.placed) {
            // active fields don't block the pick
            if (p.def.isField && p.active(now)) continue
            val w = p.def.w.toFloat(); val d = p.def.d.toFloat()
            val cx = p.x + w / 2f; val cy = p.y + d / 2f
            val depth = Iso.depth(cx, cy)
            // The comparison is strict, so on equal depth the building found first is kept.
            if (depth <= bestDepth) continue
            val key = spriteFor(p, now)
            val bcx = Iso.sx(cx, cy); val bcy = Iso.sy(cx, cy)   // the art is anchored at its base centre
            // solidAt gives null when the sprite has no alpha map, and only then is the footprint
            // estimate used.
            val hit = assets.solidAt(key, tmp.x - bcx, tmp.y - bcy, p.flip)
                ?: run {
                    // no alpha map: fall back to the footprint's width, tapering
                    // toward the sprite's top
                    val bh = assets.top(key)                      // full sprite height
                    val column = (w + d) / 2f                     // footprint half-span, in tiles
                    // For a 2×2 footprint, column is 2, bw ≈ 122.2 and hy ≈ bcy + 67.9. The tap
                    // must lie between one tile row below hy and 95% of the sprite height.
                    val bw = 67.88225f * column * 0.9f            // horizontal half-width allowance
                    val hy = column * 33.941124f + bcy            // the footprint's screen-centre row
                    abs(tmp.x - bcx) < bw && tmp.y in hy - 33.941124f..0.95f * bh + bcy &&
                        abs(tmp.x - bcx) < bw * (1f - 0.35f * ((tmp.y - hy) / max(1f, bh)).coerceIn(0f, 1f))
                }
            if (hit) {
                best = p
                bestDepth = depth
            }
        }
        if (best != null) return best

        // a field under the tap
        val atCell = farm.at(cellX, cellY)
        // Fields are found here because active ones were passed over in the sprite pick.
        atCell?.takeIf { it.def.isField }?.let { return it }

        // claimed hidden isles: tap an open mark or one of the isle's caches
        if (atCell == null && !readOnly) {
            for (isle in farm.isles) if (isle.isHidden() && isle.owned) {
                // The cell is packed into one number, e.g. size 100 and cell (3, 7) give 307.
                val here = WorldMap.size * cellX + cellY
                if (isle.openMarks(now).contains(here)) return IsleTap(isle, 1, here)
                for (ci in isle.caches) if (isle.cacheTile(ci) == here) return IsleTap(isle, 2, ci)
            }
        }
        // A non-field building on this cell whose sprite was not hit lands here, after the
        // hidden-isle marks. Those marks are only tried on empty cells.
        atCell?.let { return it }

        // scenery by footprint, then visible trees by tile
        WorldMap.scenery.firstOrNull { p -> cellX >= p.x && cellX < p.x + p.w && cellY >= p.y && cellY < p.y + p.d }
            ?.let { return it }
        for (t in WorldMap.trees) if (t.x == cellX && t.y == cellY && farm.treeVisible(t)) return t
        return null
    }

    fun renderOverlay(batch: SpriteBatch, viewport: Viewport, now: Long) {
        // Hits are rebuilt every frame and cleared before the early returns, so nothing stays
        // tappable while the overlay is hidden.
        hits.clear()
        // The read-only view only shows help icons.
        if (readOnly && helpIcon == null) return
        // Zoomed too far out to read bubbles.
        if (cam.zoom > baseZoom * MAX_ZOOM * 1.05f) return
        viewport.apply()
        batch.projectionMatrix = viewport.camera.combined
        batch.begin()
        val bubble = assets.patch("bubble")
        val tail = assets.region("ui_bubble_tail")

        if (readOnly) {
            // The early return above leaves readOnly only when helpIcon is set, so this is
            // non-null.
            val icons = helpIcon!!
            val position = cam.position
            (farm.placed.mapNotNull { p ->
                icons.invoke(p)?.takeIf { assets.has(it) }?.let { p to it }
            })
                .sortedBy { (p, _) ->
                    val cx = p.x + p.def.w / 2f
                    val cy = p.y + p.def.d / 2f
                    // Squared distance is enough for ordering and avoids a square root.
                    Vector2.dst2(Iso.sx(cx, cy), Iso.sy(cx, cy), position.x, position.y)
                }
                .take(MAX_HELP_BUBBLES)
                .forEach { (p, icon) ->
                    val top = if (p.def.isField) 60f else assets.top(spriteFor(p, now)) - 30f
                    drawBubble(batch, tail, viewport, p.x + p.def.w / 2f, p.y + p.def.d / 2f, top, icon) {
                        helpTapBody(this, p)
                    }
                }
            // The batch must be ended before returning so begin/end stay paired.
            batch.end(); return
        }

        // Bubbles and timers over the farm's buildings.
        val halfW = cam.viewportWidth * cam.zoom / 2 + 300f
        val halfH = cam.viewportHeight * cam.zoom / 2 + 500f
        for (p in farm.placed) {
            val wx = p.x + p.def.w / 2f
            val wy = p.y + p.def.d / 2f
            // Skip buildings well outside the view on either axis.
            val sx = Iso.sx(wx, wy)
            val sy = Iso.sy(wx, wy)
            if (kotlin.math.abs(sx - cam.position.x) > halfW) continue
            if (kotlin.math.abs(sy - cam.position.y) > halfH) continue
            // Only the first matching case draws for each building, so the order sets priority:
            // construction over wrapped, ready goods, running jobs and so on.
            when {
                p.building(now) -> {
                    // Clamped to at least 1 ms so a zero-minute build can't divide by zero. For
                    // example, 2 minutes is 120000 ms, and 30000 ms remaining gives a progress of
                    // 0.75.
                    val total = (p.def.minutes * 60000).toLong().coerceAtLeast(1L)
                    drawTimer(batch, viewport, wx, wy, 30f, 1f - (p.buildEnd - now) / total.toFloat(), p.buildEnd - now)
                }
                p.wrapped ->
                    drawBubble(batch, tail, viewport, wx, wy, lift(p, now) + 20f, "ui_excl") {
                        tapWrappedBody(this, p)
                    }
                p.def.makes && p.shelf.isNotEmpty() ->
                    drawBubble(batch, tail, viewport, wx, wy, lift(p, now), iconOf(p.shelf.first())) {
                        tapShelfBody(this, p)
                    }
                p.def.makes && p.jobs.isNotEmpty() && p.active(now) ->
                    drawWorking(batch, bubble, now, viewport, p, wx, wy, lift(p, now))
                p.def.animal != null && p.animals?.any { it.ready(now) } == true ->
                    drawBubble(batch, tail, viewport, wx, wy, lift(p, now) - 60f, iconOf(p.def.animal!!.product)) {
                        tapAnimalBody(this, p)
                    }
                p.def.id == "balloon_port" && farm.orders?.any { it.readyAt <= now && farm.canFill(it) } == true ->
                    drawBubble(batch, tail, viewport, wx, wy, lift(p, now), "icon_coin") {
                        tapOrdersBody(this, p)
                    }
                p.def.id == "farmers_market" && p.active(now) && farm.market.pending(now) > 0 ->
                    drawBubble(batch, tail, viewport, wx, wy, lift(p, now), if (farm.market.soldCount(now) > 0) "icon_coin" else "ui_market") {
                        tapMarketBody(this, p)
                    }
                p.def.id == "harbor" && farm.boatHere && farm.crates?.any { !it.filled && farm.count(it.item) >= it.qty } == true ->
                    drawBubble(batch, tail, viewport, wx + 3f, wy, lift(p, now), "boat") {
                        tapHarborBody(this, p)
                    }
                p.def.id == "airport" && p.active(now) && farm.airCrates?.any { !it.filled && farm.count(it.item) >= it.qty } == true ->
                    drawBubble(batch, tail, viewport, wx, wy, lift(p, now), "icon_coin") {
                        tapAirportBody(this, p)
                    }
                p == fieldThought ->
                    drawBubble(batch, tail, viewport, p.x + 1.2f, p.y + 0.8f, 150f, "ui_sickle") { tapFieldBody(this, p) }
                p.def.id == "ancient_city" && farm.tripEnd in 1..now ->
                    drawBubble(batch, tail, viewport, wx, wy, lift(p, now), "icon_gold_ore") {
                        tapTripBody(this, p)
                    }
                p.def.id == "event_workshop" && farm.events.batchReady(now) ->
                    drawBubble(batch, tail, viewport, wx, wy, lift(p, now), iconOf(farm.events.batchToken)) {
                        tapWorkshopBody(this, p)
                    }
                p.def.id == "event_workshop" && farm.events.batchRunning(now) ->
                    drawTimer(batch, viewport, wx, wy, 30f,
                        (now - farm.events.batchFrom).toFloat() / (farm.events.batchDone - farm.events.batchFrom).coerceAtLeast(1L),
                        farm.events.batchDone - now)
            }
        }
        // Game booth badge, skipped while the booth itself is being moved.
        val booth = if (farm.harvest.open() && moving?.type != "game_booth") farm.find("game_booth") else null

        val serverBubble = booth != null && farm.harvest.badge(now)
        // New day for the badge: the local day changed or a fresh refill arrived.
        val day = maxOf(farm.harvest.refilledAt, Market.localDay(now))
        if (day != badgeKey) { badgeKey = day; badgeShown = 0f }
        // The badge timer only advances while the badge is shown.
        if (serverBubble) badgeShown += Gdx.graphics.deltaTime.coerceAtMost(0.1f)
        val bubbleIcon = assets.m3Icon
        // The badge shows for at most BADGE_SECONDS seconds of visible time per key, then stays hidden until
        // the key changes.
        if (serverBubble && booth != null && bubbleIcon != null && badgeShown < BADGE_SECONDS) {
            // Fade in, hold, fade out.
            val a = minOf(1f, minOf(badgeShown / 0.4f, (BADGE_SECONDS - badgeShown) / 1f))
            val anchor = stagePos(viewport, booth.x + booth.def.w / 2f, booth.y + booth.def.d / 2f,
                assets.top(spriteFor(booth, now)) - 4f)
            // The icon grows from 85% to full size as it fades in, from 78.2 to 92 units.
            val s = 92f * (0.85f + 0.15f * a)
            val bob = MathUtils.sin(time * 2.6f) * 5f
            batch.setColor(1f, 1f, 1f, a)
            batch.draw(bubbleIcon, anchor.x - s / 2f, anchor.y + bob, s, s)
            batch.color = Color.WHITE
            val t = viewport.project(Vector2(anchor.x, anchor.y + bob + s / 2f))
            // Hit targets use y-down screen coordinates, so the projected y is flipped and offset
            // by screenY. The radius is 55% of the icon's on-screen size.
            hits.add(Hit(t.x, viewport.screenHeight - t.y + viewport.screenY, s * viewport.screenWidth / viewport.worldWidth * 0.55f,
                { tapBoothBody(this, booth) }))
        }
        // Plot expansion timer.
        if (farm.expandingPlot >= 0) {
            val pp = WorldMap.plots[farm.expandingPlot]
            drawTimer(batch, viewport, pp.sx + 0.5f, pp.sy + 0.5f, 60f,
                1f - (farm.expandEnd - now) / (pp.minutes * 60_000f), farm.expandEnd - now)
        }
        // Gift bubble.
        farm.bubble?.let { b ->
            drawBubble(batch, tail, viewport, b.x, b.y, 150f + MathUtils.sin(time * 1.5f) * 10f, "ui_gift_box") {
                tapBubbleBody(this, b)
            }
        }
        // Islands: buy signs, dig marks, caches and observatory gifts.
        val mapSize = WorldMap.size
        for (isle in farm.isles) {
            // Islands without a matching map area are skipped.
            val ring = WorldMap.areas.firstOrNull { it.index == isle.index } ?: continue
            if (!isle.owned) {
                val cx = (ring.x0 + ring.x1) / 2f
                val cy = (ring.y0 + ring.y1) / 2f
                val pos = stagePos(viewport, cx, cy, 260f)
                // Hidden islands stay unnamed until reached.
                val title = if (isle.isHidden() && !isle.reached()) "?" else I18n.get("island.${isle.id}")
                val sub = if (isle.reached()) I18n.get("island.buy")
                    else I18n.f("island.level", isle.def.level)
                val bw = maxOf(Ui.width(assets.fontBody, title),
                               Ui.width(assets.fontBodySmall, sub) + 40f) + 48f
                val by = pos.y + MathUtils.sin(time * 1.4f + isle.index) * 5f
                bubble.drawFit(batch, pos.x - bw / 2f, by, bw, 96f)
                assets.fontBody.color = DARK
                assets.fontBody.draw(batch, title, pos.x - Ui.width(assets.fontBody, title) / 2f, by + 96f - 18f)
                assets.fontBody.color = Color.WHITE
                val ic = assets.region(if (isle.reached()) "icon_coin" else "ui_lock")
                val tw = Ui.width(assets.fontBodySmall, sub)
                batch.draw(ic, pos.x - (tw + 40f) / 2f, by + 14f, 32f, 32f)
                assets.fontBodySmall.setColor(0.42f, 0.3f, 0.2f, 1f)
                assets.fontBodySmall.draw(batch, sub, pos.x - (tw + 40f) / 2f + 40f, by + 30f + 10f)
                assets.fontBodySmall.color = Color.WHITE
                val t = viewport.project(Vector2(pos.x, by + 96f / 2f))
                // The tap radius is half the sign width, converted from world units to screen
                // pixels.
                hits.add(Hit(t.x, viewport.screenHeight - t.y + viewport.screenY, bw * 0.5f * viewport.screenWidth / viewport.worldWidth,
                    { isleTapBuyBody(this, isle) }))
                continue
            }
            if (isle.isHidden()) {
                // Dig marks on the hidden island.
                for (d in isle.openMarks(now)) {
                    // A mark's tile index packs both coordinates. With a size of 40, d = 85 gives
                    // x = 2, y = 5.
                    val x = d / mapSize; val y = d % mapSize
                    drawBubble(batch, tail, viewport, x + 0.5f, y + 0.5f, 60f, "icon_shovel") {
                        isleTapMarkBody(this, isle, d)
                    }
                }
                for (cache in isle.caches) {
                    val d = isle.cacheTile(cache) ?: continue
                    val x = d / mapSize; val y = d % mapSize
                    drawBubble(batch, tail, viewport, x + 0.5f, y + 0.5f, 90f, "icon_amber") {
                        isleTapCacheBody(this, isle, cache)
                    }
                }
            }
            // Gift waiting at the observatory.
            if (isle.giftReady(now)) {
                farm.find("aurora_observatory")?.let { obs ->
                    drawBubble(batch, tail, viewport, obs.x + obs.def.w / 2f, obs.y + obs.def.d / 2f,
                        assets.top(spriteFor(obs, now)) - 30f, "ui_star") {
                        isleTapGiftBody(this, isle)
                    }
                }
            }
        }
        // Pet gifts.
        for (pet in farm.pets.pets) {
            if (farm.pets.hasGift(pet, now)) {
                drawBubble(batch, tail, viewport, pet.x, pet.y, 54f, "ui_gift_box") {
                    tapPetBody(this, pet)
                }
            }
        }
        // Fishing spot while casts remain.
        if (farm.pets.fishingOpen() && farm.pets.casts > 0) {
            farm.pets.spot?.let { (sx, sy) ->
                drawBubble(batch, tail, viewport, sx + 0.5f, sy + 0.5f, 40f, "ui_rod") {
                    fishTapBody(this)
                }
            }
        }
        batch.end()
    }

    fun resize(w: Int, h: Int) {
        // Keep the zoom relative to baseZoom so a resize doesn't change how much of the world is
        // visible.
        val zoom = if (baseZoom > 0f) cam.zoom / baseZoom else 1f
        val px = cam.position.x; val py = cam.position.y
        cam.setToOrtho(false, w.toFloat(), h.toFloat())
        // setToOrtho recentres the camera, so the previous position is restored unless it was
        // still at the origin.
        if (px != 0f || py != 0f) cam.position.set(px, py, 0f)
        // About 760 world units fit vertically at base zoom. For example, a height of 1520 gives a
        // baseZoom of 0.5.
        baseZoom = 760f / h.toFloat()
        cam.zoom = baseZoom * zoom
    }

    fun sceneSprite(s: Scenery): String {
        // The falls temple shows its ruin until the island's temple is restored.
        if (s.id == "falls_temple" && farm.isleAt(s.isle)?.templeRestored() != true) {
            return s.id + "_ruin"
        }
        return s.id
    }

    fun screen(x: Float, y: Float, lift: Float, out: Vector2 = Vector2()): Vector2 {
        tmp.set(Iso.sx(x, y), Iso.sy(x, y) + lift, 0f)
        cam.project(tmp)
        // This flips y so callers get top-down screen coordinates.
        return out.set(tmp.x, cam.viewportHeight - tmp.y)
    }

    /** A balloon lifts off from the balloon port. */
    fun sendBalloon() {
        farm.find("balloon_port")?.let { p ->
            flights.add(floatArrayOf(p.x + 1.5f, p.y + 1.5f, 0f))
        }
    }

    /**
     * Clamps the larger footprint side to 2..5, so a 1x1 building maps to 2 and a 6x3 maps to 5;
     * SIZE_KEYS must therefore hold at least six entries.
     */
    fun sizeKey(d: BuildingDef): Int = maxOf(d.w, d.d).coerceIn(2, 5)

    fun spriteFor(p: Placed, now: Long): String {
        val d = p.def
        // Construction and wrapping are checked first, so they override every other look,
        // including barn, ruin and crop state.
        if (p.building(now)) return cat("site_", SIZE_KEYS[sizeKey(d)])
        if (p.wrapped) return cat("crate_", SIZE_KEYS[sizeKey(d)])
        // The barn is checked before the ruin test, so a ruined barn still uses barnSprite().
        if (d.id == "barn") return barnSprite()
        if (p.ruined) return cat(d.id, "_ruin")
        d.orchard?.let {
            val s = when {
                p.crop == null -> "_dead"
                p.isRipe(now) -> ""
                else -> "_grow"
            }
            if (s.isEmpty()) return d.sprite
            val spec = cat(d.sprite, s)
            // Falls back to the base sprite when the dead or growing variant has no art.
            return if (assets.has(spec)) spec else d.sprite
        }
        if (!d.isField) {
            // Walk down from the current tier to the highest one that has art;
            // fall back to the base sprite.
            var t = p.tier
            while (t > 1) {
                // Tiers beyond the TIERS table use a "_t<n>" suffix; tier 1 and below are never
                // probed.
                val rung = cat(d.sprite, TIERS.getOrElse(t) { "_t$t" })
                if (assets.has(rung)) return rung
                t--
            }
            return d.sprite
        }
        // A field with no crop shows bare soil.
        val crop = p.crop ?: return "field_soil"
        // Clamped to at least 1 so a crop that ripens instantly cannot divide by zero. With
        // plantedAt 10 and ripeAt 30, span is 20, and at now 20 progress is 0.5, which gives
        // "_grow".
        val span = (p.ripeAt() - p.plantedAt).coerceAtLeast(1L).toFloat()
        val prog = (now - p.plantedAt) / span
        val stage = when {
            prog >= 1f -> "_ripe"
            prog < 0.5f -> "_sprout"
            else -> "_grow"
        }
        return cat(cat("field_", crop), stage)
    }

    // Memoised sprite names for tree kinds without their own variant list.

    fun treeSprite(t: Tree): String {
        when (t.kind) {
            "oak" -> return OAKS[t.index % 3]
            "pine" -> return PINES[t.index % 2]
        }
        return otherTrees.getOrPut(t.kind) { "wild_${t.kind}" }
    }

    /**
     * One frame's time step: the animation clock, the highlight pulse, the town's movers and
     * visitors ([Ambient]), the sky's light and weather ([Sky]), the birds and the balloon flights.
     */
    fun update(dt: Float, now: Long) {
        time += dt
        highlightT = max(0f, highlightT - dt)
        Sky.update(now)
        ambient.update(dt)
        skyLife.update(farm, dt, cam.position.x, cam.position.y, cam.viewportWidth * cam.zoom / 2f, cam.viewportHeight * cam.zoom / 2f, now)
        // a balloon is in the air for 8 s
        flights.removeAll { f -> f[2] += dt; f[2] > 8f }
    }

    /**
     * Draws the town in world space: the ground, the roads, the road cursor and the ghost's tiles,
     * then every building, field, tree, animal, person, vehicle and effect in depth order, then
     * the plot signs, balloons, the air taxi, vehicle lights, the isle skies and the birds, and last
     * the sky's light and rain over the screen. [dt] moves the water, the ship, clouds and rain.
     */
    fun render(batch: Batch, dt: Float, now: Long) {
        cam.update()
        ground.render(cam, dt)
        val halfW = cam.viewportWidth * cam.zoom / 2f
        val halfH = cam.viewportHeight * cam.zoom / 2f
        // Sprites stand up from their ground point, so the bottom edge keeps room for tall ones.
        val cx0 = cam.position.x - halfW - 300f; val cx1 = cam.position.x + halfW + 300f
        val cy0 = cam.position.y - halfH - 600f; val cy1 = cam.position.y + halfH + 150f
        val inside = { x: Float, y: Float -> visible(cx0, cx1, cy0, cy1, x, y) }
        batch.projectionMatrix = cam.combined
        batch.begin()
        batch.color = Color.WHITE
        roadTiles()
        for (i in 0 until roadCount) {
            val rx = roadKeys[i] / WorldMap.size + .5f; val ry = roadKeys[i] % WorldMap.size + .5f
            if (inside(rx, ry)) batch.draw(assets.region(roadNames[i]), Iso.sx(rx, ry) - 67.88225f, Iso.sy(rx, ry) - 33.941124f, 135.7645f, 67.88225f)
        }
        drawRoadCursor(batch)
        drawGhostTiles(batch)

        used = 0
        addPlaced(dt, now, inside)
        addActors(now, inside)
        addBursts()
        addTown(now, inside)
        if (order.size < used) order = arrayOfNulls(used * 2)
        for (i in 0 until used) order[i] = items[i]
        java.util.Arrays.sort(order, 0, used, byDepth)
        for (i in 0 until used) drawItem(batch, order[i]!!)

        val s = signScale()
        for (p in signs) {
            val px = Iso.sx(p.sx + 0.5f, p.sy + 0.5f); val py = Iso.sy(p.sx + 0.5f, p.sy + 0.5f)
            assets.patch("banner_gold").drawFit(batch, px - 50f * s, py + 30f * s, 100f * s, 80f * s)
            drawSignText(batch, p.coins.toString(), px, py + 70f * s, 84f * s, 60f * s)
        }
        val balloon = assets.region("ui_balloon")
        for (f in flights) {
            batch.setColor(1f, 1f, 1f, min(1f, (8f - f[2]) / 2f))
            val bh = 70f * balloon.regionHeight / max(1, balloon.regionWidth)
            batch.draw(balloon, Iso.sx(f[0], f[1]) - 35f, Iso.sy(f[0], f[1]) + 60f + f[2] * f[2] * 14f, 70f, bh)
        }
        batch.color = Color.WHITE
        drawAirTaxi(batch, now)
        // head and tail lights after dark, sirens always
        val glow = Sky.getGlow()
        batch.setBlendFunction(com.badlogic.gdx.graphics.GL20.GL_SRC_ALPHA, com.badlogic.gdx.graphics.GL20.GL_ONE)
        vehicleLights(Sky.night) { gx, gy, lift, size, a, r, g, b, squash -> light(halfW + 100f, halfH + 100f, batch, glow, gx, gy, lift, size, a, r, g, b, squash) }
        batch.setBlendFunction(com.badlogic.gdx.graphics.GL20.GL_SRC_ALPHA, com.badlogic.gdx.graphics.GL20.GL_ONE_MINUS_SRC_ALPHA)
        batch.color = Color.WHITE
        isleSky.draw(batch, farm, dt, now, inside)
        isleSky.glows(batch, farm, now, Sky.night, inside)
        skyLife.draw(batch)
        skyLife.fireflies(batch, glow, cam.position.x, cam.position.y, halfW, halfH)
        batch.color = Color.WHITE
        batch.end()
        // the light of the hour and the rain, over the whole world
        Sky.drawOver(batch, cam.viewportWidth, cam.viewportHeight, dt)
    }

    /** Queues the placed buildings and fields with their effects, the ship, and the shelf bursts. */
    private fun addPlaced(dt: Float, now: Long, inside: (Float, Float) -> Boolean) {
        for (p in farm.placed) {
            if (p === moving) continue                  // the ghost stands in for it
            if (p.def.id == "harbor" && p.active(now)) addShip(p, dt, inside)
            // a product reaching the shelf bursts out of the building
            val shelf = p.shelf.size
            if (shelf > (shelfSeen.put(p.id, shelf) ?: shelf)) bursts.add(Burst(p, p.shelf.last(), time))
            val cx = p.x + p.def.w / 2f; val cy = p.y + p.def.d / 2f
            if (!inside(cx, cy)) continue
            val z = Iso.depth(cx, cy)
            val key = spriteFor(p, now)
            val d = item().set(z, p, cx, cy, key, p.flip)
            if (treeish(p.type)) d.sway = wind(cx + cy, 1f)
            if (!p.active(now)) continue
            addEffects(p, key, z, cx, cy, now)
            if (p.def.makes && p.jobs.isNotEmpty()) addWorking(p, key, z, cx, cy)
        }
        // plots for sale show a sign
        signs.clear()
        for (p in WorldMap.plots)
            if ((farm.plotAvailable(p) || p.id == farm.expandingPlot) && inside(p.sx + 0.5f, p.sy + 0.5f)) signs.add(p)
    }

    /** Queues the trees, scenery, pets, townsfolk, visitors, vehicles, exhaust and the ghost. */
    private fun addTown(now: Long, inside: (Float, Float) -> Boolean) {
        for (t in WorldMap.trees) {
            val tx = t.x + 0.5f; val ty = t.y + 0.5f
            if (inside(tx, ty) && farm.treeVisible(t)) item().set(Iso.depth(tx, ty), t, tx, ty, treeSprite(t)).sway = wind(tx + ty, 1f)
        }
        for (sc in WorldMap.scenery) {
            val sx = sc.x + sc.w / 2f; val sy = sc.y + sc.d / 2f
            if (inside(sx, sy)) item().set(Iso.depth(sx, sy), sc, sx, sy, sceneSprite(sc))
        }
        for (pet in farm.pets.pets) {
            if (!inside(pet.x, pet.y)) continue
            val puppet = herdPuppet(pet.kind)
            val d = item().set(Iso.depth(pet.x, pet.y), pet, pet.x, pet.y, if (puppet == null) "walk_${pet.kind}_stand" else "", pet.flip)
            if (puppet == null) { d.raw(30f); continue }
            d.puppet = puppet; d.facing = if (pet.back) 'B' else 'F'; d.clip = "walk"; d.phase = pet.anim
            d.scale = 30f / (9600f / puppet.ppu)
        }
        for (m in ambient.movers) {
            if (m.rx.isNaN() || !inside(m.rx, m.ry)) continue
            if (m.kind != Mover.WALKER) { item().set(Iso.depth(m.rx, m.ry), m, m.rx, m.ry, "").veh = m; continue }
            // a walker look with no art is not drawn
            if (!assets.has("pix_person${m.variant}_f") && ambient.life.frames("person${m.variant}_f") == 0) continue
            val key = walkerSprite(m, m.faceBack)
            val d = item().set(Iso.depth(m.rx, m.ry), m, m.rx, m.ry, key, m.faceFlip)
            d.scale = PEOPLE
            walkerMotion(d, m, key)
        }
        for (c in ambient.life.citizens) {
            if (!inside(c.x, c.y)) continue
            val pose = ambient.life.puppet(c, time)
            val key = if (pose == null) ambient.life.sprite(c, time) ?: continue else ""
            val d = item().set(Iso.depth(c.x, c.y), c, c.x, c.y, key, c.flip)
            d.scale = PEOPLE; d.alpha = c.alpha
            if (pose != null) { d.puppet = pose.puppet; d.facing = pose.facing; d.clip = pose.clip; d.phase = pose.phase }
        }
        for (f in ambient.puffs) {
            if (!inside(f.x, f.y)) continue
            val u = f.age / f.life
            item().set(Iso.depth(f.x, f.y) + 0.01f, ACTOR, f.x, f.y, "ui_fx_puff").at(0f, f.lift).raw(f.size * (1f + u), (1f - u) * 0.7f)
                .apply { tint = if (f.dark) 0.45f else 1f }
        }
        val type = ghostType ?: return
        val b = Content.building(type)
        val gx = ghostX + b.w / 2f; val gy = ghostY + b.d / 2f
        item().set(Iso.depth(gx, gy), GHOST, gx, gy, moving?.let { spriteFor(it, now) } ?: b.sprite, ghostFlip).alpha = 0.6f
    }

    /**
     * Draws one queued item at its ground point plus its offset and lift: a vehicle, a parked
     * car, a puppet, a sign's text, a flag, an effect of a given size (standing on its point) or
     * an anchored sprite; the tapped item swells for a moment.
     */
    private fun drawItem(batch: Batch, d: DrawItem) {
        val x = Iso.sx(d.gx, d.gy) + d.ox
        val y = Iso.sy(d.gx, d.gy) + d.oy + d.lift
        val scale = if (d.ref != null && d.ref === highlight && highlightT > 0f) d.scale * (1f + 0.2f * highlightT) else d.scale
        d.veh?.let { drawVehicle(batch, it); return }
        d.parked?.let { vehicleArt.draw(batch, it, d.gx, d.gy, d.parkedH); return }
        d.text?.let { drawSignText(batch, it, x, y, d.rawW, d.rawH); return }
        if (d.flagRgb >= 0) { drawFlag(batch, x, y, d.flagRgb, d.gx + d.gy, d.flip); return }
        d.puppet?.let { it.draw(batch, regionOf, x, y, scale, d.flip, d.alpha, d.facing, d.clip, d.phase, d.shadow); return }
        if (d.sprite.isEmpty()) return
        batch.setColor(d.tint, d.tint, d.tint, d.alpha)
        if (d.rawH > 0f) {
            val r = assets.region(d.sprite)
            val w = if (d.rawW > 0f) d.rawW else d.rawH * r.regionWidth / max(1, r.regionHeight)
            if (d.flip) batch.draw(r, x + w / 2f, y, -w, d.rawH) else batch.draw(r, x - w / 2f, y, w, d.rawH)
        } else {
            val s = assets.spr(d.sprite)
            if (d.sway != 0f) s.drawTurned(batch, x, y, d.sway, scale, d.flip) else s.draw(batch, x, y, scale, d.flip, d.sx)
        }
        batch.color = Color.WHITE
    }
}
