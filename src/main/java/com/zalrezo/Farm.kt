package com.zalrezo

import kotlin.random.Random

class Farm(seed: Long = 42L) {

    class Prize(val coins: Int = 0, val cash: Int = 0, val item: String? = null, val qty: Int = 0) {
        fun times(i: Int): Prize = Prize(coins * i, cash * i, item, qty * i)
    }

    var seed = seed; private set
    var level = 0; private set
    var xp = 0; private set
    var coins = 0; private set
    var cash = 0; private set
    private var barnLevel = 0
    private val stock = linkedMapOf<String, Int>()    // item id -> qty
    private val placed = ArrayList<Placed>()
    private var nextId = 0
    private var rnd: Random = Random(seed)

    private val unlockedPlots = HashSet<Int>()
    private val userRoads = HashSet<Int>()
    // Base-map road tiles the player has removed.
    private val removedRoads = HashSet<Int>()
    private var expandingPlot = -1
    private var expandEnd = 0L
    val orders = ArrayList<Order>()
    val crates = ArrayList<Crate>()
    private var wheelMeter = 0
    private var wheelStreak = 0
    var tutorial = 0; private set
    val quests = ArrayList<Quest>()
    private var questNextAt = 0L
    private var questCashToday = 0
    private var questCashDay = 0L
    var calendarDay = 0; private set
    var calendarLast = 0L; private set
    var wheelLastFree = 0L; private set
    var likeLast = 0L; private set
    private var shopSeenLevel = 0
    private var cashChest = 0
    private var toolChest = 0
    val stats = hashMapOf<String, Int>()
    var grownAway = 0; private set
    val market = Market()
    val friends = Friends()
    val plan = Plan()
    val events = Events()
    val pets = Pets()
    val harvest = Harvest()
    val story = Story()
    val season = Season()
    val club = Club()
    private val stickers = Stickers()

    val isles: List<Isle> by lazy { Content.islands.map { Isle(this, it) } }

    private var boatHere = false
    private var boatBackAt = 0L
    private var boatLeaveAt = 0L
    private var boatDoubleCoins = 0
    private var boatRewardCoins = 0
    private var boatRewardTools = 0
    private var lastBoatTools: List<String>? = null
    var starterShows = 0; private set
    var starterUntil = 0L; private set
    private var secondShown = false
    private var secondUntil = 0L
    val contest = ContestBook()
    val rank = RankBook()
    private var tripEnd = 0L

    val freeBuilds = linkedMapOf<String, Int>()
    val bought = HashSet<String>()
    var passMember = false; private set
    private var passCheckedAt = 0L
    var ancientZone = 0; private set
    var planeOrder: Order? = null; private set
    var planeBackAt = 0L; private set
    private var airBackAt = 0L
    val toolAds = HashMap<String, Int>()
    var starterDay = -1L
    val levelPacksBought = HashSet<Int>()
    private var levelPackLevel = 0
    private var levelPackUntil = 0L
    private var levelDoubled = 0
    var weeklyBought = -1L
    var weeklyShown = -1L
    var halloweenShown = -1L
    private var luckDay = -1L
    private var luckToday = 0
    private var bonusToday = 0
    private var extraBuilders = 0
    private var lastRelic: String? = null
    private var xpMid = 0f

    val found = ArrayList<String>()
    val granted = LinkedHashSet<String>()

    // Building occupying each tile, indexed x * WorldMap.size + y.
    private val grid = arrayOfNulls<Placed>(WorldMap.size * WorldMap.size)

    // Cached road grid and per-tile road kinds, rebuilt when roadSig changes.
    private var roadGrid = BooleanArray(0); private var roadSig = -1L
    private var roadKindGrid = ByteArray(0)
    private var roadMap: Set<Int>? = null
    private val roadKinds = HashMap<Int, Int>()
    private var roadsChanged = 0

    private var signZoneAt = 0
    private var signZoneTiles: Set<Int>? = null

    private var giftStep = 0

    private var pendingLevelUps = 0
    private var signPlaced: Placed? = null

    var maxSeen = 0L
    var saveSeq = 0L
    var bubble: Bubble? = null
    var nextBubbleAt = 0L

    private val adSteps = HashMap<String, Int>()
    private val research = HashMap<String, Int>()
    private val airCrates = ArrayList<Crate>()
    private var lastAirTools: List<String>? = null

    /**
     * Tops up each item to the amount needed once enough videos are watched. Returns Fail("no")
     * when no videos apply, and Fail("more", remaining) while views are still owed. Items already
     * in stock count toward the need, so only the shortfall is added.
     */
    private fun fillShort(key: String, items: Map<String, Int>): Result {
        val videos = goodsVideos(items)
        if (videos == 0) return Result.Fail("no")
        bump("ad_goods")
        if (!videoStep(key, videos)) return Result.Fail("more", videos - adStep(key))
        for ((item, need) in items) {
            val missing = need - count(item)
            if (missing > 0) add(item, missing)
        }
        return Result.Ok
    }

    /**
     * Averages only the positive coin gifts, so zero-coin gifts do not pull the mean down. For
     * coins 10, 0 and 30 the mean is 20. Returns 0 when no gift has coins.
     */
    private val giftCoinMean: Float
        get() {
            val giftCoins = Content.gifts.map { it.coins }.filter { it > 0 }
            if (giftCoins.isEmpty()) return 0f
            return giftCoins.sum().toFloat() / giftCoins.size
        }

    /**
     * The tier is drawn before the kind, so the random sequence advances the same way for every
     * kind. The four kinds are equally likely. Returns null when the build or make branch finds no
     * candidate.
     */
    private fun makeQuest(now: Long): Quest? {
        val tier = rnd.nextInt(3)
        when (rnd.nextInt(4)) {
            0 -> {
                // Highest-level house the player may still build.
                val def = Content.buildings.values
                    .filter { it.cat == Cat.HOUSE && it.level <= level && owned(it.id) < limitFor(it) }
                    .maxByOrNull { it.level }
                if (def != null) {
                    val questCash = questCash(now, 1)
                    // Coins are paid only when no cash slot is left today. At level 5 that is 5 *
                    // 8 + 40 = 80 coins.
                    return Quest(nextId++, "build", def.id, 1, 0, if (questCash <= 0) level * 8 + 40 else 0,
                        questCash, tier)
                }
            }
            1 -> {
                val item = producible(now)
                    .filter { Content.isKind(it, "good") || Content.isKind(it, "animal") }
                    .randomOrNull(rnd)
                if (item != null) {
                    // The made count at creation is the baseline, so only items made after this
                    // point count. The quantity is 2 to 4.
                    return Quest(nextId++, "make", item, 2 + rnd.nextInt(3), stats["made:$item"] ?: 0,
                        level * 10 + 30, if (rnd.nextBoolean()) questCash(now, 1) else 0, tier)
                }
            }
            // Needs level / 10 + 3 orders sent, so level 25 needs 5.
            2 -> return Quest(nextId++, "sent", "orders", level / 10 + 3, stats["sent"] ?: 0,
                level * 12 + 50, questCash(now, 1), tier)
            else -> return Quest(nextId++, "harvest", "crops", level + 10, stats["harvest"] ?: 0,
                level * 8 + 25, 0, tier)
        }
        return null
    }

    /**
     * Covers the w by d footprint starting at (x, y). Off-map tiles are skipped, so a footprint
     * crossing the edge marks only its on-map part.
     */
    private fun mark(p: Placed, value: Placed?) {
        for (x in p.x until p.x + p.def.w) {
            for (y in p.y until p.y + p.def.d) {
                if (WorldMap.inMap(x, y)) grid[WorldMap.size * x + y] = value
            }
        }
    }

    private fun pendingPop(now: Long): Int {
        var pop = 0
        for (p in placed) pop += if (!p.active(now)) p.def.pop else 0
        return pop
    }

    /**
     * At most QUEST_CASH_A_DAY grants per local day. Each grant uses one slot whatever the amount.
     * A non-positive amount uses no slot, and the count resets when the local day changes.
     */
    private fun questCash(now: Long, amount: Int): Int {
        if (amount <= 0) return 0
        val day = Market.localDay(now)
        if (day != questCashDay) {
            questCashDay = day
            questCashToday = 0
        }
        if (questCashToday >= QUEST_CASH_A_DAY) return 0
        questCashToday++
        return amount
    }

    /** Sorts items by level plus a random spread, highest first. */
    private fun ranked(items: List<String>, spread: Int): List<String> =
        items.map {
            val itemLevel = Content.item(it).level
            it to rnd.nextInt(spread) + itemLevel
        }
            .sortedByDescending { it.second }
            .map { it.first }

    /**
     * Does nothing if the order is no longer listed. The new order takes the same slot and is not
     * ready until now + delay.
     */
    private fun replaceOrder(order: Order, now: Long, delay: Long) {
        val index = orders.indexOf(order)
        if (index < 0) return
        val fresh = makeOrder(now)
        fresh.readyAt = now + delay
        orders[index] = fresh
    }

    private fun roadGrid(): BooleanArray {
        val size = WorldMap.size
        // Cheap signature of everything the grid depends on.
        val sig = ((roadsChanged.toLong() shl 40) or (userRoads.size.toLong() shl 26) or
                (removedRoads.size.toLong() shl 13) or unlockedPlots.size.toLong()) xor
                (roadKinds.size.toLong() shl 54)
        // The identity check also rebuilds the grid when WorldMap.roads is replaced by another
        // set.
        if (sig == roadSig && roadGrid.size == size * size && roadMap === WorldMap.roads) return roadGrid
        val n = size * size
        val roads = BooleanArray(n)
        for (tile in WorldMap.roads) {
            // Base roads show only when not removed and on an unlocked tile. Indices outside the
            // map are ignored.
            if (tile in 0 until n && tile !in removedRoads && unlocked(tile / size, tile % size)) roads[tile] = true
        }
        for (tile in userRoads) {
            if (tile in 0 until n && unlocked(tile / size, tile % size)) roads[tile] = true
        }
        // Unset tiles stay 0, which is ASPHALT. Dirt is written first so that explicit road kinds
        // override it.
        val kinds = ByteArray(n)
        for (tile in WorldMap.dirt) {
            if (tile in 0 until n) kinds[tile] = DIRT.toByte()
        }
        for ((tile, kind) in roadKinds) {
            if (tile in 0 until n) kinds[tile] = kind.toByte()
        }
        roadGrid = roads
        roadKindGrid = kinds
        roadSig = sig
        roadMap = WorldMap.roads
        return roads
    }

    /**
     * Resets the daily luck and bonus counters once per local day.
     */
    private fun rollDay(now: Long) {
        val day = Market.localDay(now)
        if (day != luckDay) {
            luckDay = day
            luckToday = 0
            bonusToday = 0
        }
    }

    private fun spendCash(amount: Int, source: String) {
        cash -= amount
        Track.spent(amount, source)
    }

    private fun takePrize(prize: Prize) {
        coins += prize.coins
        // Wheel prizes are booked under the "wheel" cash source.
        earnCash(prize.cash, "wheel")
        prize.item?.let { add(it, prize.qty) }
    }

    /**
     * A base of 100 gives max(videoCoins(), 50).
     */
    fun adBonus(base: Int): Int = maxOf(videoCoins(), Math.round(base * ORDER_AD_BONUS))

    companion object {
        // Road kinds, indices into ROAD_SPRITES and ROAD_COSTS.
        const val ASPHALT = 0
        const val BOAT_LEVEL = 5
        const val BONUS_ORDERS_A_DAY = 2
        const val BONUS_ORDER_CHANCE = 0.3f
        const val BONUS_ORDER_LEVEL = 6
        const val BONUS_ORDER_SIZE = 1.5
        const val BRICK = 4
        const val CALCADA = 8
        const val CASH_CHEST_VIDEOS = 3
        const val COBBLE = 1
        const val COIN_PACK_MAX_FACTOR = 11.0f
        const val CUSTOMERS = 12
        const val DIRT = 2
        const val EXCHANGE_RATE = 2
        const val FLAGSTONE = 5
        const val GRAVEL = 3
        const val KLINKER = 6
        const val LUCKY_FINDS_A_DAY = 2
        const val LUCK_COLLECT = 0.04f
        const val LUCK_HARVEST = 0.05f
        const val LUCK_LEVEL = 4
        const val MAX_EXTRA_BUILDERS = 2
        const val MAX_GOODS_VIDEOS = 3
        const val PASS_GRACE_MS = 40L * 24 * 60 * 60_000  // 40 days
        const val PLANE_CASH = 1
        const val QUEST_CASH_A_DAY = 3
        const val QUEST_GAP_MS = 20L * 60_000
        const val QUEST_LEVEL = 3
        const val ROAD_COST = 10
        const val SAMPIETRINI = 7
        const val SECOND_DELAY_MS = 30L * 60_000
        const val SECOND_WINDOW_MS = 3L * 24 * 60 * 60_000
        const val SIGN = "town_sign"
        const val STARTER_LEVEL = 1
        const val STARTER_REST_MS = 7L * 24 * 60 * 60_000
        const val STARTER_SHOWS = 3
        const val STARTER_WINDOW_MS = 2L * 24 * 60 * 60_000
        const val VALUE_PER_CASH = 5.0
        const val WHEEL_CASH = 5

        // Indexed by the road kind constants above. These two arrays must keep the same nine
        // entries in that order. Kind 0 costs 10, the same as ROAD_COST.
        private val ROAD_SPRITES = arrayOf(
            "road", "cobble", "dirt", "gravel", "brick", "flagstone",
            "klinker", "sampietrini", "calcada"
        )
        private val ROAD_COSTS = intArrayOf(10, 18, 5, 7, 15, 20, 22, 24, 26)
        // Lists each road kind 0 to 8 exactly once.
        private val ROAD_ORDER = intArrayOf(0, 4, 1, 5, 6, 7, 8, 3, 2)
        private val GROW_SIDES = listOf(0 to 0, -1 to 0, 0 to -1, -1 to -1)
        private var VIDEO_CASH = 2
        private var VIDEO_COIN_SHARE = 0.25f
        private var ORDER_AD_BONUS = 0.5f
        private var COIN_PACK_LEVEL_STEP = 5.0f
        private val NEW_IN_UPDATE = setOf(
            "apple_tree", "raspberry_bush", "cherry_tree", "lemon_tree", "pear_tree",
            "blueberry_bush", "plum_tree", "cheese_cellar", "lakeside_villas", "penthouse_tower", "hilltop_manor",
            "aquarium", "zoo", "grand_station", "rose_arch", "hot_air_balloon", "koi_pond", "treehouse",
            "flower_clock", "butterfly_garden", "bandstand", "crystal_fountain", "rainbow_arch", "champion_statue"
        )
    }
}
