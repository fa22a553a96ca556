package com.zalrezo

import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import kotlin.math.abs
import kotlin.math.max

class WorldView {
    var readOnly = false
    private lateinit var assets: Assets
    var farm = Farm()
    var ambient: Ambient = Ambient()
        private set
    lateinit var cam: OrthographicCamera
        private set
    var baseZoom: Float = 0f
        private set
    private lateinit var ground: Ground
    lateinit var isleSky: IsleSky
        private set

    // While repositioning a building: where its footprint ghost sits and whether it fits there.
    var moving: Placed? = null
        private set
    var ghostX = 0
        private set
    var ghostY = 0
        private set
    var ghostOk = false
        private set
    var ghostFlip = false
        private set
    // The type of the held building, shown as the drag ghost.
    var ghostType: String? = null
        private set
    // Town name shown above the town.
    var townName: String? = null
        private set
    // The highlighted entity and its pulse timer.
    var highlight: Any? = null
        private set
    var highlightT = 0f
        private set

    private val tmp = Vector3()
    var time = 0f
        private set

    /** Hit-zone member of [WorldView.hits]. */
    class Hit(val x: Float, val y: Float, val r: Float, val action: () -> Unit)
    val hits = ArrayList<Hit>()

    // the boat's position and state (tappable at state 2)
    private var shipX = 0f; private var shipY = 0f; private var shipState = 0
    var roadMode: Int = 0
        private set
    // road tool: the cell the cursor is over
    var roadCursorX: Int = 0
        private set
    var roadCursorY: Int = 0
        private set

    var roadKind: Int = 0
        private set

    var onHelp: ((String) -> Unit)? = null
        private set
    var helpIcon: ((String) -> Any?)? = null
        private set
    var onBubble: ((String) -> Unit)? = null
        private set

    // cached worker animation frame names, keyed by worker kind
    private val workerNames = HashMap<String, Array<String>>()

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
                val rideH = m.drive?.rig?.h ?: 0.4f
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

    fun centre(out: Vector2): Vector2 {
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
            for (isle in farm.isles) if (isle.isHidden && isle.owned) {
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

    companion object {
        /**
         * These are identity markers that pick() returns for the boat and fishing spot.
         */
        private val BOAT = Any()
        private val FISH = Any()
        private var maxZoom = 0f
    }
}
