package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.utils.Align
import java.util.HashMap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** Isometric renderer for the farm world. */
class WorldView(private val assets: Assets, farm: Farm) {
    var farm: Farm = farm
    private val ground = Ground(assets, farm.size)
    var ambient = Ambient(farm)
    private var time = 0f
    // Vehicle renderer, created on first use.
    private val vehicleArt by lazy { VehicleArt(assets) }
    private var shipState = 0; private var shipT = 0f; private var shipHx = 0f; private var shipHy = -1f
    private var shipPuff = 0f; private var shipSeen: Farm? = null; private var shipX = 0f; private var shipY = 0f
    private var ghostType: String? = null; private var ghostX = 0; private var ghostY = 0; private var ghostOk = true
    /**
     * A cursor x of -1 means no road cursor is drawn.
     */
    private var roadMode = 0; private var roadKind = 0; private var roadCursorX = -1; private var roadCursorY = -1
    // BitmapFont caption geometry and tints cached across frames
    private val signLayout = GlyphLayout()
    private val signGold = Color(1f, 0.84f, 0.35f, 1f)
    private val signShade = Color(0.25f, 0.15f, 0.05f, 1f)
    // scratch colour for flag tinting
    private val flagColor = Color()
    companion object {
        // owner tag for the boat's draw items
        private val BOAT = Any()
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
            item().set(k * 0.00001f + (z + 0.003f), p, cx, cy, "ui_fx_puff").at(fx + drift, 120f * t + fy - 0.3f * size).raw(size, min(1f, 6f * t) * (1f - t) * (1f - t) * 2f).setTint(0.98f)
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
    private val names = HashMap<String, HashMap<String, String>>()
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

}
