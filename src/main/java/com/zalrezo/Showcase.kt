package com.zalrezo

import com.badlogic.gdx.Gdx
import java.util.ArrayList
import java.util.HashMap

/**
 * Dresses a farm at [LEVEL] to look like a developed settlement with industry, animals and
 * planted fields. Places buildings outward from the middle, sets them running, then lifts Xp
 * onto that level.
 */
object Showcase {
    const val LEVEL = 35

    /** True if a road lies on or right around the building's footprint. */
    private fun nearRoad(farm: Farm, d: BuildingDef, x: Int, y: Int): Boolean {
        // The inclusive ranges add a one-tile border on every side.
        for (tx in x - 1..x + d.w) {
            for (ty in y - 1..y + d.d) {
                if (farm.isRoad(tx, ty)) return true
            }
        }
        return false
    }
    /** The buildings of one category, highest level first. */
    private fun ofCat(all: List<BuildingDef>, cat: Cat): List<BuildingDef> =
        all.filter { it.cat == cat }.sortedByDescending { it.level }

    private fun put(map: HashMap<String, Int>, farm: Farm, d: BuildingDef, x: Int, y: Int, flip: Boolean): Placed {
        // Counted before placing so room() sees this building straight away.
        map[d.id] = (map[d.id] ?: 0) + 1
        val p = farm.place(d.id, x, y)
        p.flip = flip
        // Fruit started a day ago, so it is ready to pick.
        if (d.orchard != null) farm.startFruit(p, Clock.now() - 86_400_000L)
        return p
    }

    private fun room(map: HashMap<String, Int>, farm: Farm, d: BuildingDef): Boolean =
        (map[d.id] ?: 0) < farm.limitFor(d)

    /**
     * Place [d] at the first spot in [spots] from index [from] that it fits, returning what went
     * in - or null when nowhere is left.
     */
    private fun tryPlace(
        spots: ArrayList<IntArray>,
        farm: Farm,
        map: HashMap<String, Int>,
        d: BuildingDef,
        needRoad: Boolean,
        from: Int = 0,
    ): Placed? {
        // Built-on spots stay in the list; fits() is what skips them on later calls.
        for (i in from until spots.size) {
            val (x, y) = spots[i]
            if (!farm.fits(d, x, y)) continue
            if (needRoad && !nearRoad(farm, d, x, y)) continue
            // Deterministic flip for roughly a third of the spots.
            return put(map, farm, d, x, y, (x + y) % 3 == 0)
        }
        return null
    }

    fun grow(farm: Farm, startBarn: Int, now: Long) {
        // The rings spread from here - roughly the middle of the map.
        val cx = 40f; val cy = 32f
        // Level, coins and cash; the tutorial is done and the shop has been seen.
        farm.addXp(Content.xpAt(LEVEL) - farm.xp)
        // Adds a fifth of xpForLevel() on top of the level's threshold, so the bar is not at its
        // very start.
        farm.addXp(farm.xpForLevel() / 5)
        // Clears level-ups queued by the Xp jumps above.
        farm.pendingLevelUps = 0
        farm.tutorial = 99
        farm.shopSeenLevel = LEVEL
        farm.coins = 48_260
        farm.cash = 214

        // Restore ruined buildings that are restorable by this level.
        for (p in farm.placed) if (p.ruined && p.def.restore != null && p.def.level <= LEVEL) {
            p.ruined = false
        }
        // Unlock the plots nearest the middle.
        for (pl in WorldMap.plots.sortedBy { (it.sx - cx) * (it.sx - cx) + (it.sy - cy) * (it.sy - cy) }
            .take(startBarn)) farm.unlockedPlots += pl.id

        val counts = HashMap<String, Int>()
        // Seeded with what is already placed, so limits count existing buildings as well as new
        // ones.
        for (p in farm.placed) counts[p.type] = (counts[p.type] ?: 0) + 1

        val pool = Content.buildings.values.filter {
            it.level <= LEVEL && !it.event && it.restore == null
                && it.cat != Cat.CORE && !it.isField
        }

        // Free land off the road, nearest the middle first.
        val free = ArrayList<IntArray>()
        val size = WorldMap.size
        for (x in 0 until size) for (y in 0 until size) {
            if (farm.unlocked(x, y) && !farm.isRoad(x, y)) free += intArrayOf(x, y)
        }
        free.sortBy { (it[0] - cx) * (it[0] - cx) + (it[1] - cy) * (it[1] - cy) }

        // Factories beyond the innermost third first, then anywhere.
        val near = free.size / 3
        for (d in ofCat(pool, Cat.FACTORY)) {
            while (room(counts, farm, d)) {
                // A second pass from 0 reopens the inner third; break when neither pass fits,
                // since counts only grow on a placement.
                if (tryPlace(free, farm, counts, d, needRoad = true, from = near) == null &&
                    tryPlace(free, farm, counts, d, needRoad = true) == null
                ) break
            }
        }

        // Animal housing, one of each kind that has room.
        for (d in ofCat(pool, Cat.FARM).filter { it.animal != null }) {
            if (room(counts, farm, d)) if (tryPlace(free, farm, counts, d, needRoad = true, from = near) == null) {
                tryPlace(free, farm, counts, d, needRoad = true)
            }
        }

        // Production fields, planted.
        val field = Content.building("field")
        val crops = Content.crops.values.filter { it.level <= LEVEL }.sortedBy { it.level }
        var fieldsPlaced = 0
        var cursor = free.size / 4
        // The cap is checked once per square of four, so it allows exactly eight squares, and the
        // innermost quarter of free land is skipped.
        while (cursor < free.size && fieldsPlaced < 32) {
            val (x, y) = free[cursor]; cursor++
            if (!farm.fits(field, x, y)) continue
            // Four fields in a square need room.
            if (!farm.fits(field, x + 2, y) || !farm.fits(field, x, y + 2) ||
                !farm.fits(field, x + 2, y + 2)) continue
            // At least one corner beside the road.
            if (!nearRoad(farm, field, x, y) && !nearRoad(farm, field, x + 2, y + 2)) continue

            // Each square of four shares one crop, since fieldsPlaced / 4 is fixed within it;
            // stepping seven through the list varies neighbours, e.g. squares 0, 1 and 2 take
            // crops 3, 10 and 17, each modulo the crop count.
            val crop = crops[(fieldsPlaced / 4 * 7 + 3) % crops.size]
            for (corner in 0 until 4) {
                // The four offsets are (0,0), (2,0), (0,2) and (2,2).
                val fx = x + (corner % 2) * 2
                val fy = y + (corner / 2) * 2
                val p = put(counts, farm, field, fx, fy, flip = false)
                p.crop = crop.id
                p.growMs = (crop.minutes * 60000).toLong()
                // Most are ready, some are mid-grow.
                p.plantedAt = now - when {
                    // Every third field counted across all squares (2, 5, 8, …) is half grown.
                    fieldsPlaced % 3 == 2 -> p.growMs / 2          // still growing
                    else -> p.growMs + 60_000                      // ready to harvest
                }
                fieldsPlaced++
            }
        }
        // A field placed earlier has no crop yet - give every field one.
        farm.placed.filter { it.def.isField && it.crop == null }.forEach { p ->
            val crop = crops[(p.x + p.y) % crops.size.coerceAtMost(4)]
            p.crop = crop.id; p.growMs = (crop.minutes * 60000).toLong()
            p.plantedAt = now - p.growMs - 60_000
        }

        // Specials once each, community buildings while there is room.
        for (d in ofCat(pool, Cat.SPECIAL)) {
            if (room(counts, farm, d)) tryPlace(free, farm, counts, d, needRoad = true)
        }
        for (d in ofCat(pool, Cat.COMMUNITY)) {
            while (room(counts, farm, d)) {
                if (tryPlace(free, farm, counts, d, needRoad = true) == null) break
            }
        }

        // Houses, up to 48 in all.
        var housesPlaced = 0
        for (d in ofCat(pool, Cat.HOUSE)) {
            while (room(counts, farm, d) && housesPlaced < 48) {
                if (tryPlace(free, farm, counts, d, needRoad = true) == null) break
                housesPlaced++
            }
        }

        // A sprinkling of small decorations.
        val decors = ofCat(pool, Cat.DECOR).filter { it.w <= 2 && it.d <= 2 }
        var decorIndex = 0
        // Step every seven tiles round the ring - not at random, and not packed together.
        for (at in 0 until free.size step 7) {
            if (decors.isEmpty()) break
            val d = decors[decorIndex % decors.size]
            val (x, y) = free[at]
            if (room(counts, farm, d) && farm.fits(d, x, y) && nearRoad(farm, d, x, y)) {
                put(counts, farm, d, x, y, at % 2 == 0)
                decorIndex++
            } else if (at % 3 == 0) {
                // Failed spots at every 21st tile still move on to the next decoration, so one
                // that never fits cannot stall the rest.
                decorIndex++
            }
        }

        // Full pens and hives.
        for (p in farm.placed) for (a in p.animals) { a.fedAt = now - 1; a.readyAt = now - 1 }

        // Running makers, and goods waiting on their shelves.
        for (p in farm.placed) {
            if (!p.def.makes) continue
            val avail = p.def.recipes.filter { it.level <= LEVEL }
            if (avail.isEmpty()) continue
            // The first job started a minute ago and the second begins when it ends; with one
            // recipe it runs twice.
            var t = now - 60_000L
            repeat(2) { i ->
                val r = avail[i % avail.size]
                val duration = (r.minutes * 60000).toLong()
                p.jobs += Job(r.product, t, t + duration)
                t += duration
            }
            p.shelf += avail[0].product
            if (avail.size > 1) p.shelf += avail[1].product
        }

        // Some stock of everything that can be produced.
        for (kind in farm.producible(now)) farm.add(kind, (kind.hashCode() and 7) + 3)

        // Enough barn levels to leave room.
        while (farm.freeSpace() < 200) farm.barnLevel++

        // Fresh orders.
        farm.orders.clear()
        farm.refillOrders(now)

        // Bigger orders first.
        farm.orders.sortByDescending { it.items.size }

        // Log what was placed and where.
        for (p in farm.placed) if (p.def.cat != Cat.DECOR) {
            Gdx.app.log("showcase", "${p.def.cat} ${p.type} ${p.x},${p.y} ${p.def.w}x${p.def.d}${p.crop?.let { " $it" } ?: ""}")
        }
    }
}
