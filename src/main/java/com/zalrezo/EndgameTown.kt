package com.zalrezo

import kotlin.math.abs
import kotlin.random.Random

/**
 * The auto-builder: builds a fully developed endgame town on a fresh farm.
 *
 * The town is laid out district by district in the walkable blocks between
 * the streets, then decorated, and finally brought to life: buildings at
 * max tier, animals and crops at various stages, workshops busy.
 */
object EndgameTown {

    const val LEVEL = 100
    private const val NOVELTY_MAX = 4
    private const val SHOWPIECE_MAX = 2

    private const val CENTRE_X = 36f
    private const val CENTRE_Y = 33f
    private const val BIG_BLOCK = 160
    private const val MAX_FIELDS = 120

    // Streets as {fixed, from, to}: NS fixes the first coordinate, EW the second.
    private val NS = listOf(intArrayOf(8,16,92), intArrayOf(52,41,92), intArrayOf(68,57,92), intArrayOf(14,3,20), intArrayOf(40,1,16)); private val EW = listOf(intArrayOf(48,6,70), intArrayOf(64,6,76),
        intArrayOf(72,20,76), intArrayOf(88,6,80), intArrayOf(20,6,30), intArrayOf(10,8,58))

    // ---- district rosters ----

    private val CENTRE_IDS = listOf("grand_station","opera","museum","courthouse","mall","college","concert_hall","skyscraper","office","theatre","library","gallery","tv_station","cinema","chapel_hall","fashion","phone_tower","police","fire_station","post_office","clinic","school","market","balloon_house","mini_mart","lab","science_center","tool_exchange")
    private val LEISURE_IDS = listOf("stadium","zoo","science_park","circus","race_track","horse_track","planetarium","greenhouse_park","ice_rink","film_studio","drive_in","flight_school","mini_golf","carousel","skate_park","bowling","arcade","car_show","bike_show","weather")
    private val COAST_IDS = listOf("resort","dolphin_park","aquarium","boat_club","water_park","hotel","spa","coast_guard","seaplane","pool","bike_rental","souvenir","lookout","lakeside_villas","chateau","hilltop_manor")
    private val SHOP_IDS = listOf("restaurant","book_cafe","kindergarten","vet","computer_store","toy_store","pizza_place","gas_station","garage","car_wash","parking","pet_shop","music_store","juice_stand","barber","donut_shop","comic_stand","florist","minimart","pharmacy")

    /** Roadside pieces per district, placed on block tiles next to a street. */
    private val KERB = mapOf(
        District.CENTRE to listOf("lamp", "flowerbed_pink", "topiary", "blue_bed", "lamp", "cypress", "bench", "lavender_bed"),
        District.HOMES to listOf("lamp", "oak", "mailbox", "sakura", "hydrangea", "birch", "lamp", "jacaranda", "picket_fence"),
        District.LEISURE to listOf("lamp", "tulip_bed", "sakura", "bench", "lamp", "wildflowers", "orange_tree"),
        District.COAST to listOf("palm", "lamp", "palm", "sea_sign", "palm", "kayak", "lamp"),
        District.INDUSTRY to listOf("lamp", "pine", "pine", "birch", "lamp", "cobbles"),
        District.FARM to listOf("wildflowers", "oak", "hay_art", "veggie_cart", "birch", "wildflowers"),
        District.ISLE to listOf("mangrove", "palm", "lamp", "wildflowers", "mangrove", "palm"))

    /** Isle kerb designs, keyed by the isle id the block's majority sits over. */
    private val ISLE_KERB = mapOf(
        1 to listOf("snowy_pine", "ice_lantern", "snowy_pine", "lamp", "snowy_pine", "ice_lantern"),
        2 to listOf("palm", "firefly_lamp", "glow_shrooms", "palm", "firefly_lamp", "vine_arch"))
    /** ISLE_KERB's garden counterpart — the block's signature pieces for that isle. */
    private val ISLE_GARDEN = mapOf(
        1 to listOf("husky_sled", "snow_family", "ice_swan", "snowy_pine", "ice_lantern", "snowy_pine"),
        2 to listOf("shipwreck", "stone_head", "treasure_chest", "glow_shrooms", "palm", "firefly_lamp", "vine_arch"))

    private val GARDEN = mapOf(
        District.CENTRE to listOf("crystal_fountain", "big_fountain", "liberty", "champion_statue", "flower_clock",
            "flower_fountain", "bench_lamps", "rose_arch", "clock", "hydrangea", "cypress", "topiary", "sakura", "lavender_bed"),
        District.HOMES to listOf("playground", "treehouse", "pet_house", "oak", "hickory", "pine", "birch", "banana",
            "orange_tree", "jacaranda", "wildflowers", "hydrangea"),
        District.LEISURE to listOf("ferris", "hedge_maze", "bandstand", "rainbow_arch", "butterfly_garden", "hot_air_balloon",
            "koi_pond", "gazebo", "lily_pond", "lotus", "spring", "sakura", "tulip_bed", "oak", "wildflowers"),
        District.COAST to listOf("lighthouse", "pier", "sandcastle", "palm", "lemonade", "kayak", "palm", "beach_umbrella"),
        District.INDUSTRY to listOf("windmill", "pine", "birch", "hickory", "oak"),
        District.FARM to listOf("windmill", "bridge", "oak", "wildflowers", "scarecrow", "hickory", "harvest_statue",
            "acorn_statue", "country_sign", "birch", "lemonade"),
        District.ISLE to listOf("green_monument", "wind_turbine", "mangrove", "palm", "wildflowers", "oak", "mangrove"))

    // ---- festivities ---- Each set's widest piece goes into its district first,
    //      the rest as close to it as the block allows.

    private val FESTIVALS = listOf(District.CENTRE to
        listOf("lantern_arch", "golden_statue", "star_lantern", "peach_tree", "kumquat", "star_lantern"),
        District.CENTRE to
            listOf("reindeer_sleigh", "christmas_tree", "snowman", "gift_pile", "christmas_tree"),
        District.HOMES to
            listOf("jack_o_lantern", "spooky_tree", "candy_cart", "scarecrow", "jack_o_lantern"),
        District.LEISURE to listOf("easter_bunny", "egg_basket", "tulip_bed", "tulip_bed"),
        District.COAST to listOf("beach_umbrella", "sandcastle", "ice_cream_cart", "beach_umbrella"))

    /** Plantings that may be repeated along the streets however many are owned. */
    private val PLANTING = setOf("mangrove", "palm", "oak", "pine", "birch", "hickory", "cypress", "sakura",
        "jacaranda", "orange_tree", "banana", "wildflowers", "hydrangea", "topiary", "blue_bed",
        "flowerbed_pink", "lavender_bed", "tulip_bed", "lamp", "bench", "snowy_pine", "ice_lantern",
        "firefly_lamp", "glow_shrooms")
    /** Garden pieces that may be placed up to six times instead of two. */
    private val COMMON = setOf("flower_fountain", "lily_pond", "gazebo", "playground", "bench_lamps", "lotus",
        "pier", "wind_turbine")

    private val STEPS = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)

    /** A connected walkable area outside the map's roads. */
    class Block(val tiles: IntArray, val district: District, val cx: Float, val cy: Float)
    /** A block's character: which kind of buildings go there. */
    enum class District { CENTRE, HOMES, LEISURE, COAST, INDUSTRY, FARM, ISLE }

    /** The blocks found by the last [build]. */
    var blocks: List<Block> = emptyList()
        private set

    // ---- build the town ----

    /**
     * Builds the endgame town on a new farm created from [seed], at [level],
     * with all timers relative to [now].
     */
    fun build(now: Long, seed: Long = 100L, level: Int = LEVEL): Farm {
        val farm = Farm(seed)
        farm.newGame(now)
        val rng = Random(seed)
        val toLevel = Content.xpAt(level) - farm.xp
        farm.addXp(toLevel + Content.levelXp(level) / 3)
        // Clears any level-ups queued by the xp added above.
        farm.pendingLevelUps = 0
        farm.tutorial = 99
        farm.shopSeenLevel = level
        // Below level 100 the chapter is (level - 35) / 5 + 8, capped at the chapter count. For
        // example, level 60 gives 13, and level 30 gives 0 + 8, since -5 / 5 is -1 and is raised
        // to 0.
        farm.story.chapter = if (level >= 100) Story.CHAPTERS.size
            else minOf(Story.CHAPTERS.size, maxOf(0, (level - 35) / 5) + 8)
        farm.coins = 2_500_000
        farm.cash = 25_000
        farm.extraBuilders = 2
        farm.bought.add("starter")

        // Buy every isle the level allows, with its chapters done.
        for (ise in farm.isles) if (ise.def.level <= level) {
            ise.bought = true; ise.chapter = ise.def.chapters.size
        }
        val isleBought = farm.isles.filter { it.bought }.map { it.index }.toSet()

        // A building is open if its level is reached and it is on the mainland or a bought isle.
        fun open(def: BuildingDef) = def.level <= level && (def.isle == 0 || def.isle in isleBought)

        // Unlock every plot on the mainland and on the bought isles.
        for (p in WorldMap.plots)
            if (p.isle == 0 || p.isle in isleBought) farm.unlockedPlots.add(p.id)
        for (pl in farm.placed) pl.ruined = false

        // Streets must be laid before findBlocks, because blocks are flood-filled over non-road
        // tiles.
        layStreets(farm)
        blocks = findBlocks(farm)

        // Building types already on the farm are not queued again.
        val ownedBefore = farm.placed.map { it.type }.toHashSet()
        val unlocked = Content.buildings.values.filter { open(it) }
        val isleStuff = unlocked.filter { it.isle > 0 && it.cat != Cat.DECOR }
        val housePack = unlocked.filter { it.isle > 0 && it.cat == Cat.HOUSE }
        // smelter is appended whatever its level. Owned ids are filtered again when filling.
        val factories = unlocked.filter { it.cat == Cat.FACTORY && it.id !in ownedBefore }.sortedBy { it.level } +
            listOf(Content.building("smelter"))
        val animalYards = unlocked.filter { it.animal != null }.sortedByDescending { it.level }
        val cityCentre = CENTRE_IDS + LEISURE_IDS + COAST_IDS + SHOP_IDS
        val showpieces = unlocked.filter {
            (it.cat == Cat.COMMUNITY || it.cat == Cat.SPECIAL) && it.id !in cityCentre && it.id != "smelter"
        }.map { it.id }

        // Isles first, then isle houses up to their limit.
        fill(farm, blocks, District.ISLE, isleStuff, rng)
        for (def in housePack)
            // housePack is a subset of isleStuff, so one of each is already placed. This adds
            // limitFor - 1 more, and fill does not skip owned houses. limitFor must be at least 1
            // here, since List with a negative size throws.
            fill(farm, blocks, District.ISLE, List(farm.limitFor(def) - 1) { def }, rng)
        // Then each mainland district gets its own roster.
        fill(farm, blocks, District.LEISURE, buildQueue(ownedBefore, level, isleBought, LEISURE_IDS), rng)
        fill(farm, blocks, District.COAST, buildQueue(ownedBefore, level, isleBought, COAST_IDS), rng)
        fill(farm, blocks, District.CENTRE,
            buildQueue(ownedBefore, level, isleBought, CENTRE_IDS + showpieces), rng)
        fill(farm, blocks, District.INDUSTRY, factories.filter { it.id !in ownedBefore }, rng)
        fill(farm, blocks, District.HOMES, buildQueue(ownedBefore, level, isleBought, SHOP_IDS), rng)
        farmland(farm, blocks, animalYards, rng, now, level)
        homes(farm, blocks, rng, level)

        // One of each remaining building anywhere.
        val leftovers = unlocked.filter {
            it.cat != Cat.CORE && !it.isField && it.orchard == null && it.cat != Cat.DECOR && farm.owned(it.id) == 0
        }
        fillAnywhere(farm, blocks, leftovers)

        festivals(farm, blocks, ::open)

        // Each district's garden and kerb pieces that are still missing, widest first.
        for ((district, ids) in GARDEN.entries.toList() + KERB.entries) {
            val block = blocksOf(blocks, district)
            for (def in ids.map { Content.building(it) }.filter { open(it) }.sortedByDescending { it.w }) {
                if (farm.owned(def.id) > 0) continue
                block.firstNotNullOfOrNull { spotIn(farm, it, def, false) }?.let { put(farm, def, it) }
            }
        }

        farm.harvest.tendBooth()
        // Each missing decoration once, anywhere.
        val scatter = unlocked.filter { it.cat == Cat.DECOR && farm.owned(it.id) == 0 }
        fillAnywhere(farm, blocks, scatter, strictRoad = false)

        decorate(farm, blocks, rng, ::open)
        liven(farm, rng, now)
        return farm
    }

    /**
     * Sorted by Manhattan distance of the block centroid from the map centre.
     */
    private fun blocksOf(blocks: List<Block>, d: District) =
        blocks.filter { it.district == d }.sortedBy { abs(it.cy - CENTRE_Y) + abs(it.cx - CENTRE_X) }

    private fun buildQueue(owned: HashSet<String>, level: Int, isle: Set<Int>, ids: List<String>): List<BuildingDef> =
        ids.filter { id -> id in Content.buildings && id !in owned }
            .map { Content.building(it) }
            .filter { it.level <= level && (it.isle == 0 || it.isle in isle) }

    /** Garden set pieces and roadside dressing for every block. */
    private fun decorate(farm: Farm, blocks: List<Block>, rng: Random, allowed: (BuildingDef) -> Boolean) {
        val size = WorldMap.size
        for (block in blocks) {
            val isleId = if (block.district == District.ISLE)
                // A block takes the isle id most of its tiles lie on. Non-isle blocks use 0, which
                // falls back to the district lists.
                block.tiles.asIterable().groupingBy { WorldMap.isle(it / size, it % size) }.eachCount().maxByOrNull { it.value }?.key ?: 0
                else 0
            val kerb = (ISLE_KERB[isleId] ?: KERB.getValue(block.district))
                .map { Content.building(it) }.filter { allowed(it) }
            val isleGarden = ISLE_GARDEN[isleId] ?: GARDEN.getValue(block.district)
            val garden = isleGarden.map { Content.building(it) }.filter { allowed(it) }
            // Up to two wide garden pieces per block, widest first.
            var magnets = 0
            for (def in garden.filter { it.w > 1 }.sortedByDescending { it.w }) {
                if (magnets >= 2) break
                // COMMON pieces may be owned six times, all others twice.
                if (farm.owned(def.id) >= if (def.id in COMMON) 6 else 2) continue
                spotIn(farm, block, def, strictRoad = false)?.let { put(farm, def, it); magnets++ }
            }
            // Then single tiles: kerb pieces next to streets, small garden pieces inside.
            val common = garden.filter { it.w == 1 }
            var dressed = 0
            for (t in block.tiles) {
                val x = t / size; val y = t % size
                if (farm.at(x, y) != null) continue
                // A tile counts as on a street if any orthogonal neighbour is road.
                val onStreet = STEPS.any { farm.isRoad(x + it.first, y + it.second) }
                val pieces = if (onStreet) kerb else common
                // About two of every five interior tiles are skipped, chosen by position so the
                // same tiles stay empty on each build. For example, (1, 1) gives 10 % 5 = 0 and
                // stays empty.
                if (pieces.isEmpty() || (!onStreet && (x * 7 + y * 3) % 5 < 2)) continue   // leave some interior tiles empty
                // Kerb pieces cycle by position. Interior pieces use a running count plus a random
                // 0 to 2.
                val def = pieces[if (onStreet) (x + y) % pieces.size else (dressed++ + rng.nextInt(3)) % pieces.size]
                // Pieces that are not plantings and already owned 4 times give way to a planting.
                var k = def; if (k.id !in PLANTING && farm.owned(k.id) >= 4) k = pieces.filter { it.id in PLANTING }.let { p -> if (p.isEmpty()) null else p[(x * 3 + y) % p.size] } ?: continue
                if (farm.fits(k, x, y)) farm.place(k.id, x, y).flip = rng.nextBoolean()
            }
        }
    }

    /** Animal buildings, orchards and crop fields on the farm blocks. */
    private fun farmland(farm: Farm, blocks: List<Block>, animals: List<BuildingDef>, rng: Random, now: Long, level: Int) {
        val south = blocksOf(blocks, District.FARM)
        // One of each animal building first.
        for (def in animals) {
            if (farm.owned(def.id) > 0) continue
            for (block in south)
                spotIn(farm, block, def)?.let { put(farm, def, it); break }
        }

        // Orchards in rows on up to six larger farm blocks, lowest level first.
        val orchards = Content.buildings.values.filter { it.orchard != null && it.level <= level && it.isle == 0 }.sortedBy { it.level }
        var oi = 0
        // Only the first six farm blocks of 40 tiles or more, nearest the centre first, take
        // orchards.
        for (block in south.filter { it.tiles.size >= 40 }.take(6)) {
            for ((x, y) in block.tiles.map { Pair(it / WorldMap.size, it % WorldMap.size) }.sortedWith(compareBy({ it.second }, { it.first }))) {
                if (oi >= orchards.size) break
                val def = orchards[oi]
                // Moves to the next orchard type once this one reaches its limit.
                if (farm.owned(def.id) >= farm.limitFor(def)) { oi++; continue }
                // Orchards go only on even rows, flipped by column parity. oi carries over between
                // blocks, so the orchard list continues where the last block stopped.
                if (y % 2 != 1 && farm.fits(def, x, y)) put(farm, def, Triple(x, y, x % 2 == 0))
            }
        }

        // Fields on even tiles, one crop per block, at varied growth.
        val field = Content.building("field")
        val crops = Content.crops.values.filter { it.level <= level }.sortedBy { it.level }
        var ci = 0
        for (block in south) {
            if (farm.fields() >= MAX_FIELDS) break
            // Each block takes a different crop by stepping 5 through the list. With 7 crops,
            // blocks get indices 2, 0, 5, 3 and so on. There must be at least one crop at this
            // level, or the modulo divides by zero.
            val crop = crops[(ci * 5 + 2) % crops.size]; ci++
            for ((x, y) in block.tiles.map { Pair(it / WorldMap.size, it % WorldMap.size) }.filter { it.first % 2 == 0 && it.second % 2 == 0 }.sortedWith(compareBy({ it.second }, { it.first }))) {
                if (farm.fields() >= MAX_FIELDS) break
                if (!farm.fits(field, x, y)) continue
                farm.place("field", x, y).apply {
                    this.crop = crop.id
                    growMs = (crop.minutes * 60_000).toLong()
                    // Fields are planted 0.25 to 1.35 growth times ago, so about a third are
                    // already past full growth. With 10 minutes of growth, that is 2.5 to 13.5
                    // minutes ago.
                    plantedAt = now - ((0.25 + rng.nextDouble() * 1.1) * growMs).toLong()
                }
            }
        }
    }

    /** Each festival's widest piece in its district, the others as close to it as possible. */
    private fun festivals(farm: Farm, blocks: List<Block>, allowed: (BuildingDef) -> Boolean) {
        val size = WorldMap.size
        for ((district, ids) in FESTIVALS) {
            val pieces = ids.mapNotNull { Content.buildings[it] }.filter { allowed(it) }
            val flagship = pieces.maxByOrNull { it.w } ?: continue
            val host = blocksOf(blocks, district).firstNotNullOfOrNull { bk ->
                spotIn(farm, bk, flagship, strictRoad = false)?.let { bk to it } } ?: continue
            val (block, anchor) = host
            put(farm, flagship, anchor)
            // Tiles are sorted by distance from the anchor. The sort is stable, so ties keep block
            // order.
            val ring = block.tiles.map { Pair(it / size, it % size) }.sortedBy { abs(it.first - anchor.first) + abs(it.second - anchor.second) }
            // Subtracting a piece removes only its first occurrence, so an id listed twice, like
            // star_lantern, is still placed again.
            for (def in pieces - flagship) {
                val (x, y) = ring.firstOrNull { (a,b) ->
                    farm.fits(def, a, b) && (a until a + def.w).all { x -> (b until b + def.d).all { y -> x * size + y in block.tiles } }
                } ?: continue
                put(farm, def, Triple(x, y, (x + y) % 2 == 0))
            }
        }
    }

    /** Places [defs] in the [district] blocks, largest first, nearest block first. */
    private fun fill(farm: Farm, blocks: List<Block>, district: District, defs: List<BuildingDef>, rng: Random) {
        val home = blocksOf(blocks, district)
        // Largest footprint first. The sort is stable, so equal areas keep roster order.
        for (def in defs.sortedByDescending { it.d * it.w }) {
            // Houses are let through even when owned, so repeats can be placed.
            if (farm.owned(def.id) > 0 && def.cat != Cat.HOUSE) continue
            for (block in home)
                spotIn(farm, block, def)?.let { put(farm, def, it); break }
        }
    }

    /** Catch-all once the neighbourhoods are taken: any free block, near first. */
    private fun fillAnywhere(farm: Farm, blocks: List<Block>, defs: List<BuildingDef>, strictRoad: Boolean = true) {
        val home = blocks.sortedBy { abs(it.cy - CENTRE_Y) + abs(it.cx - CENTRE_X) }
        for (def in defs.sortedByDescending { it.d * it.w }) {
            if (farm.owned(def.id) > 0) continue
            // The road-strict pass is tried first and the relaxed pass only when it finds nothing.
            var spot = null as Pair<Block, Triple<Int, Int, Boolean>>?
            if (strictRoad) for (block in home) spotIn(farm, block, def)?.let { spot = Pair(block, it); break }
            if (spot == null) for (block in home) spotIn(farm, block, def, strictRoad = false)?.let { spot = Pair(block, it); break }
            spot?.let { put(farm, def, it.second) }
        }
    }

    /** One of each house, then more recent houses until the population nears its cap. */
    private fun homes(farm: Farm, blocks: List<Block>, rng: Random, level: Int) {
        val now = Clock.now()
        val houses = Content.buildings.values.filter { it.cat == Cat.HOUSE && it.isle == 0 && it.level <= level }.sortedByDescending { it.level }
        val home = blocksOf(blocks, District.HOMES) + blocksOf(blocks, District.CENTRE) + blocksOf(blocks, District.COAST)
        for (def in houses) if (farm.owned(def.id) == 0) homesOne(home, farm, def)
        val popTarget = farm.popCap(now)
        // For level 100 this picks houses of level 50 and up, and for level 40, level 25 and up.
        val pick = houses.filter { it.level >= minOf(50, level - 15) }
        var fails = 0; var h = 0
        // Stops once every candidate in a row has failed.
        while (farm.popNow(now) < popTarget * 0.92f && fails < pick.size) {
            val def = pick[h++ % pick.size]
            // A house that would push population over the cap counts as a failure. Any success
            // resets the count.
            if (farm.owned(def.id) < farm.limitFor(def)) { if (farm.popNow(now) + def.pop <= popTarget && homesOne(home, farm, def)) fails = 0 else fails++ } else fails++
        }
    }

    private fun homesOne(home: List<Block>, farm: Farm, def: BuildingDef): Boolean {
        for (b in home)
            spotIn(farm, b, def)?.let { put(farm, def, it); return true }
        return false
    }

    /** The NS and EW streets, laid into the road network before any blocks form. */
    private fun layStreets(farm: Farm) {
        for ((x, lo, hi) in NS.map { Triple(it[0], it[1], it[2]) }) for (y in lo..hi) layRoad(farm, x, y)
        for ((y, lo, hi) in EW.map { Triple(it[0], it[1], it[2]) }) for (x in lo..hi) layRoad(farm, x, y)
    }
    /**
     * Tiles that canLayRoad rejects are skipped, so a street may have gaps.
     */
    private fun layRoad(farm: Farm, x: Int, y: Int) { if (farm.canLayRoad(x, y)) farm.userRoads.add(x * WorldMap.size + y) }

    /** Max tiers, animals, orchards, fields and workshops at varied stages, stocked barn and orders. */
    private fun liven(farm: Farm, rng: Random, now: Long) {
        val tier = Content.maxTier
        for (pl in farm.placed) {
            if (pl.upgradable) pl.tier = tier
            val ar = pl.def.animal
            if (ar != null) {
                while (pl.animals.size < ar.max) pl.animals.add(Animal())
                // Animals cycle through ready now, half done and unfed.
                for ((i, an) in pl.animals.withIndex()) when (i % 3) {
                    0 -> { an.fedAt = now - 60_000; an.readyAt = now - 1 }       // ready now
                    // The second of every three animals is ready after half its cycle. A 30-minute
                    // animal is ready in 15 minutes.
                    1 -> { an.fedAt = now - 60_000; an.readyAt = now + (ar.minutes * 60_000L / 2).toLong() }
                    else -> { an.fedAt = 0; an.readyAt = 0 }
                }
            }
            // Orchards are planted 0.6 to 1.4 growth times ago.
            if (pl.isOrchard) { farm.startFruit(pl, now); pl.plantedAt = now - ((0.6+ rng.nextDouble() * 0.8) * pl.growMs).toLong() }
            if (pl.def.makes) {
                pl.slots = 9
                // Three queued jobs back to back, the first started a minute ago.
                val rs = pl.def.recipes; var when0 = now - 60_000
                repeat(3) {
                    val r = rs[it % rs.size]
                    // Each job starts when the previous one ends. A 10-minute recipe at speed 2
                    // lasts 300 000 ms.
                    val d = (r.minutes * 60_000 / pl.speed()).toLong();  pl.jobs.add(Job(r.product, when0, when0 + d)); when0 += d
                }
                pl.shelf.add(rs[0].product)
            }
        }
        for (pl in farm.placed) if (pl.def.isField && pl.crop == null) {
            val c = Content.crops.values.first()
            // Fields still without a crop get the first crop, planted just over one growth time
            // ago so they are ready.
            pl.crop = c.id; pl.growMs = (c.minutes * 60_000).toLong(); pl.plantedAt = now - pl.growMs - 1
        }
        // The pet house gets a dog and a cat.
        farm.find("pet_house")?.let { h -> for (k in listOf("dog", "cat")) farm.pets.pets.add(Pet(k, I18n.get(if (k == "dog") "pet.dog_name" else "pet.cat_name")).apply {
            x = h.x + 0.5f; y = h.y - 0.3f; this.tx = this.x; this.ty = this.y; giftAt = now + 10 * 60_000 } ) }
        for (p in farm.producible(now)) farm.add(p, 40)
        for (t in Content.barnTools + Content.landTools) farm.add(t, 30)
        for (it in Content.items.values) if (it.cat == "metal") farm.add(it.id, 20)
        // Raises the barn level until at least 1000 space is free after the stock added above.
        while (farm.freeSpace() < 1000) farm.barnLevel += 1
        // Old orders are cleared so refillOrders starts from an empty list.
        farm.orders.clear(); farm.refillOrders(now)
        farm.update(now)
    }

    private fun put(farm: Farm, def: BuildingDef, spot: Triple<Int, Int, Boolean>): Placed {
        val o = farm.place(def.id, spot.first, spot.second)
        o.flip = spot.third; return o
    }

    /**
     * The best free top-left corner for [def] entirely inside [b], scored so
     * buildings sit along the block's streets, enclosed by their neighbours,
     * and near the block's centre.
     */
    private fun spotIn(farm: Farm, b: Block, def: BuildingDef, strictRoad: Boolean = true): Triple<Int, Int, Boolean>? {
        val size = WorldMap.size
        val tiles = HashSet<Int>(b.tiles.size * 2).apply { b.tiles.forEach { add(it) } }
        var best = Int.MIN_VALUE; var pick: Triple<Int, Int, Boolean>? = null
        for (t in b.tiles) {
            val x = t / size; val y = t % size
            val x2 = x + def.w; val y2 = y + def.d
            // The whole footprint must lie inside this block, not just be free on the map.
            if (!(x until x2).all { xx -> (y until y2).all { yy -> (xx * size + yy) in tiles } }) continue
            if (!farm.fits(def, x, y)) continue
            // Road tiles along each side of the footprint.
            val lowY = (x until x2).count { farm.isRoad(it, y - 1) }
            val highX = (y until y2).count { farm.isRoad(x2, it) }
            val highY = (x until x2).count { farm.isRoad(it, y2) }
            val lowX = (y until y2).count { farm.isRoad(x - 1, it) }
            val seg = maxOf(lowY, highX, highY, lowX)
            // With strictRoad, one side must touch at least min(w, 2) road tiles. A 1-wide piece
            // needs one, anything wider needs two.
            if (strictRoad && seg < minOf(def.w, 2)) continue
            // Blocked tiles on the ring around the footprint, corners excluded.
            val closed = (x - 1..x2).sumOf { xx -> (y - 1..y2).count { yy ->
                !(xx in x until x2 && yy in y until y2) &&
                    (xx == x - 1 || xx == x2 || yy == y - 1 || yy == y2) &&
                    !((xx == x - 1 || xx == x2) && (yy == y - 1 || yy == y2)) &&
                    (!WorldMap.inMap(xx, yy) || (xx * size + yy) !in tiles || farm.isRoad(xx, yy) || farm.at(xx, yy) != null) } }
            // Closed ring tiles weigh more than road contact. For example, seg 3 and closed 5 give
            // 12 + 50 = 62, and a distance of 10 then takes off 10 / 4 = 2.
            val score = seg * 4 + closed * 10
            val dist = abs(y - b.cy.toInt()) + abs(x - b.cx.toInt())
            // The strict comparison keeps the first tile in block order on a tie. Since best
            // starts at Int.MIN_VALUE, any tile that fits is picked even with a negative score.
            if (score - dist / 4 > best) {
                best = score - dist / 4
                // The flip is false when the longest road side is the high-x side, or the high-y
                // side while the low-y side is shorter. It is true otherwise. With no road at all,
                // every side count is 0, so the flip is false.
                pick = Triple(x, y, !(seg == highX || seg != lowY && seg == highY))
            }
        }
        return pick
    }

    fun district(x: Float, y: Float, water: Float): District = when {
        WorldMap.inStart(x.toInt(), y.toInt()) -> District.CENTRE
        // The checks run in order, so the start area beats water and industry beats leisure. For
        // example, (60, 64) is INDUSTRY.
        water > 0.3f || y < 16f -> District.COAST
        x < 20f || y > 88f -> District.FARM
        x >= 52f && y >= 64f -> District.INDUSTRY
        x >= 44f && y in 40f..64f -> District.LEISURE
        else -> District.HOMES
    }

    // ---- the block-finder ----

    private fun findBlocks(farm: Farm): List<Block> {
        val size = WorldMap.size
        val seen = BooleanArray(size * size)
        val out = ArrayList<Block>()
        for (sx in 0 until size) for (sy in 0 until size) {
            val t0 = sx * size + sy
            if (seen[t0] || !farm.unlocked(sx, sy) || farm.isRoad(sx, sy)) continue
            val found = ArrayList<Int>()
            val stack = ArrayDeque<Int>().apply { addLast(t0) }
            seen[t0] = true
            // The fill is depth-first, so found is not in row order. Only membership is used.
            while (stack.isNotEmpty()) {   // flood fill over unlocked non-road tiles
                val t = stack.removeLast()
                found.add(t); val x = t / size; val y = t % size
                for ((dx, dy) in STEPS) {
                    val nx = x + dx; val ny = y + dy
                    if (!WorldMap.inMap(nx, ny)) continue
                    val n = nx * size + ny
                    if (!seen[n] && farm.unlocked(nx, ny) && !farm.isRoad(nx, ny)) { seen[n] = true; stack.addLast(n) }
                }
            }
            // Big areas are split by plot, or by an 8×8 grid outside plots.
            val parts = if (found.size <= BIG_BLOCK) listOf(found) else found.groupBy { t -> val x = t / size; val y = t % size; val k = WorldMap.plotId(x, y); k.takeUnless { it < 0 } ?: (-1 - x / 8 * 16 - y / 8) }.values
            for (tiles in parts) {
                // Pieces under 4 tiles never become blocks, so nothing is placed there.
                if (tiles.size < 4) continue
                val cx = (tiles.sumOf { it / size }.toFloat() / tiles.size)
                val cy = (tiles.sumOf { it % size }.toFloat() / tiles.size)
                val water = tiles.count { WorldMap.terrainAt(it / size, it % size) == 1 }.toFloat() / tiles.size
                // Blocks mostly on an isle form the isle district.
                val onIsle = tiles.count { WorldMap.isIsle(it / size, it % size) } * 2 > tiles.size
                out.add(Block(tiles.toIntArray(), if (onIsle) District.ISLE else district(cx, cy, water), cx, cy))
            }
        }
        return out
    }
}
