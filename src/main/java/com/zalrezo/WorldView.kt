package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import kotlin.math.abs
import kotlin.math.min

/**
 * Draws a [Farm] in isometric view.
 */
class WorldView(private val assets: Assets, private var farm: Farm, private var ambient: Ambient) {

    class Burst(val p: Placed, val product: String, val at: Float)

    /** A round tap target at ([x], [y]) with radius [r]. */
    class Hit(val x: Float, val y: Float, val r: Float, val action: () -> Unit)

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
        private val TREEISH = listOf("tree", "oak", "pine", "palm", "birch", "sakura",
            "cypress", "jacaranda", "kumquat", "banana", "hickory", "topiary")
        private val HERD_FACES_RIGHT = setOf("cow", "sheep", "pig", "goat", "duck")
        private val HERD_STRIDE = mapOf("cow" to 30f, "sheep" to 20f, "goat" to 28f, "pig" to 18f, "chicken" to 22f, "duck" to 18f)
        // per-species draw size
        private val HERD_SIZE = mapOf("cow" to 44f, "goat" to 40f, "sheep" to 36f, "pig" to 32f, "chicken" to 24f, "duck" to 22f)
        /**
         * These are identity tokens used as owners of draw items. They carry no data.
         */
        private val GHOST = Any()
        private val BOAT = Any()
        private val FISH = Any()
        private val ACTOR = Any()              // owner tag for walkers and parked cars
        private val OAKS = arrayOf("wild_oak", "wild_oak2", "wild_oak3")
        private val PINES = arrayOf("wild_pine0", "wild_pine1")
        private var maxZoom = 3f
        // building id → the animal kept there
        private val HERD = mapOf("cow_barn" to "cow", "chicken_coop" to "chicken", "sheep_farm" to "sheep",
            "pig_farm" to "pig", "goat_farm" to "goat", "duck_pond" to "duck")
    }

    private var badgeShown = 0f
    // first ripe field seen by addActors, or null
    private var fieldThought: Placed? = null
    private var ghostFlip = false
    private var ghostOk = false
    private var ghostType: String? = null
    private var ghostX = 0
    private var ghostY = 0
    private var helpIcon: ((String) -> String?)? = null
    private var highlight: Any? = null
    private var highlightT = 0f
    private var moving: Placed? = null          // placement being moved; its actors are skipped
    private var onHelp: ((Any) -> Unit)? = null
    private var readOnly = false
    private var roadCount = 0
    private var roadKind = 0
    private var roadMode = 0
    private var roadsFarm: Farm? = null
    private var shipHx = 0f
    private var shipPuff = 0f
    private var shipSeen: Farm? = null
    private var shipState = 0
    private var shipT = 0f
    private var shipX = 0f
    private var shipY = 0f
    private var time = 0f                      // animation clock
    private var townName: String? = null
    private var used = 0

    /**
     * This init block runs before the properties declared below it are initialised, so anything
     * wire reaches through them still sees null or default values.
     */
    init {
        wire(ambient)
    }

    private val cam = OrthographicCamera()
    private var baseZoom = 1f
    private val ground = Ground(assets)
    private val isleSky = IsleSky(assets)
    private val items = ArrayList<DrawItem>()
    private val signs = ArrayList<Plot>()
    private val tmp = Vector3()
    private val tmp2 = Vector2()
    private var badgeKey = -1L
    private val flights = ArrayList<FloatArray>()
    private val hits = ArrayList<Hit>()            // tap targets
    private var onBubble: (Any) -> Unit = {}
    private val names = HashMap<String, HashMap<String, String>>()
    private val SIZE_KEYS = arrayOf("0", "1", "2", "3", "4", "5")
    /**
     * Tiers 0 and 1 both use the bare sprite name.
     */
    private val TIERS = arrayOf("", "", "_t2", "_t3", "_t4", "_t5", "_t6")
    private val herdArt = HashMap<String, Boolean>()
    private val herdPuppets = HashMap<String, Puppet>()
    private val shelfSeen = HashMap<Int, Int>()
    private val bursts = ArrayList<Burst>()
    private val otherTrees = HashMap<String, String>()
    private var roadKeys = IntArray(0)
    private var roadNames = emptyArray<String>()
    private var roadsSeen: Long = -1
    // one sprite name per road sprite and each of its 16 variants
    private val SURFACE_NAMES = Array(Farm.ROAD_SPRITES.size) { s -> Array(16) { m -> "${Farm.ROAD_SPRITES[s]}_$m" } }
    private val regionOf: (String) -> Any? = assets::region
    private var order = arrayOfNulls<DrawItem>(256)
    private val treeishTypes = HashMap<String, Boolean>()
    private val workerNames = HashMap<String, Array<String>>()
    /**
     * This is true when any parked model's first body sprite has art. It is checked once, on first
     * use.
     */
    private val vehicleArt by lazy { PARKED.any { name -> VehicleRigs.of(name)?.let { assets.has(it.body[0]) } == true } }
    private val iconNames = HashMap<String, String>()
    private val skyLife = SkyLife()
    private val byDepth = Comparator<DrawItem> { l, r -> l.depth.compareTo(r.depth) }
    private var shipHy = -1f
    private val signLayout = GlyphLayout()
    private val signGold = Color.valueOf("f6d98f")
    private val signShade = Color(0.03f, 0.12f, 0.07f, 0.8f)
    private val flagColor = Color()
    private var roadCursorX = -1
    private var roadCursorY = -1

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
                // The road check looks at the tile below a flipped house and at the tile just past
                // its width otherwise, matching where the car is drawn.
                if (if (pl.flip) farm.isRoad(dx, dy - 1) else farm.isRoad(dx + d.w, dy)) continue
                // Only ids 1, 5, 9, 13 and 17 reach here, and id % 5 gives 1, 0, 4, 3, 2 for them,
                // so all five models take turns.
                val walkRig = VehicleRigs.of(PARKED[pl.id % PARKED.size])
                if (walkRig != null && assets.has(walkRig.body[0])) {
                    val car = item().set(Iso.depth(dox, doy), ACTOR, dox, doy, "")
                    car.parked = walkRig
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
            } else if (d.isField() && !thinking && !readOnly && pl.isRipe(now)) {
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
}
