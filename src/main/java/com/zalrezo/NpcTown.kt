package com.zalrezo

import java.util.ArrayList
import java.util.LinkedHashMap
import kotlin.random.Random

// builds a ready-made farm for an npc town.

object NpcTown {
    // share of the building budget per category, by town style.
    private val WEIGHTS: Map<String, Map<String, Float>> = mapOf(
        "farm" to mapOf("field" to .34f, "farm" to .14f, "house" to .20f, "community" to .08f, "factory" to .10f, "decor" to .12f, "special" to .02f),
        "factory" to mapOf("field" to .16f, "farm" to .08f, "house" to .22f, "community" to .10f, "factory" to .30f, "decor" to .10f, "special" to .04f),
        "garden" to mapOf("field" to .12f, "farm" to .06f, "house" to .26f, "community" to .12f, "factory" to .08f, "decor" to .34f, "special" to .02f),
        "city" to mapOf("field" to .08f, "farm" to .04f, "house" to .42f, "community" to .24f, "factory" to .10f, "decor" to .10f, "special" to .02f),
        "starter" to mapOf("field" to .30f, "farm" to .12f, "house" to .30f, "community" to .10f, "factory" to .10f, "decor" to .08f),
        "mixed" to mapOf("field" to .18f, "farm" to .08f, "house" to .28f, "community" to .14f, "factory" to .14f, "decor" to .14f, "special" to .04f),
        "grand" to mapOf("field" to .16f, "farm" to .07f, "house" to .30f, "community" to .16f, "factory" to .14f, "decor" to .13f, "special" to .04f),
    )

    private val CENTRE = Pair(36, 34)    // the town centre
    private val FARM_SIDE = Pair(27, 34)  // where fields and farms cluster

    // how many buildings of category `c` the total budget allows.
    private fun count(budget: Int, w: Map<String, Float>, c: String): Int {
        // truncates toward zero, so with a budget of 60 and a weight of .34 this gives 20; a
        // category missing from the style, such as "special" under "starter", gives 0.
        return (budget * (w[c] ?: 0f)).toInt()
    }

    // true if a road touches the ring around an r-by-r footprint at (x, y).
    private fun byRoad(farm: Farm, x: Int, y: Int, r: Int): Boolean {
        // the ring is one tile outside the footprint, corners included; for r = 2 that is the 12
        // border tiles of a 4-by-4 square.
        for (dx in -1..r) for (dy in -1..r) if ((dx == -1 || dy == -1 || dx == r || dy == r) && farm.isRoad(x + dx, y + dy)) return true
        return false
    }

    private fun dist(a: Pair<Int, Int>, b: Pair<Int, Int>): Int {
        return Math.abs(a.first - b.first) + Math.abs(a.second - b.second)
    }

    // walks the ranked points and tries a random building from `pool` at each,
    // until `count` are placed. `accept` may refuse a building at a point.
    private fun placeSome(
        rng: Random,
        farm: Farm,
        pool: List<BuildingDef>,
        count: Int,
        points: List<Pair<Int, Int>>,
        accept: (BuildingDef, Int, Int) -> Boolean = { _, _, _ -> true },
    ): List<Placed> {
        val placed = ArrayList<Placed>()
        if (pool.isEmpty() || count <= 0) return placed
        for (p in points) {
            val x = p.first
            val y = p.second
            if (placed.size >= count) break
            // a building is drawn at every point, even one that is then refused or doesn't fit, so
            // refusals still consume randomness.
            val def = pool[rng.nextInt(pool.size)]
            if (!accept(def, x, y)) continue
            // the pool was gathered before anything was placed, so this is what keeps buildings
            // from overlapping.
            if (!farm.fits(def, x, y)) continue
            placed.add(farm.place(def.id, x, y))
        }
        return placed
    }

    // Builds an npc's farm at `level`, laid out by `style`.
    fun generate(level: Int, seed: Long, style: String = "mixed"): Farm {
        val now = Clock.now()
        val farm = Farm(seed)
        farm.newGame(now)
        farm.level = level
        farm.coins = 1_073_741_823
        farm.cash = 10_000
        farm.tutorial = 99

        val rng = Random(seed)
        val target = 1 + level / 3 // npc land grows with its level
        val cx = (WorldMap.sx0 + WorldMap.sx1) / 2f
        val cy = (WorldMap.sy0 + WorldMap.sy1) / 2f
        farm.unlockedPlots.addAll(WorldMap.plots.sortedBy { Math.abs((it.x0 + it.x1) / 2f - cx) + Math.abs((it.y0 + it.y1) / 2f - cy) }.take(minOf(target, WorldMap.plots.size)).map { it.id })

        for (b in farm.placed) {
            if (b.def.level <= level) b.ruined = false
        }
        farm.barnLevel = 1 + level / 8

        // an unknown style falls back to "mixed".
        val w: Map<String, Float> = WEIGHTS.getOrDefault(style, WEIGHTS.getValue("mixed"))
        // for example, level 10 gives 18 + 14 = 32 buildings; the cap of 170 is reached from level
        // 109.
        val count = minOf(170, (18 + level * 1.4f).toInt())
        val byCat = Content.buildings.values.filter { it.level <= level && !it.isField && it.cat != Cat.CORE }.groupBy { it.cat }

        // the buildable pool — every unlocked tile of terrain 2 without a road.
        val pool = ArrayList<Pair<Int, Int>>()
        for (ix in 0..<WorldMap.size) for (iy in 0..<WorldMap.size) if (farm.unlocked(ix, iy) && WorldMap.terrainAt(ix, iy) == 2 && !farm.isRoad(ix, iy)) pool.add(Pair(ix, iy))

        val salt = LinkedHashMap<Pair<Int, Int>, Int>()
        // salt and every later draw come from the one seeded `rng` in a fixed order, so the same
        // seed rebuilds the same town; adding or reordering draws changes the whole layout.
        for (p in pool) salt[p] = rng.nextInt(0, 6)

        // fields, each planted with one of the highest crops at a random growth stage.
        run {
            val plants = Content.crops.values.filter { it.level <= level }.sortedWith { a, b -> Integer.compare(b.level, a.level) }.take(6)
            val bases = ArrayList<Pair<Int, Int>>()
            for (p in pool) if (p.first % 2 == 0 && p.second % 2 == 0 && p.first < 34) bases.add(p)
            // salt / 3 is only 0 or 1, so fields stay packed near FARM_SIDE; animal farms get the
            // full 0..5 jitter.
            bases.sortWith { a, b -> Integer.compare(dist(a, FARM_SIDE) + salt[a]!! / 3, dist(b, FARM_SIDE) + salt[b]!! / 3) }
            for (c in placeSome(rng, farm, listOf(Content.building("field")), count(count, w, "field"), bases)) {
                // needs at least one crop at or below `level`, because nextInt(0, 0) throws.
                val crop = plants[rng.nextInt(0, plants.size)]
                c.crop = crop.id
                // planted 0.2 to 1.6 growth times ago, so some fields are ready and some are still
                // growing; for a 10-minute crop that is 2 to 16 minutes ago.
                c.plantedAt = now - (rng.nextDouble(.2, 1.6) * (crop.minutes * 60_000).toLong()).toLong()
            }
        }

        // animal farms, fed at staggered times.
        for (b in placeSome(rng, farm, byCat[Cat.FARM].orEmpty().filter { it.animal != null }, count(count, w, "farm"), pool.sortedWith { a, b -> Integer.compare(dist(a, FARM_SIDE) + salt[a]!!, dist(b, FARM_SIDE) + salt[b]!!) })) {
            for (a in b.animals) {
                a.fedAt = now - rng.nextLong(1L, 3_600_000L)
                a.readyAt = a.fedAt + (b.def.animal!!.minutes * 60_000L).toLong()
            }
        }

        // orchards at random growth stages; about one in eight is left bare.
        for (b in placeSome(rng, farm, byCat[Cat.FARM].orEmpty().filter { it.orchard != null }, count(count, w, "farm") * 3, pool.filter { it.first % 2 == 1 }.sortedWith { a, b -> Integer.compare(salt[a]!! + dist(a, FARM_SIDE), salt[b]!! + dist(b, FARM_SIDE)) })) {
            farm.startFruit(b, now)
            b.plantedAt = now - (b.growMs * rng.nextDouble(.3, 1.5)).toLong()
            if (rng.nextInt(0, 8) == 0) b.crop = null
        }

        // the square — spots by a road, nearest the centre first: the upper
        // half of the houses, then community buildings (at most two of each).
        val square = pool.filter { byRoad(farm, it.first, it.second, 2) }.sortedWith { a, b -> Integer.compare(dist(a, CENTRE) + salt[a]!!, dist(b, CENTRE) + salt[b]!!) }
        val houses = byCat[Cat.HOUSE].orEmpty().sortedWith { a, b -> Integer.compare(a.level, b.level) }
        // houses are sorted by level, so this keeps the higher-level half; with fewer than four
        // houses it keeps them all.
        placeSome(rng, farm, houses.takeLast(maxOf(4, houses.size / 2)), count(count, w, "house"), square)
        // owned() is checked at each draw, so the limit of two counts copies already placed.
        placeSome(rng, farm, byCat[Cat.COMMUNITY].orEmpty(), count(count, w, "community"), square) { t, _, _ -> farm.owned(t.id) < 2 }
        val factory = byCat[Cat.FACTORY].orEmpty()

        // factories away from the centre, one of each; from level 30 with a random tier.
        for (f in placeSome(rng, farm, factory, count(count, w, "factory"), square.filter { dist(it, CENTRE) > 7 }) { t, _, _ -> farm.owned(t.id) == 0 }) {
            // for example, if the highest unlocked tier is 3, this gives 1 to 3.
            if (level >= 30) f.tier = 1 + rng.nextInt(0, Content.upgrades.filter { it.level <= level }.maxOf { it.tier })
        }

        // specials off the centre, one of each.
        placeSome(rng, farm, byCat[Cat.SPECIAL].orEmpty(), count(count, w, "special"), square.filter { dist(it, CENTRE) > 4 }) { t, _, _ -> farm.owned(t.id) == 0 }

        // decor ring at the road's edge.
        placeSome(rng, farm, byCat[Cat.DECOR].orEmpty(), count(count, w, "decor"), pool.filter { byRoad(farm, it.first, it.second, 1) }.shuffled(rng))
        return farm
    }
}
