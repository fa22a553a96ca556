package com.zalrezo

import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.utils.IntMap
import kotlin.math.abs
import kotlin.math.max

class Ambient(
    private val farm: Farm,
) {
    val movers = ArrayList<Mover>()
    val puffs  = ArrayList<Puff>()

    // A villager leaving Life walks on from the given spot, if it is a road.
    val life = Life(farm).apply {
        rejoin = { variant, x, y ->
            val gx = x.toInt()
            val gy = y.toInt()
            if (farm.isRoad(gx, gy)) {
                // Kind Mover.WALKER marks a walker. It is centred on its tile with +.5, as every walker is.
                val m = Mover(Mover.WALKER, variant, gx + .5f, gy + .5f, Townsfolk.speed(variant))
                pickWalker(m)
                movers.add(m)
            }
        }
    }

    // Which mover holds each road tile; shared with Traffic.
    private val held = IntMap<Mover>()

    val traffic = Traffic(farm, held)

    /** All open road/path tiles – used to spawn walkers everywhere. */
    private fun getRoadTiles() = (WorldMap.roads + farm.userRoads).filter {
        // Tiles are packed as x * WorldMap.size + y, so with a size of 64, tile 130 is x 2, y 2.
        farm.isRoad(it / WorldMap.size, it % WorldMap.size)
    }

    /** Street vehicle types this farm can show right now. */
    private fun carTypes() = TYPES.filter {
        // minTown is checked against the number of placed items. A type with needs appears only
        // once that item is on the farm.
        !it.farmTracks && it.minTown <= farm.placed.size &&
            hasArt(it.id) && (it.needs == null || farm.find(it.needs) != null)
    }

    /** Road tiles for street traffic. */
    private var street: List<Int> = emptyList()

    /** Vehicles waiting to come back, with the seconds left to wait. */
    private val due = ArrayList<Pair<Float, VehicleType>>()

    /** Farm-track tiles, driven only by farm vehicles. */
    private var track: List<Int> = emptyList()

    /** Drop an exhaust puff behind a fuel-burning vehicle now and then. */
    private fun exhaust(m: Mover, dt: Float) {
        val type = m.type ?: return
        // At the cap no puff is added and the timer is left alone, so a puff comes out as soon as
        // there is room.
        if (type.electric || puffs.size >= MAX_PUFFS) return
        val loading = m.accel > 0.4f && m.v < m.speed * 0.7f            // pulling away
        val idling = m.v < 0.05f                                        // standing still
        m.puffIn -= dt
        if (m.puffIn > 0f) return
        // The interval is jittered by 0.8 to 1.25, so a stack puffs every 0.256 to 0.4 s.
        m.puffIn = when {
            type.stack -> 0.32f          // tall stack = steady smoke
            loading    -> 0.12f          // pulling away
            idling     -> 1.10f          // engine ticking over
            else       -> 0.55f          // cruising along the road
        } * MathUtils.random(.80f, 1.25f)
        // A stack puffs near the front, at 12% of the length. Other vehicles puff from the tail: a
        // 0.56 sedan puffs 0.29 tiles behind its centre.
        val back = type.len * (if (type.stack) 0.12f else 0.52f)
        puffs.add(Puff(
            m.rx - m.hx * back, m.ry - m.hy * back,
            if (type.stack) 34f else 4f, 0f,
            if (type.stack) 1.6f else 0.9f,
            (if (type.stack) 13f else if (loading) 11f else 8f) *
                (if (type.big) 1.25f else 1f),
            type.stack))
    }

    /** Weighted random pick; null when nothing has any weight. */
    private fun pick(list: List<VehicleType>): VehicleType? {
        val total = list.sumOf { it.weight.toDouble() }.toFloat()
        if (total <= 0f) return null
        var r = MathUtils.random(total)
        // Because of float rounding r can stay just above zero after the loop, so the last type is
        // the fallback.
        for (t in list) { r -= t.weight; if (r <= 0f) return t }
        return list.last()
    }

    fun populate() {
        movers.clear(); puffs.clear(); held.clear()
        // distinct() keeps a tile that is in both road lists from being picked twice as often.
        val tiles = getRoadTiles().distinct()
        if (tiles.isEmpty()) return

        // whoever is out walking right now, bounded so a huge farm stays cheap
        val pop = farm.popNow(System.currentTimeMillis())
        // With pop 60 this gives 16 walkers. With pop 300 it gives 56, capped to 40.
        val walkers = (6 + pop / 6).coerceAtMost(40)
        repeat(walkers) { spawnWalker(tiles.random()) }

        // Road-bound traffic: kept sparse, and only types whose art is drawn.
        val cars = (4 + farm.placed.size / 12).coerceAtMost(16)
        val W = WorldMap.size
        due.clear()

        // Street traffic stays on the street; only farm vehicles use the farm track.
        street = tiles.filter { Farm.farmTrack(farm.roadKind(it / W, it % W)) == false }
        track  = tiles.filter { Farm.farmTrack(farm.roadKind(it / W, it % W)) == true }

        // When no type qualifies, only this car is skipped. Its spawn is not queued for later.
        repeat(cars) { spawnVehicle(pick(carTypes()) ?: return@repeat, delay = false) }
        if (track.isNotEmpty() && hasArt(TRACTOR.id)) {
            // a bigger farm gets a second tractor
            repeat(if (farm.placed.size > 30) 2 else 1) { spawnVehicle(TRACTOR, delay = false) }
        }
    }

    /**
     * The argument is a packed tile index, not an x.
     */
    private fun spawnWalker(tile: Int) {
        val k = MathUtils.random(9)
        val m = Mover(
            Mover.WALKER, k,
            tile / WorldMap.size + .5f,
            tile % WorldMap.size + .5f,
            Townsfolk.speed(k))
        pickWalker(m)
        movers.add(m)
    }

    private fun spawnVehicle(type: VehicleType, delay: Boolean): Boolean {
        val paths = TrafficPaths.of(type.id) ?: return false        // no paths for this type
        val tiles = if (type.farmTracks) track else street
        if (tiles.isEmpty()) return false
        val variant = MathUtils.random(3)
        val m = Mover(1, variant, 0f, 0f,
            type.speed * MathUtils.random(.9f, 1.05f))
        m.type = type
        val rig = VehicleRigs.of(type.id)
        // A delayed respawn starts faded; the first batch is fully visible at once.
        val drive = Drive(type, paths, rig)
        if (!delay) drive.alpha = 1f
        m.drive = drive
        // A vehicle that Traffic cannot place is dropped and never added to movers.
        if (!traffic.spawn(m, tiles)) return false
        movers.add(m)
        return true
    }

    fun update(dt: Float) {
        for (m in movers) {
            // a mover with a lifetime is gone once it runs out
            if (m.ttl > 0f) { m.ttl -= dt; if (m.ttl <= 0f) m.gone = true }
            if (m.honk > 0f) m.honk = max(0f, m.honk - dt)
            if (m.kind != Mover.WALKER) {
                traffic.drive(m, dt)
                // a vehicle that left comes back after a few seconds
                if (m.gone) {
                    // A vehicle with no type comes back as a tractor.
                    due.add(MathUtils.random(2f, 6f) to (m.type ?: TRACTOR))
                } else exhaust(m, dt)
                continue
            }
            m.anim += m.speed * dt
            // A walker with no way to go tries again on every frame.
            if (m.dx == 0 && m.dy == 0) { pickWalker(m); continue }

            val tx = m.tx + .5f; val ty = m.ty + .5f
            val step = m.speed * dt
            val dxp = tx - m.x; val dyp = ty - m.y
            // Snapping to the target when within one step stops the walker overshooting and
            // jittering around the tile centre.
            if (abs(dxp) + abs(dyp) <= step) {
                m.x = tx; m.y = ty; pickWalker(m)
            } else {
                m.x += Math.signum(dxp) * step
                m.y += Math.signum(dyp) * step
            }
        }
        // Eased draw position, after movement so each sprite glides
        // smoothly across the whole tile rather than snapping at turns.
        for (m in movers) if (m.kind == Mover.WALKER) m.ease(dt, 9f)
        // Free the tiles held by vehicles that are gone...
        for (m in movers) if (m.gone && m.kind != Mover.WALKER) traffic.release(m)
        // ...then drop everyone who is gone.
        movers.removeAll { it.gone }
        // vehicle respawns on a timer
        if (due.isNotEmpty()) {
            val it = due.listIterator()
            while (it.hasNext()) {
                val (wait, type) = it.next()
                if (wait - dt > 0f) { it.set(wait - dt to type); continue }
                // farm vehicles come back as themselves, street vehicles
                // as a fresh random traffic pick
                val again = if (type.farmTracks) type else pick(carTypes())
                // again is null when no street type qualifies now, so the old type is kept.
                val retyped = again ?: type            // never silently lose a car
                // spawnVehicle adds only to movers, so changing due through the iterator here is
                // allowed.
                if (spawnVehicle(retyped, delay = true)) it.remove()
                else it.set(1f to type)                // could not spawn: try again in a second
            }
        }
        // age and lift the exhaust puffs
        val it = puffs.iterator()
        while (it.hasNext()) {
            val p = it.next()
            p.age += dt; if (p.age >= p.life) { it.remove(); continue }
            p.lift += dt * (if (p.dark) 30f else 14f)
        }
        // Let Life advance its visitors.
        life.update(dt, System.currentTimeMillis())
    }

    /** Choose the next road tile for a walker, or send it indoors for a visit. */
    private fun pickWalker(m: Mover) {
        val cx = m.tx; val cy = m.ty

        // Now and then a walker may step indoors for a visit
        if (m.ttl < 0f && MathUtils.random() < 0.18f
            && life.tryVisit(m.variant, cx, cy,
                             m.gx(), m.gy(), System.currentTimeMillis())) {
            m.gone = true; return
        }

        val options = ArrayList<IntArray>(4)
        for ((dx, dy) in DIRS) if (farm.isRoad(cx + dx, cy + dy)) options.add(intArrayOf(dx, dy))
        if (options.isEmpty()) { m.dx = 0; m.dy = 0; return }
        // any way but straight back, unless that is the only way
        val notBack = options.filterNot { it[0] == -m.dx && it[1] == -m.dy }
        // An empty notBack means the only way out is back, so options[0] is that way.
        val pick = if (notBack.isEmpty()) options[0] else notBack.random()
        m.dx = pick[0]; m.dy = pick[1]
        m.tx = cx + m.dx; m.ty = cy + m.dy
    }

    companion object {
        const val MAX_PUFFS = 80

        /** Tells whether a vehicle type id has art to draw; by default all do. */
        var hasArt: (String) -> Boolean = { true }

        private val DIRS = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)

        /**
         * With weight 0 the weighted pick never returns the tractor. It is spawned by itself on
         * the track.
         */
        val TRACTOR = VehicleType("tractor", 0.70f, 0f, stack = true, len = 0.48f, farmTracks = true)

        val TYPES = listOf(
            VehicleType("sedan", 1.5f, 5f, len = 0.56f),
            VehicleType("hatch", 1.45f, 5f, len = 0.5f),
            VehicleType("taxi", 1.6f, 3f, len = 0.56f),
            VehicleType("pickup", 1.35f, 2f, len = 0.6f),
            VehicleType("delivery_van", 1.3f, 2f, big = true, len = 0.6f),
            VehicleType("bus", 1.15f, 1.6f, stopSecs = 2.6f, stopAt = ::home,
                big = true, minTown = 25, len = 0.8f),
            VehicleType("garbage_truck", 1f, 0.9f, stopSecs = 1.4f, stopAt = ::home,
                big = true, minTown = 30, len = 0.76f),
            VehicleType("ice_cream_van", .95f, 0.8f, stopSecs = 3.2f, stopAt = ::park,
                big = true, minTown = 20, len = 0.62f),
            VehicleType("police", 1.8f, 0.8f, minTown = 20, len = 0.56f, siren = true),
            VehicleType("ambulance", 1.85f, 0.5f, big = true, minTown = 35, len = 0.64f, siren = true),
            VehicleType("fire_truck", 1.7f, 0.35f, big = true, minTown = 45, len = 0.8f, siren = true),
            VehicleType("e_car", 1.55f, 4f, len = 0.54f, electric = true, needs = "ev_hub"),
            VehicleType("e_pod", 1.1f, 2.5f, len = 0.44f, electric = true, needs = "ev_hub"),
            VehicleType("e_bus", 1.15f, 1.2f, stopSecs = 2.6f, stopAt = ::home,
                big = true, len = 0.8f, electric = true, needs = "ev_hub"),
            TRACTOR,
        )

        private fun home(p: Placed) = p.def.cat == Cat.HOUSE
        private fun park(p: Placed): Boolean =
            p.def.cat == Cat.DECOR && listOf("park", "fountain", "playground", "bench", "gazebo", "pool")
                .any { p.type.contains(it) }
    }
}
