package com.zalrezo

import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.utils.IntMap
import com.badlogic.gdx.utils.IntSet
import com.zalrezo.Leg.Companion.DX
import com.zalrezo.Leg.Companion.DY
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

/** Moves vehicles along planned road legs and reserves, in [held], the sub-tile keys they will cover. */
class Traffic(private val farm: Farm, private val held: IntMap<Mover>) {

    // ---- roads: drive, settle, hand off, leave ----
    private val pose = FloatArray(4)
    /**
     * Counts key releases. Waiting drives compare it with `tried` to know when booking might now
     * succeed.
     */
    private var freed = 0

    private val n: Int get() = WorldMap.size

    private fun straight(x: Int, y: Int): Boolean {
        val m = roadMask(x, y)
        return m == 5 || m == 10      // road on two opposite sides only
    }

    /** Bit k is set when the neighbour in direction k is road. */
    private fun roadMask(x: Int, y: Int): Int {
        var mask = 0
        for (k in 0 until 4) {
            if (farm.isRoad(x + DX[k], y + DY[k])) mask = mask or (1 shl k)
        }
        return mask
    }

    /** A tile with 3+ road branches. */
    private fun crossing(x: Int, y: Int): Boolean = roadMask(x, y).countOneBits() >= 3

    /** A leg that must be planned through rather than ended on. */
    private fun isBox(leg: Leg): Boolean =
        !leg.arrive && (leg.code != "S" || crossing(leg.tx, leg.ty) || (!straight(leg.exitX, leg.exitY) && leg.setback < 0.499f))

    companion object {
        const val ACCEL = 1.6f; const val BRAKE = 2.4f      // m/s^2
        const val LATERAL = 1.5f                            // m/s^2 — cornering limit
        const val HALT = 0.004f                             // metres: any closer counts as stopped
        const val STOP_LINE = 0.5f
        const val KERB = 0.3495f
        const val PARK = 1.6f                               // seconds parked before the car pulls out
        const val FADE = 0.8f                               // seconds to fade in or out
        const val SPRING = 11.0f                            // body settling
        const val DAMPING = 0.38f                           // body settling
        const val PITCH = 0.02f                             // radians of squat/dive per m/s² of accel
        const val ROLL = 0.03f                              // radians of roll per m/s² of centripetal accel
        const val MAX_STEER = 0.72f                         // radians: front-wheel steer angle, clamped
        const val SLICE = 0.05f                             // metres between key refreshes
        val RUMBLE = floatArrayOf(0.12f, 0.55f, 0.75f, 0.65f, 0.35f, 0.30f, 0.30f, 0.45f, 0.40f)  // per road kind

    }

    /** A straight pull-in leg at a dead end; null when the vehicle's front leaves no room. */
    private fun arrival(t: Drive, x: Int, y: Int, d: Int): Leg? {
        val s = 0.8395f - t.front
        // There must be more than 0.02 of room left to pull in.
        if (s <= 0.02f) return null
        return Leg(t.paths.moves.getValue("S"), "S", x, y, d, x + DX[d], y + DY[d], d, s)
    }

    /** Can a drive of type [t] use this tile? It must be road and its track kind must match the vehicle's. */
    fun drivable(t: VehicleType, x: Int, y: Int): Boolean {
        if (!farm.isRoad(x, y)) return false
        return Farm.farmTrack(farm.roadKind(x, y)) == t.farmTracks
    }

    /** Every leg that can leave tile ([x], [y]) heading [dir]: straight, right, and the two left-hand moves. */
    private fun options(d: Drive, x: Int, y: Int, dir: Int): List<Leg> {
        val type = d.type
        val out = ArrayList<Leg>(4)
        val moves = d.paths.moves
        val turnR = (dir + 3) % 4
        val turnL = (dir + 1) % 4
        if (drivable(type, x + DX[dir], y + DY[dir])) {
            out += Leg(moves.getValue("S"), "S", x, y, dir, x + DX[dir], y + DY[dir], dir)
        }
        if (drivable(type, x + DX[turnR], y + DY[turnR])) {
            out += Leg(moves.getValue("R"), "R", x, y, dir, x + DX[turnR], y + DY[turnR], turnR)
        }
        val lx = x + DX[turnL]
        val ly = y + DY[turnL]
        if (drivable(type, lx, ly)) {
            if (drivable(type, lx + DX[turnL], ly + DY[turnL])) {
                out += Leg(moves.getValue("LS"), "LS", x, y, dir, lx + DX[turnL], ly + DY[turnL], turnL)
            }
            // (turnL + 3) % 4 equals dir, so LR ends one tile left and one ahead, facing the
            // original way.
            val back = (turnL + 3) % 4
            if (drivable(type, lx + DX[back], ly + DY[back])) {
                out += Leg(moves.getValue("LR"), "LR", x, y, dir, lx + DX[back], ly + DY[back], back)
            }
        }
        return out
    }

    /** Pick one leg to commit to. Prefer continuations that do not run into a dead end, then usually
     *  go straight ahead when that is possible. */
    private fun pick(t: Drive, legs: List<Leg>): Leg {
        // Falls back to every leg when all of them lead into dead ends.
        var c = legs.filterNot { deadEnd(t.type, it.exitX, it.exitY, it.exitDir) }
        if (c.isEmpty()) c = legs
        val straight = c.firstOrNull { it.code == "S" }
        // Straight is taken 60% of the time when offered.
        if (straight != null && MathUtils.random() < 0.6f) return straight
        return c.random()
    }

    /** Build a multi-leg path that continues through box legs and ends at the first leg that is not one,
     *  at most 4 legs. Up to 6 attempts; null if none succeeds. */
    fun plan(d: Drive, fx: Int, fy: Int, fd: Int): List<Leg>? {
        repeat(6) {
            val legs = ArrayList<Leg>(3)
            var x = fx; var y = fy; var fromDir = fd
            while (true) {
                if (!drivable(d.type, x, y)) return null
                val opts = options(d, x, y, fromDir)
                // No legal move: pull over only when the sole way on is the way we came.
                val leg = if (opts.isEmpty()) {
                    // Any drivable neighbour other than the reverse means a way on exists, so this
                    // attempt is abandoned instead of pulling over.
                    val onward = (0..3).any { it != (fromDir + 2) % 4 && drivable(d.type, x + DX[it], y + DY[it]) }
                    if (onward) null else arrival(d, x, y, fromDir)
                } else pick(d, opts)
                leg ?: return@repeat
                // Pull the end of a leg back when its exit tile is not a plain straight.
                if (!leg.arrive && !straight(leg.exitX, leg.exitY)) {
                    val plentyRoom = straight(leg.tx - DX[leg.dir], leg.ty - DY[leg.dir])
                    // The setback is clamped to 0..0.5. For example, gate 0.6 with rear 0.3 and no
                    // straight behind gives 0.6 - 0.31 = 0.29.
                    leg.setback = maxOf(0f, minOf(0.5f, leg.move.gate - (if (plentyRoom) 0f else d.rear + 0.01f)))
                }
                // Only the terminal leg of a plan can carry a stop.
                if (!isBox(leg)) stopFor(d, leg)
                legs += leg; x = leg.exitX; y = leg.exitY; fromDir = leg.exitDir
                // The cap means a plan of four box legs is returned even though it still ends on a
                // box.
                if (!isBox(leg) || legs.size >= 4) return legs
            }
        }
        return null
    }

    /** Adds the key(s) of the road sub-tile under world point ([x], [y]): one quarter on a straight,
     *  all eight keys of the tile otherwise. */
    private fun keyAt(x: Float, y: Float, a: IntSet) {
        val ix = floor(x).toInt(); val iy = floor(y).toInt()
        if (!WorldMap.inMap(ix, iy) || !farm.isRoad(ix, iy)) return
        // Each tile owns eight consecutive keys starting at (n * ix + iy) * 8, so keys of
        // different tiles never collide while iy < n. A straight uses only keys 0–3, one per
        // quarter; any other road tile books all eight.
        val base = (n * ix + iy) * 8
        val px = x - ix - 0.5f; val py = y - iy - 0.5f
        val m = roadMask(ix, iy)
        // The doubled term uses py on one axis and px on the other, so the two straight
        // orientations number their quarters differently. For example, m == 5 with px = 0.2 and py
        // = -0.1 gives base + 1.
        if (m == 5) { a.add(base + 2 * (if (py > 0) 1 else 0) + (if (px > 0) 1 else 0)) }
        else if (m == 10) { a.add(base + 2 * (if (px > 0) 1 else 0) + (if (py > 0) 1 else 0)) }
        else for (k in 0 until 8) a.add(base + k)
    }

    /** The keys covered by each slice of a leg's move, computed once and cached on the leg. */
    private fun keysOf(leg: Leg): Array<IntArray> {
        leg.keys?.let { return it }
        val slices = leg.move.slices
        val all = Array(slices.size) { i ->
            one.clear()
            val fs = slices[i]
            var j = 1
            // fs[0] is the slice's s; the rest are local x, y pairs.
            while (j + 1 < fs.size) {
                keyAt(leg.wx(fs[j], fs[j + 1]), leg.wy(fs[j], fs[j + 1]), one)
                j += 2
            }
            val out = IntArray(one.size); var c = 0
            val it = one.iterator()
            while (it.hasNext) { out[c] = it.next(); c++ }
            out
        }
        leg.keys = all
        return all
    }

    /** The keys a drive still needs: from its position to the end of its legs, the last one up to its gate. */
    private fun needed(t: Drive, into: IntSet) {
        for (i in t.legs.indices) {
            val leg = t.legs[i]
            val from = if (i == 0) t.s else 0f
            // Clamping to `from` keeps the current slice booked when the drive is already past the
            // last gate.
            val to = if (i == t.legs.lastIndex) maxOf(leg.gate, from) else leg.move.len
            sliceKeys(leg, from, to, into)
        }
    }

    /** Add the keys of every slice of [leg] that lies in s ∈ [from, to]. */
    private fun sliceKeys(leg: Leg, from: Float, to: Float, into: IntSet) {
        // The lower bound reaches one SLICE behind `from` because keys are refreshed only every
        // 0.05 of travel. The slice just passed therefore stays booked until the next refresh.
        val slices = leg.move.slices; val ks = keysOf(leg); val end = to + 0.0001f
        for (i in slices.indices) {
            val s = slices[i][0]
            if (s < from - SLICE || s > end) continue
            for (k in ks[i]) into.add(k)
        }
    }

    /** Release the keys this mover holds but no longer needs. */
    private fun refresh(m: Mover) {
        val drive = m.drive ?: return
        tmp.clear(); needed(drive, tmp)
        val it = drive.keys.iterator()
        while (it.hasNext) {
            val k = it.next()
            if (k !in tmp) {
                // Only entries this mover holds are cleared from [held]. The key is dropped from
                // the drive's own set either way.
                if (held.get(k) === m) { held.remove(k); freed++ }
                it.remove()
            }
        }
    }

    private fun free(m: Mover, keys: IntSet): Boolean {
        val it = keys.iterator()
        // A key held by [m] itself counts as free.
        while (it.hasNext) { val h = held.get(it.next()); if (h != null && h !== m) return false }
        return true
    }

    private fun take(m: Mover, keys: IntSet) {
        val owned = m.drive!!.keys
        val it = keys.iterator()
        // Overwrites holders without checking, so callers must call free() first.
        while (it.hasNext) { val k = it.next(); held.put(k, m); owned.add(k) }
    }

    /** Follows the single road on from ([x], [y]) heading [dir]; true if it ends with no way on. */
    private fun deadEnd(t: VehicleType, x: Int, y: Int, dir: Int): Boolean {
        var cx = x; var cy = y; var d = dir
        // Walks at most 400 tiles. Returning to the start tile means a loop, which is not a dead
        // end.
        repeat(400) {
            var exits = 0; var next = -1
            for (k in 0..3) {
                if (k == (d + 2) % 4) continue
                if (drivable(t, cx + DX[k], cy + DY[k])) { exits++; next = k }
            }
            if (exits == 0) return true
            if (exits >= 2) return false
            cx += DX[next]; cy += DY[next]; d = next
            if (cx == x && cy == y) return false
        }
        return false
    }

    private val tmp = IntSet()

    /** Replan from the end of [leg] until a route whose keys are all free turns up; null if none does. */
    private fun clearWay(m: Mover, t: Drive, leg: Leg): List<Leg>? {
        repeat(10) {
            val legs = plan(t, leg.exitX, leg.exitY, leg.exitDir) ?: return null
            tmp.clear()
            chainKeys(t, legs, tmp)
            if (free(m, tmp)) return legs
        }
        return null
    }

    /** The held keys, with their holders, that stop [m] from booking its pending legs. */
    fun blockers(m: Mover): List<Pair<Int, Mover>> {
        val drive = m.drive ?: return emptyList()
        val p = drive.pending ?: return emptyList()
        val keys = IntSet()
        chainKeys(drive, p, keys)
        val out = ArrayList<Pair<Int, Mover>>()
        val it = keys.iterator()
        while (it.hasNext) {
            val k = it.next()
            val h = held.get(k)
            if (h != null && h !== m) out += Pair(k, h)
        }
        return out
    }

    /** Keys for appending [legs]: the rest of the current last leg past its gate, then each new leg,
     *  the final one up to its gate. */
    private fun chainKeys(drive: Drive, legs: List<Leg>, into: IntSet) {
        drive.legs.lastOrNull()?.let { sliceKeys(it, it.gate, it.move.len, into) }
        for (i in legs.indices) {
            val leg = legs[i]
            sliceKeys(leg, 0f, if (i == legs.lastIndex) leg.gate else leg.move.len, into)
        }
    }

    // ---- body: banding + settling ----
    private val one = IntSet()

    private fun body(mover: Mover, drive: Drive, dt: Float) {
        val b = drive.b
        // The steer angle's tangent is curvature times b. For example, k = 0.5 and b = 1 gives
        // atan(0.5) ≈ 0.46 rad, under MAX_STEER.
        val k = atan(drive.k * b)
        drive.steer = k.coerceIn(-MAX_STEER, MAX_STEER)
        val step = mover.v * dt; drive.odoR += step
        // The front wheel rolls a longer arc while steering; clamped so it cannot divide by ~0.
        drive.odoF += step / maxOf(0.3f, cos(k))
        // Pitch and roll chase their targets as a damped spring.
        val tPitch = (-mover.accel * PITCH).coerceIn(-0.06f, 0.07f)
        val tRoll = (drive.k * (mover.v * mover.v) * ROLL).coerceIn(-0.07f, 0.07f)
        // omega = SPRING and zeta = DAMPING. Since zeta < 1, the body overshoots slightly before
        // settling.
        val omega2 = SPRING * SPRING
        val twoZetaOmega = 2f * DAMPING * SPRING
        var rem = dt
        while (rem > 0f) {
            // A fixed 1/120 s substep keeps the explicit spring stable on long frames. dt = 0.02
            // runs as 0.0083, 0.0083 and 0.0033.
            val h = minOf(rem, 1f / 120f)
            drive.pitchV += (omega2 * (tPitch - drive.pitch) - twoZetaOmega * drive.pitchV) * h; drive.pitch += drive.pitchV * h
            drive.rollV += (omega2 * (tRoll - drive.roll) - twoZetaOmega * drive.rollV) * h; drive.roll += drive.rollV * h
            rem -= h
        }
        val tile = farm.roadKind(floor(mover.rx).toInt(), floor(mover.ry).toInt())
        // Rumble scales with the fraction of top speed. The 0.1 floor avoids division by zero, and
        // the road kind is clamped into the table.
        val amp = RUMBLE[tile.coerceIn(0, RUMBLE.size - 1)] * (mover.v / maxOf(0.1f, mover.speed)).coerceIn(0f, 1f)
        drive.heave = (0.6f * sin(drive.odoR * 31f) + 0.4f * sin(drive.odoR * 53f + 1.3f)) * amp

    }

    /** Lowers [cap] so the drive can slow to a comfortable cornering speed before each sharp bend
     *  within braking distance ahead. */
    private fun curveLimit(drive: Drive, v: Float, cap: Float): Float {
        // The horizon is braking distance plus 0.5 m. At v = 4 this is 16 / 4.8 + 0.5 ≈ 3.83 m.
        val horizon = v * v / (2f * BRAKE) + 0.5f
        var limit = cap
        var ahead = 0f
        for (i in 0 until drive.legs.size) {
            val leg = drive.legs[i]
            var s = if (i == 0) drive.s else 0f
            while (s <= leg.move.len && ahead <= horizon) {
                val c = abs(leg.move.curvature(s))
                // Curvature up to 0.05 (radius 20 and over) imposes no limit.
                if (c > 0.05f) {
                    val bend = sqrt(LATERAL / c)
                    // This is the speed that braking at BRAKE over `ahead` brings down to the bend
                    // speed. For c = 0.5, bend = √3 ≈ 1.73, and at ahead = 2 the limit is √(9.6 +
                    // 3) ≈ 3.55.
                    limit = minOf(limit, sqrt(ahead * (2f * BRAKE) + bend * bend))
                }
                s += 0.04f; ahead += 0.04f
            }
            if (ahead > horizon) break
        }
        return limit
    }

    /** Marks a stop on a plain straight leg that passes a placed object the vehicle type stops at;
     *  at most once per tile. */
    private fun stopFor(drive: Drive, leg: Leg) {
        val type = drive.type; if (type.stopSecs <= 0f) return
        if (leg.code != "S" || leg.arrive || crossing(leg.tx, leg.ty)) return
        val key = leg.tx * n + leg.ty
        // The same tile never gets two stops in a row.
        if (key == drive.lastStop) return
        for (k in 0..3) {
            val sg = farm.at(leg.tx + DX[k], leg.ty + DY[k])
            if (sg != null && type.stopAt(sg) && MathUtils.random() < 0.6f) {
                // Places the body's middle at s = 0.5. With length 0.8 and rear 0.2, mid is 0.2
                // and stopAt is 0.3.
                leg.stopAt = (0.5f - (drive.length / 2f - drive.rear)).coerceIn(0f, leg.gate); drive.lastStop = key; return
            }
        }
    }

    /** Distance to where the drive must stand: the last leg's gate, or with [coast] an earlier
     *  marked stop point. */
    private fun stopDistance(drive: Drive, coast: Boolean = true): Float {
        var d = 0f
        for (i in 0 until drive.legs.size) {
            val leg = drive.legs[i]; val a = if (i == 0) drive.s else 0f
            val end = leg.gate
            val isLast = i == drive.legs.lastIndex
            // With [coast], the first marked stop not yet passed (within 0.0001) wins.
            if (coast && leg.stopAt >= 0f && leg.stopAt >= a - 0.0001f) {
                // Final leg: stop at whichever comes first.
                val s = leg.stopAt
                return d + (if (isLast) minOf(s, end) else s) - a
            }
            if (isLast) return d + maxOf(0f, end - a)
            d += leg.move.len - a
        }
        return 0f
    }

    /** One frame of travel: booking the next legs, speed control, advancing along the legs,
     *  stops, parking, leaving and key upkeep. */
    fun drive(m: Mover, dt: Float) {
        val drive = m.drive ?: return
        // Fades out while leaving; at zero the mover is gone and all its keys are released.
        if (drive.leaving) { drive.alpha -= dt / FADE; m.v = 0f; if (drive.alpha <= 0f) { m.gone = true; release(m) }; return }
        if (drive.alpha < 1f) drive.alpha = minOf(1f, drive.alpha + dt / FADE)  // fade in
        if (m.stopFor > 0f) {
            m.stopFor -= dt; m.v = 0f; m.accel = 0f
            // Keep the body settling while held.
            body(m, drive, dt)
            return
        }
        // Plan ahead while there is still room to stop.
        run {
            val leg = drive.legs.last()
            if (!leg.arrive && !drive.blocked) {
                val sd = stopDistance(drive, false)
                // Plans the next legs once the distance left is within braking distance plus 0.6
                // m.
                if (drive.pending == null && sd < m.v * m.v / (2f * BRAKE) + 0.6f) {
                    drive.pending = plan(drive, leg.exitX, leg.exitY, leg.exitDir)
                    drive.tried = -1                        // new plan: try booking it at once
                    if (drive.pending == null) drive.blocked = true
                }
                drive.pending?.let { legs ->
                    // Standing still, only retry once some keys were freed.
                    val retry = drive.tried != freed || m.v >= 0.05f
                    drive.tried = freed
                    tmp.clear(); if (retry) chainKeys(drive, legs, tmp)
                    if (retry && free(m, tmp)) { take(m, tmp); drive.legs.addAll(legs); drive.pending = null; drive.waiting = 0f }
                    else if (m.v < 0.05f) {
                        drive.waiting += dt
                        // Stuck for a while: look for another route about once a second.
                        if (drive.waiting > 1.5f && drive.waiting % 1f < dt)
                            clearWay(m, drive, leg)?.let { drive.pending = it; drive.tried = -1 }
                        // After 16 s without booking, the drive gives up and leaves.
                        if (drive.waiting > 16f) drive.leaving = true
                    }
                }
            }
        }
        val speed = m.speed
        val ceiling = minOf(speed, curveLimit(drive, m.v, speed))
        val d = stopDistance(drive)
        // This is the speed from which braking at BRAKE stops HALT short of d. At d = 1.004 it is
        // √4.8 ≈ 2.19.
        val cap = minOf(ceiling, sqrt(maxOf(0f, d - HALT) * (2f * BRAKE)))
        val was = m.v
        // Slowing uses 1.4 × BRAKE so a speed above the cap is pulled down faster than the cap
        // falls.
        m.v = if (m.v < cap) minOf(cap, m.v + dt * ACCEL) else maxOf(cap, m.v - BRAKE * 1.4f * dt)
        if (d <= HALT) m.v = 0f; m.accel = if (dt > 0f) (m.v - was) / dt else 0f

        // Advance s, never past the stop point.
        var move = minOf(m.v * dt, maxOf(0f, d))
        while (move > 0f) {
            val leg = drive.legs[0]; val room = leg.move.len - drive.s
            // The last leg is never removed; s is clamped to its length instead.
            if (move < room || drive.legs.size == 1) { drive.s = minOf(leg.move.len, drive.s + move); break }
            move -= room; drive.legs.removeAt(0); drive.s = 0f
        }
        val leg = drive.legs[0]

        if (m.v < 0.05f) {
            var ahead = 0f
            for (i in 0 until drive.legs.size) {
                val h = drive.legs[i]; val a = if (i == 0) drive.s else 0f
                if (h.stopAt >= 0f && h.stopAt >= a - 0.008f) {
                    if (h.stopAt + ahead - a <= 0.008f) {
                        // Held for the type's stopSecs, or 0 with no type.
                        m.stopFor = m.type?.stopSecs ?: 0f; h.stopAt = -1f   // consume, or it would re-apply every frame
                    }
                    break                                     // first stop point wins
                }
                ahead += h.move.len - a
                // Only stop points within 0.008 ahead are considered.
                if (ahead > 0.008f) break
            }
        }
        // standing at the end of the plan
        if (drive.legs.size == 1 && (leg.arrive || drive.blocked) && drive.s >= leg.gate - 0.008f) {
            drive.parked += dt
            if (drive.parked > PARK) drive.leaving = true
        }
        if (drive.blocked && drive.waiting > 16f) drive.leaving = true
        if (drive.blocked && m.v < 0.05f) drive.waiting += dt
        place(m, dt)

        // Release keys left behind, at most once per SLICE of travel on the same leg.
        if (drive.keysLeg === leg && abs(drive.s - drive.keysAt) < SLICE) return
        refresh(m); drive.keysAt = drive.s; drive.keysLeg = leg
    }

    /** Pose the mover at its drive's position on the current leg. */
    private fun place(mover: Mover, dt: Float) {
        val drive = mover.drive ?: return
        drive.legs[0].pose(drive.s, pose)
        drive.x = pose[0]
        drive.y = pose[1]
        drive.h = pose[2]
        drive.k = pose[3]
        val hx = cos(drive.h)
        val hy = sin(drive.h)
        mover.x = drive.x
        mover.y = drive.y
        mover.hx = hx
        mover.hy = hy
        // The offset from the pose point to the body's middle. With length 0.8 and rear 0.2 the
        // middle sits 0.2 ahead.
        val mid = drive.length / 2f - drive.rear
        mover.rx = hx * mid + drive.x
        mover.ry = mid * hy + drive.y
        // Snaps the heading to its dominant axis; an exact diagonal goes to the y axis.
        mover.dx = if (abs(hx) > abs(hy)) (if (hx > 0f) 1 else -1) else 0
        mover.dy = if (!(abs(hx) > abs(hy))) (if (hy > 0f) 1 else -1) else 0
        if (dt > 0f) body(mover, drive, dt)
    }

    /** Put a mover on one of [tiles] with a plan whose keys are all free; up to 24 random tries. */
    fun spawn(m: Mover, tiles: List<Int>): Boolean {
        val t = m.drive ?: return false
        repeat(24) {
            // Tile cells are encoded as x * n + y, the same index stopFor uses.
            val cell = tiles.random(); val x = cell / n; val y = cell % n
            val dir = MathUtils.random(3)
            // The tile behind must be drivable too, so the vehicle does not appear facing out of a
            // dead end.
            if (!drivable(t.type, x, y) || !drivable(t.type, x - DX[dir], y - DY[dir])) return@repeat
            val legs = plan(t, x, y, dir) ?: return@repeat
            // A plan that starts by pulling over is rejected.
            if (legs.first().arrive) return@repeat
            tmp.clear()
            for (i in legs.indices) {
                val leg = legs[i]
                sliceKeys(leg, 0f, if (i == legs.lastIndex) leg.gate else leg.move.len, tmp)
            }
            if (free(m, tmp)) {
                take(m, tmp)
                t.legs.clear()
                t.legs.addAll(legs)
                t.s = 0f
                place(m, 0f)
                return true
            }
        }
        return false
    }

    /** Release every key the mover holds. */
    fun release(m: Mover) {
        val drive = m.drive ?: return
        val it = drive.keys.iterator()
        while (it.hasNext) { val k = it.next(); if (held.get(k) === m) held.remove(k) }
        // Counts as a release so waiting drives retry their booking.
        drive.keys.clear(); freed++
    }
}
