/*
 * Holds one player's farm as mutable fields and applies game actions to it, such as harvesting,
 * laying roads, building orders, random tool finds, gifts, level-pack timing and wheel prizes.
 * Actions that can fail check their conditions first and return Result.Fail with a reason before
 * changing anything. On success they update coins, stock and xp, and record counters through bump.
 * Random choices all draw from the shared rnd, so their outcomes depend on its seed and on call
 * order. luckyFind and makeOrder call rollDay before reading the per-day counters luckToday and
 * bonusToday.
 */
package com.zalrezo

import kotlin.random.Random

class Farm {
    private var coins = 0
    val stock = LinkedHashMap<String, Int>()
    private var cash = 0
    val placed = ArrayList<Placed>()
    private var level = 0
    var xp = 0
    private var nextId = 0
    var saveSeq = 0L
    val unlockedPlots = HashSet<Int>()
    val userRoads = HashSet<Int>()
    val removedRoads = HashSet<Int>()
    private var bonusToday = 0
    private var luckToday = 0
    val found = ArrayList<String>()
    private val bought = HashSet<String>()
    val toolAds = HashMap<String, Int>()
    private val levelPacksBought = HashSet<Int>()
    private var levelPackLevel = 0
    private var levelPackUntil = 0L
    private val orders = ArrayList<Order>()
    val quests = ArrayList<Quest>()
    var pendingLevelUps = 0
    var questCashToday = 0
    var wheelStreak = 0
    var wheelMeter = 0
    var xpMid = 0f
    private var likeLast = 0L
    var shopSeenLevel = 0
    val stats = HashMap<String, Int>()
    var seed = 0L
    var toolChest = 0
    var tutorial = 0
    var planeOrder: Order? = null
    var questNextAt = 0L
    var questCashDay = 0L
    /**
     * Built once from seed when the farm is constructed; setting seed later leaves rnd unchanged
     * unless rnd itself is reassigned.
     */
    var rnd: Random = Random(seed)
    var planeBackAt = 0L
    var roadsChanged = 0
    var secondShown = false
    var secondUntil = 0L
    var starterShows = 0
    var starterDay = 0L
    var starterUntil = 0L
    var tripEnd = 0L
    var wheelLastFree = 0L
    var weeklyBought = 0L
    var weeklyShown = 0L
    val plan = Plan()
    val events = Events()
    val pets = Pets()
    val harvest = Harvest()
    val story = Story()
    val stickers = Stickers()
    val season = Season()
    val rank = RankBook()
    private var roadGrid: BooleanArray? = null
    /**
     * Keyed by the same tile index as isRoad, WorldMap.size * x + y.
     */
    val roadKinds = HashMap<Int, Int>()
    val research = HashMap<String, Int>()

    /**
     * Returns the amount it added, so the caller can show how many coins were granted.
     */
    fun grantCoins(p: CoinPack): Int {
        val coinPackCoins = coinPackCoins(p)
        coins += coinPackCoins
        return coinPackCoins
    }

    fun grantPack(p: Pack) {
        earnCash(p.cash, "iap")
        // Each repetition adds one of every barn tool, so two tools with three barn tools adds six
        // items.
        repeat(p.tools) { Content.barnTools.forEach { add(it, 1) } }
    }

    fun harborReady() = level >= BOAT_LEVEL && find("harbor") != null

    /** Gifts cycle through the list; their coins are scaled to what a video is worth now. */
    fun giftReward(index: Int): Reward {
        // The index wraps by modulo, so index 7 with five gifts gives gift 2.
        val reward = Content.gifts[index % Content.gifts.size]
        if (reward.coins > 0 && giftCoinMean > 0f) {
            // For example, 100 coins with videoCoins 150 and giftCoinMean 120 scales to 125 before
            // roundCoins; cash and tool are kept as they are.
            return Reward(roundCoins(reward.coins * videoCoins() / giftCoinMean), reward.cash, reward.tool)
        }
        return reward
    }

    val starterBought get() = "starter" in bought || "starter_499" in bought

    val toolVideos: Int get() = videosFor(Content.toolCash)

    val spinVideos: Int get() = videosFor(WHEEL_CASH)

    /**
     * True only when goodsVideos finds a positive count within the cap.
     */
    fun goodsByAd(items: Map<String, Int>) = goodsVideos(items) > 0

    /** Videos that cover the cash these items are missing, or 0 if that takes more than MAX_GOODS_VIDEOS. */
    fun goodsVideos(items: Map<String, Int>): Int = missingCash(items).let {
        // A shortfall of zero or less needs no videos and gives 0.
        if (it <= 0) 0 else videosFor(it)?.takeIf { v -> v <= MAX_GOODS_VIDEOS } ?: 0
    }

    fun harvest(field: Placed, now: Long): Result {
        val c = field.crop ?: return Result.Fail("empty")
        if (!field.isRipe(now)) return Result.Fail("growing")
        // For example, a crop whose harvest is 2 yields 3 while the harvest boost is active.
        val yields = Content.crops.getValue(c).harvest + if (events.boost(now) == Boost.HARVEST) 1 else 0
        // The barn check covers the whole yield before anything changes, so a failure leaves the
        // crop on the field.
        if (freeSpace() < yields) return Result.Fail("barn")
        add(c, yields)
        luckyFind(now, LUCK_HARVEST)
        events.earn(now, "harvest")
        addXp(Content.item(c).xp)
        // The crop is cleared only after stock and xp are granted; lastCrop keeps what was grown.
        field.lastCrop = c; field.crop = null; field.growMs = 0
        bump("harvest", yields); bump("made:$c", yields); return Result.Ok
    }

    /** Unlocked since the shop was last opened, or added by an update and not looked at yet. */
    fun isNew(t: BuildingDef): Boolean {
        if (!t.cat.tab) return false
        // For example, with shopSeenLevel 5 and level 7, buildings unlocking at level 6 or 7 count
        // as new.
        if (t.level in (shopSeenLevel + 1)..level) return true
        // Otherwise only listed ids at or below the current level count, and only until a seen
        // stat is recorded for them.
        if (t.id !in NEW_IN_UPDATE || t.level > level) return false
        return (stats["seen:${t.id}"] ?: 0) == 0
    }

    /**
     * inMap is checked first, so the grid is never indexed outside the map.
     */
    fun isRoad(x: Int, y: Int) = WorldMap.inMap(x, y) && roadGrid()[WorldMap.size * x + y]

    fun isle(id: String): Isle = isles.first { it.id == id }

    fun isleAt(index: Int): Isle? = isles.firstOrNull { it.index == index }

    /** Past the late-cost level, prices grow by a step per level, rounded to tens. */
    fun lateCost(price: Int): Int {
        val over = maxOf(0, level - Content.lateCostLevel).toFloat()
        // For example, three levels over with step 0.1 and price 250 gives 325, then 32.5 rounds
        // to 33, giving 330.
        return Math.round(price * (Content.lateCostStep * over + 1f) / 10f) * 10
    }

    fun layRoad(x: Int, y: Int, kind: Int): Result {
        val road = isRoad(x, y)
        // Laying the same kind again on an existing road is refused, while changing its kind is
        // allowed.
        if (road && roadKind(x, y) == kind) return Result.Fail("blocked")
        if (!road && !canLayRoad(x, y)) return Result.Fail("blocked")
        val cost = ROAD_COSTS[kind]
        // The failure carries the cost so the caller can show how many coins are needed.
        if (coins < cost) return Result.Fail("coins", cost)
        coins -= cost
        val tile = WorldMap.size * x + y
        if (!road) {
            // A built-in map road that was removed earlier is restored by dropping it from
            // removedRoads; any other tile is tracked as a user road.
            if (WorldMap.isRoadTile(x, y)) removedRoads.remove(tile) else userRoads.add(tile)
        }
        // Only kinds that differ from the map's own are stored.
        if (kind == (if (tile in WorldMap.dirt) DIRT else ASPHALT)) roadKinds.remove(tile) else roadKinds[tile] = kind
        roadsChanged++
        bump("roads_laid")
        return Result.Ok
    }

    /**
     * Due only after the tutorial is done and before the window has started, so levelPackShown
     * then starts it.
     */
    fun levelPackDue(now: Long) = levelPackOpen(now) && levelPackUntil == 0L && tutorial == Tutorial.DONE

    fun levelPackOpen(now: Long): Boolean =
        levelPackLevel > 0 && levelPackLevel !in levelPacksBought && (levelPackUntil == 0L || now < levelPackUntil)

    /** The first showing starts a three-day window. */
    fun levelPackShown(now: Long) {
        if (levelPackUntil == 0L) levelPackUntil = now + 259200000L
    }

    fun limitFor(t: BuildingDef): Int =
        if (t.cat == Cat.HOUSE) t.limit + (level - t.level) / 8 else t.limit

    /** From level LUCK_LEVEL, up to two random tools a day. */
    fun luckyFind(now: Long, chance: Float) {
        if (level < LUCK_LEVEL) return
        rollDay(now)
        // rnd is drawn only while today's count is below the daily cap.
        if (luckToday < LUCKY_FINDS_A_DAY && rnd.nextFloat() < chance) {
            val tool = randomTool()
            add(tool, 1)
            luckToday++
            found.add(tool)
            bump("lucky")
        }
    }

    /**
     * For example, building 7 making bread gives "make:7:bread".
     */
    fun makeKey(b: Placed, r: Recipe) = "make:${b.id}:${r.product}"

    fun makeOrder(now: Long): Order {
        // Tools are never asked for; wheat is the fallback when nothing is producible.
        var pool: List<String> = producible(now).filter { !Content.isKind(it, "tool") }
        if (pool.isEmpty()) pool = listOf("wheat")
        rollDay(now)
        // From level BONUS_ORDER_LEVEL, at most one order at a time carries a bonus tool.
        val bonus = if (level >= BONUS_ORDER_LEVEL && bonusToday < BONUS_ORDERS_A_DAY && orders.none { it.bonus != null } && rnd.nextFloat() < BONUS_ORDER_CHANCE)
            randomTool() else null
        val extra = if (bonus != null) 2 else 1
        // For example, at level 10 with a bonus, the count is 2 to 4, capped by the pool size.
        val count = minOf(pool.size, rnd.nextInt(if (level < 4) 2 else if (level < 15) 3 else 4) + extra)
        // The pool is shuffled with rnd before ranked chooses from it, and at most four items are
        // taken.
        val picked = ranked(pool.shuffled(rnd), 6).take(count.coerceAtMost(4))
        val items = LinkedHashMap<String, Int>()
        var value = 0f
        var xpGain = 0
        for (name in picked) {
            val item = Content.item(name)
            var qty = when {
                // Cheaper items come in larger amounts; under value 10 at level 8 the quantity is
                // 2 to 6.
                item.value < 10f -> rnd.nextInt(level / 4 + 3) + 2
                item.value < 40f -> rnd.nextInt(level / 8 + 2) + 1
                item.value < 150f -> rnd.nextInt(2) + 1
                else -> 1
            }
            // Bonus orders scale every quantity up, rounding up, so each item asks for at least as
            // much.
            if (bonus != null) qty = Math.ceil(qty * BONUS_ORDER_SIZE).toInt()
            items[name] = qty
            value += item.value * qty
            xpGain += item.xp * qty
        }
        // The reward is the rounded total value, and each order takes the next id.
        return Order(nextId++, rnd.nextInt(CUSTOMERS), items, Math.round(value), xpGain, bonus = bonus)
    }

    /** The active building that makes [item]; fields prefer an empty one, orchards the one ripe first. */
    fun makerOf(item: String, now: Long): Placed? {
        val recipe = Content.recipeOf[item]
        if (recipe != null) {
            val def = recipe.first
            return placed.firstOrNull { it.type == def.id && it.active(now) }
        }
        val animalDef = Content.animalOf[item]
        if (animalDef != null) return placed.firstOrNull { it.type == animalDef.id && it.active(now) }
        if (Content.crops.containsKey(item)) {
            // The first empty field wins; if none is empty, the first active field is used.
            return placed.filter { it.def.isField && it.active(now) }.minByOrNull { if (it.crop == null) 0 else 1 }
        }
        val orchardDef = Content.orchardOf[item]
        if (orchardDef != null) {
            // Among active orchards of that kind, the one with the earliest ripeAt is chosen.
            return placed.filter { it.type == orchardDef.id && it.active(now) }.minByOrNull { it.ripeAt() }
        }
        return null
    }

    fun like(now: Long): Boolean {
        // Pays only once per distinct now value; at level 10 it gives 40 coins and 5 xp.
        if (likeLast == now) return false; likeLast = now; coins += 20 + level * 2; addXp(5); return true
    }

    companion object {
        private val ROAD_COSTS = intArrayOf(10, 18, 5, 7, 15, 20, 22, 24, 26)
        private val NEW_IN_UPDATE: Set<String> = setOf()
    }


    class Prize(val coins: Int = 0, val cash: Int = 0, val item: String? = null, val qty: Int = 0) {
        /**
         * Coins, cash and qty are multiplied, while the item stays the same.
         */
        operator fun times(n: Int) = Prize(coins * n, cash * n, item, qty * n)
    }

    val wheelChest: Prize
        get() = Prize(coins = coinsWorth(Wheel.CHEST_WORTH), item = neededTool(Content.barnTools + Content.landTools), qty = 1)

    val wheelPrizes: List<Prize>
        get() = Wheel.SLOTS.map { slot ->
            when (slot.kind) {
                Wheel.Kind.COINS -> Prize(coins = coinsWorth(slot.worth))
                Wheel.Kind.CASH -> Prize(cash = slot.worth.toInt())
                Wheel.Kind.BARN_TOOL -> Prize(item = neededTool(Content.barnTools), qty = slot.worth.toInt())
                Wheel.Kind.LAND_TOOL -> Prize(item = neededTool(Content.landTools), qty = slot.worth.toInt())
            }
        }
}
