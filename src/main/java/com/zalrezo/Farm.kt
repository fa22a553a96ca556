/*
 * Holds the whole mutable state of a farming and town-building game and applies each player action
 * to it, with the current time passed in as a parameter. Actions check their preconditions in
 * order and either return Result.Fail with a reason code (sometimes with an amount), or change
 * stock, coins, cash, XP and stats and return Result.Ok. update turns elapsed time into results:
 * finished builds, job output on shelves, opened plots, and boat and plane moves. Time-sensitive
 * actions therefore call it first, and tick runs it before topping up orders, quests and the
 * helper objects built around this farm. A private tile grid mirrors placed and must be re-marked
 * whenever a building is added, moved or removed, while road tiles come from a grid cached behind
 * a cheap signature.
 */
package com.zalrezo

import kotlin.math.max
import kotlin.random.Random

/**
 * The whole game state. Time is always passed in as a timestamp.
 */
class Farm(var seed: Long = 7L) {

    // ── state ──────────────────────────────────────────────────────────
    var level = 1
    /**
     * Total XP since the start, not XP within the level; xpInLevel subtracts the current level's
     * threshold.
     */
    var xp = 0
    /**
     * The XP curve midpoint that xp was measured against; rebaseXp rescales xp when Content.xpMid
     * differs from it.
     */
    var xpMid = 1f
    var coins = 0
    var cash = 0
    /**
     * Item counts keyed by id, in insertion order; take removes an entry instead of leaving a zero
     * or negative count.
     */
    val stock = LinkedHashMap<String, Int>()
    /**
     * Every building on the map; grid holds the same objects per tile, so removing one here must
     * go with mark(p, null).
     */
    val placed = ArrayList<Placed>()
    /**
     * One counter hands out ids to buildings, orders and quests alike.
     */
    var nextId = 1
    /**
     * Source of the random draws made in this class; it is a var, so it can be replaced with a new
     * generator.
     */
    var rnd: Random = Random(seed)
    /**
     * Position in Content.gifts for the next gift; claimGift wraps it back to 0.
     */
    var giftStep = 0
    var lastRelic: String? = null
    var wheelMeter = 0    // spins since the last wheel chest
    var tutorial = 0      // 99 = tutorial finished
    var saveSeq = 0L
    /**
     * Index of the next calendar reward; claimCalendar advances it and wraps it to 0 after 30
     * claims.
     */
    var calendarDay = 0
    /**
     * Local day of the last calendar claim, -1 before the first one.
     */
    var calendarLast = -1L
    var wheelLastFree = -1L // when the free spin was last used
    /**
     * Running total of wide houses that fitGrown had to put away.
     */
    var grownAway = 0
    var wheelStreak = 0   // consecutive free-spin days
    var likeLast = -1L
    /**
     * Plot id being opened, or -1 when no expansion runs; update adds it to unlockedPlots once
     * expandEnd passes.
     */
    var expandingPlot: Int = -1
    var expandEnd = 0L
    /**
     * Builders added on top of the level-based ones in builders().
     */
    var extraBuilders = 0
    var maxSeen = 0L
    var passCheckedAt = 0L
    // Builds put away, counted by type.
    val freeBuilds = LinkedHashMap<String, Int>()
    var passMember = false
    var starterDay = -1L    // local day the offer was last shown (one screen per day)
    var starterShows = 0   // times it was shown (max 3)
    /**
     * End of the starter offer window; 0 until starterShown first opens it.
     */
    var starterUntil = 0L
    /**
     * Extra barn tools the filled boat pays, fixed when it arrives.
     */
    var boatRewardTools = 0
    var lastBoatTools: List<String> = emptyList()
    var lastAirTools: List<String> = emptyList()
    /**
     * Level-ups not yet shown; addXp adds one for each level gained.
     */
    var pendingLevelUps = 0
    /**
     * Highest level whose reward doubleLevelCoins has already paid a second time.
     */
    var levelDoubled = 0
    /**
     * Level of the pack offer opened by addXp, 0 when there is none.
     */
    var levelPackLevel = 0
    /**
     * End of that offer's window; 0 means not shown yet, and levelPackShown starts the window.
     */
    var levelPackUntil = 0L
    var weeklyBought = -1L
    var weeklyShown = -1L
    /**
     * The single pending visitor bubble, or null; maybeBubble creates one only while this is null.
     */
    var bubble: Bubble? = null
    /**
     * Earliest time maybeBubble may create the next bubble.
     */
    var nextBubbleAt = 0L
    /**
     * Bonus-tool orders filled today; rollDay resets it together with luckToday.
     */
    var bonusToday = 0
    var cashChest = 0
    var questCashDay = -1L
    /**
     * Quest cash rewards handed out on questCashDay, capped at QUEST_CASH_A_DAY.
     */
    var questCashToday = 0
    /**
     * No quests are generated before this time; claimQuest pushes it QUEST_GAP_MS ahead.
     */
    var questNextAt = 0L
    /**
     * Highest level at which the shop was viewed; isNew flags buildings unlocked above it.
     */
    var shopSeenLevel = 1
    var halloweenShown = -1L
    /**
     * Lucky tool finds granted on luckDay, capped at LUCKY_FINDS_A_DAY.
     */
    var luckToday = 0
    var luckDay = -1L
    var tripEnd = 0L        // when the ancient trip lands (0 = not on a trip)
    var toolChest = 0
    /**
     * When the seaplane may ask for a new order; 0 means no wait.
     */
    var planeBackAt = 0L
    /**
     * The seaplane's open order, or null while the plane is away.
     */
    var planeOrder: Order? = null
    /**
     * Raised on every road change; it is part of the road grid signature, so roadGrid rebuilds on
     * the next read.
     */
    var roadsChanged = 0
    var secondShown = false
    var secondUntil = 0L

    /**
     * Barn capacity is barnLevel times Content.barnStep.
     */
    var barnLevel = 1
    /**
     * Ids of bought plots; unlocked and plotAvailable test tiles and plots against it.
     */
    val unlockedPlots = HashSet<Int>()
    /** Roads you put down yourself. */
    val userRoads = HashSet<Int>()
    /** Map roads you lifted. */
    val removedRoads = HashSet<Int>()
    /**
     * The order board, kept at orderSlots() entries by refillOrders; a filled order is swapped in
     * place.
     */
    val orders = ArrayList<Order>()
    val crates = ArrayList<Crate>()
    val quests = ArrayList<Quest>()
    /**
     * Counters raised by bump; quests store a baseline from here and count progress as the
     * difference.
     */
    val stats = HashMap<String, Int>()
    /**
     * True while the boat is docked with crates.
     */
    var boatHere = false
    /**
     * When the away boat returns; 0 while it is docked or before it first arrived.
     */
    var boatBackAt = 0L
    /**
     * The docked boat leaves at this time even if crates are still unfilled.
     */
    var boatLeaveAt = 0L
    /**
     * Reward coins banked by a filled boat, for boatAdBonus to pay again.
     */
    var boatDoubleCoins = 0
    var boatRewardCoins = 0
    /**
     * Number of ancient zones cleared; nextZone reads the zone at this index.
     */
    var ancientZone = 0
    /**
     * When the plane returns with new air crates; 0 while crates are waiting.
     */
    var airBackAt = 0L
    val airCrates = ArrayList<Crate>()
    val bought = HashSet<String>()
    /**
     * Ads watched toward each tool; toolByAd removes the entry once the tool is granted.
     */
    val toolAds = HashMap<String, Int>()
    val levelPacksBought = HashSet<Int>()
    val found = ArrayList<String>()
    val granted = LinkedHashSet<String>()
    /**
     * Videos counted per ad key (order, crate, recipe); videoStep keeps the map bounded.
     */
    val adSteps = HashMap<String, Int>()
    /**
     * Completed levels per research track.
     */
    val research = HashMap<String, Int>()
    /**
     * Road kind per tile index, kept only for tiles whose kind differs from the map default.
     */
    val roadKinds = HashMap<Int, Int>()

    /**
     * The helper systems take this farm so they can read and change its state; tick drives several
     * of them.
     */
    val market = Market(this)
    val friends = Friends(this)
    val plan = Plan(this)
    val events = Events(this)
    val pets = Pets(this)
    val harvest = Harvest(this)
    val story = Story(this)
    val club = Club(this)
    val stickers = Stickers(this)
    /**
     * Built on first use, one per entry in Content.islands, in that order.
     */
    val isles: List<Isle> by lazy { Content.islands.map { Isle(this, it) } }
    val season = Season(this)
    val contest = ContestBook()
    val rank = RankBook()

    // Building occupying each tile, indexed x * WorldMap.size + y.
    private val grid = arrayOfNulls<Placed>(WorldMap.size * WorldMap.size)

    // Cached road grid and per-tile road kinds, rebuilt when roadSig changes.
    private var roadGrid = BooleanArray(0); private var roadSig = -1L
    /**
     * Road kind per tile, rebuilt together with roadGrid; a tile with no dirt default and no
     * override reads 0, which is ASPHALT.
     */
    private var roadKindGrid = ByteArray(0)
    /**
     * The WorldMap.roads instance the cache was built from; it is compared by identity, so a new
     * road set forces a rebuild.
     */
    private var roadMap: Set<Int>? = null

    /**
     * Cached town sign; signZone looks it up again once it is no longer in placed.
     */
    private var signPlaced: Placed? = null
    /**
     * Tile key of the sign when signZoneTiles was computed, -1 before then.
     */
    private var signZoneAt = -1
    private var signZoneTiles: Set<Int> = emptySet()

    /**
     * Supplies the missing items of an order, crate or recipe once enough videos are watched.
     * goodsVideos gives the count, 0 when nothing is missing or more than MAX_GOODS_VIDEOS would
     * be needed. Each call counts one video under key and returns Fail("more", remaining) until
     * the count is reached. Example with 2 videos: the first call stores step 1 and reports 1
     * left; the second clears the step and adds each shortfall to stock. Every call past the first
     * check bumps ad_goods.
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
     * Example: gift coins of 10, 0 and 30 give a mean of 20, because zero-coin gifts are left out;
     * the value is recomputed on each read.
     */
    private val giftCoinMean: Float
        get() {
            val giftCoins = Content.gifts.map { it.coins }.filter { it > 0 }
            if (giftCoins.isEmpty()) return 0f
            return giftCoins.sum().toFloat() / giftCoins.size
        }

    /**
     * Draws a tier, then one of four quest kinds with equal odds: build, make, sent or harvest.
     * Each quest stores the current stat as its baseline, so only later progress counts. The build
     * and make branches fall through to null when there is no candidate house or item, and
     * refreshQuests then stops filling.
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
                    // A build quest pays either cash, when today's quest-cash quota allows, or
                    // level * 8 + 40 coins, e.g. 80 at level 5, never both.
                    return Quest(nextId++, "build", def.id, 1, 0, if (questCash <= 0) level * 8 + 40 else 0,
                        questCash, tier)
                }
            }
            1 -> {
                val item = producible(now)
                    .filter { Content.isKind(it, "good") || Content.isKind(it, "animal") }
                    .randomOrNull(rnd)
                if (item != null) {
                    // Asks for 2 to 4 items made from now on and pays level * 10 + 30 coins. On a
                    // coin flip it also asks for quest cash, which still yields 0 once the day's
                    // quota is used.
                    return Quest(nextId++, "make", item, 2 + rnd.nextInt(3), stats["made:$item"] ?: 0,
                        level * 10 + 30, if (rnd.nextBoolean()) questCash(now, 1) else 0, tier)
                }
            }
            // Needs level / 10 + 3 orders sent, e.g. 5 at level 25.
            2 -> return Quest(nextId++, "sent", "orders", level / 10 + 3, stats["sent"] ?: 0,
                level * 12 + 50, questCash(now, 1), tier)
            else -> return Quest(nextId++, "harvest", "crops", level + 10, stats["harvest"] ?: 0,
                level * 8 + 25, 0, tier)
        }
        return null
    }

    /**
     * Writes value to every tile of the footprint at the building's current x and y, skipping
     * tiles off the map. Callers clear with null before changing x or y, then mark again.
     */
    private fun mark(p: Placed, value: Placed?) {
        for (x in p.x until p.x + p.def.w) {
            for (y in p.y until p.y + p.def.d) {
                if (WorldMap.inMap(x, y)) grid[WorldMap.size * x + y] = value
            }
        }
    }

    /**
     * Sums the population of buildings that are not active at now.
     */
    private fun pendingPop(now: Long): Int {
        var pop = 0
        for (p in placed) pop += if (!p.active(now)) p.def.pop else 0
        return pop
    }

    /**
     * Grants at most QUEST_CASH_A_DAY cash awards per local day. The counter resets on the first
     * call of a new day, and a zero or negative amount uses no slot.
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
            // Each item gets one draw in [0, spread) added to its level. With spread 6, an item of
            // level 3 can score up to 8 and outrank an item of level 5 that drew 0.
            val itemLevel = Content.item(it).level
            it to rnd.nextInt(spread) + itemLevel
        }
            .sortedByDescending { it.second }
            .map { it.first }

    /**
     * Keeps the board position by writing the new order into the old index. It does nothing if the
     * order is no longer on the board, and the new order cannot be filled before now + delay.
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
        // Reuses the cache only when the signature, the grid size and the WorldMap.roads identity
        // all match. The signature packs counts, so layRoad and takeUpRoad raise roadsChanged to
        // force a rebuild.
        if (sig == roadSig && roadGrid.size == size * size && roadMap === WorldMap.roads) return roadGrid
        val n = size * size
        val roads = BooleanArray(n)
        // Map roads count unless lifted, and only on unlocked tiles; user roads only need an
        // unlocked tile.
        for (tile in WorldMap.roads) {
            if (tile in 0 until n && tile !in removedRoads && unlocked(tile / size, tile % size)) roads[tile] = true
        }
        for (tile in userRoads) {
            if (tile in 0 until n && unlocked(tile / size, tile % size)) roads[tile] = true
        }
        // Kinds are filled for every tile, road or not: DIRT where the map marks dirt, then the
        // stored overrides on top.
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
     * Resets the daily luck and bonus-order counters when the local day changes.
     */
    private fun rollDay(now: Long) {
        val day = Market.localDay(now)
        if (day != luckDay) {
            luckDay = day
            luckToday = 0
            bonusToday = 0
        }
    }

    /**
     * Does not check the balance, so cash drops by the full amount whatever it was; the spend is
     * reported to Track with its source.
     */
    private fun spendCash(amount: Int, source: String) {
        cash -= amount
        Track.spent(amount, source)
    }

    /**
     * Prize fields default to zero, so only the parts that are set pay out; an item is added
     * without a barn space check.
     */
    private fun takePrize(prize: Prize) {
        coins += prize.coins
        earnCash(prize.cash, "wheel")
        prize.item?.let { add(it, prize.qty) }
    }

    /**
     * Pays the larger of one video's coins and ORDER_AD_BONUS of base; with the default 0.5, a
     * base of 150 gives 75 unless videoCoins is higher.
     */
    fun adBonus(base: Int): Int = maxOf(videoCoins(), Math.round(base * ORDER_AD_BONUS))

  // --- accessors ---
  fun coins() = coins
  fun cash() = cash
  fun count(item: String) = stock[item] ?: 0
  fun level() = level
  fun fields() = placed.count { it.def.isField }

  /**
   * Population needed to build another field is 5 per field plus 35, e.g. 55 with 4 fields.
   */
  fun fieldPopReq() = fields() * 5 + 35

  /**
   * Pays Content.calendar[calendarDay], plus one random barn tool when the reward has a tool, then
   * advances the index. The chest is looked up by the advanced count, so a claim at index 6 pays
   * calendar[6] and any calendarChests[7]. After the 30th claim the index wraps to 0.
   */
  fun claimCalendar(day: Long): Reward? {
    if (!canClaimCalendar(day)) return null
    val reward = Content.calendar[calendarDay]
    calendarDay++
    calendarLast = day
    coins += reward.coins; earnCash(reward.cash, "calendar")
    if (reward.tool) add(Content.barnTools[rnd.nextInt(Content.barnTools.size)], 1)
    Content.calendarChests[calendarDay]?.let { coins += it.coins; earnCash(it.cash, "calendar") }
    Track.ev("calendar_claim", "day" to calendarDay)
    if (calendarDay >= 30) { calendarLast = day; calendarDay = 0 }
    return reward
  }

  /**
   * Gifts follow giftStep in a cycle, with coins rescaled by giftReward; each claim counts as a
   * gift ad.
   */
  fun claimGift(now: Long): Reward {
    val reward = giftReward(giftStep)
    giftStep = (giftStep + 1) % Content.gifts.size
    coins += reward.coins; earnCash(reward.cash, "gift_video")
    bump("ad_gift")
    return reward
  }

  /**
   * Needs an active collection hall and one of each relic in the set. It consumes one of each and
   * pays the set reward and XP.
   */
  fun claimSet(s: RelicSet, now: Long): Result {
    if (find("collection_hall")?.active(now) != true) return Result.Fail("no")
    if (!setComplete(s)) return Result.Fail("inputs")
    s.items.forEach { take(it, 1) }
    coins += s.reward.coins; earnCash(s.reward.cash, "relic_set")
    addXp(s.xp)
    bump("sets")
    return Result.Ok
  }

  /**
   * Clears the next ancient zone once the level, an idle trip slot, the coins and every tool bar
   * are in hand. ancientZone is raised before the XP is worked out, so the first zone gives 100 XP
   * and the second 200.
   */
  fun clearAncient(): Result {
    val zone = nextZone() ?: return Result.Fail("max")
    if (level < zone.level) return Result.Fail("level", zone.level)
    if (tripEnd != 0L) return Result.Fail("busy")
    if (coins < zone.cost.coins) return Result.Fail("coins", zone.cost.coins)
    if (zone.cost.bars.any { (item, qty) -> count(item) < qty }) return Result.Fail("tools")
    coins -= zone.cost.coins
    for ((item, qty) in zone.cost.bars) take(item, qty)
    addXp(++ancientZone * 100)
    return Result.Ok
  }

  fun trip() = tripEnd
  /**
   * Example with COIN_PACK_LEVEL_STEP 5: level 12 gives 1 + 12 / 5 = 3 by integer division, so a
   * 100-coin pack pays 300. The factor stops at COIN_PACK_MAX_FACTOR.
   */
  fun coinPackCoins(p: CoinPack) = roundCoins(p.coins * coinPackFactor())
  fun coinPackFactor() = minOf(COIN_PACK_MAX_FACTOR, 1f + level / COIN_PACK_LEVEL_STEP)

  /**
   * Converts a cash amount to coins at videoCoins per VIDEO_CASH. With videoCoins 45 and
   * VIDEO_CASH 2, 5 cash is worth 112.5 coins, which roundCoins makes 110.
   */
  fun coinsWorth(amount: Float) = roundCoins(amount * videoCoins() / VIDEO_CASH)

  /**
   * Calls update first so that finished jobs are on the shelf, then moves shelf items to stock one
   * at a time until the barn is full; whatever does not fit stays on the shelf. Each item gives
   * its XP and raises its made stat, and isle goods also call season.earn. One lucky-find roll
   * follows if anything moved.
   */
  fun collect(b: Placed, now: Long): List<String> {
    update(now)
    val list = ArrayList<String>()
    val iterator = b.shelf.iterator()
    while (iterator.hasNext()) {
      val item = iterator.next()
      if (freeSpace() < 1) break
      add(item, 1)
      addXp(Content.item(item).xp)
      bump("made:$item")
      if (Content.isleGoods.contains(item)) season.earn(now, "isle")
      list.add(item)
      iterator.remove()
    }
    if (list.isNotEmpty()) luckyFind(now, LUCK_COLLECT)
    return list
  }

  /**
   * Needs a ready animal and one free barn slot; after the product is taken, both of the animal's
   * timestamps are cleared to 0.
   */
  fun collectAnimal(p: Placed, index: Int, now: Long): Result {
    val def = p.def.animal ?: return Result.Fail("no")
    val animal = p.animals.getOrNull(index) ?: return Result.Fail("no")
    if (!animal.ready(now)) return Result.Fail("growing")
    if (freeSpace() < 1) return Result.Fail("barn")
    add(def.product, 1)
    addXp(Content.item(def.product).xp)
    luckyFind(now, LUCK_COLLECT)
    animal.fedAt = 0L
    animal.readyAt = 0L
    bump("made:" + def.product)
    return Result.Ok
  }

  /**
   * Pays out a trip once tripEnd has passed and resets it to 0, so it pays only once. Finds are
   * limited to those at or below both the player's level and the cleared zone's level, or the base
   * ancient level before any zone. Rolls are (ancientZone - 1) * 2 plus a draw within perTrip,
   * e.g. zone 2 with perTrip (3, 5) gives 5 to 7 rolls.
   */
  fun collectTrip(now: Long): Map<String, Int> {
    val end = tripEnd
    if (end == 0L || now < end) return emptyMap()
    tripEnd = 0L
    val ancient = Content.ancient
    val zone = ancient.zones.getOrNull(ancientZone - 1)
    val maxLevel = zone?.level ?: ancient.level
    // finds are (item, weight, level) triples
    val finds = ancient.finds.filter { it.third <= minOf(level, maxLevel) }
    val total = finds.sumOf { it.second }
    val found = LinkedHashMap<String, Int>()
    val rolls = (ancientZone - 1) * 2 + ancient.perTrip.first +
      rnd.nextInt(ancient.perTrip.second - ancient.perTrip.first + 1)
    repeat(rolls) {
      // weighted pick
      var roll = rnd.nextInt(total)
      // Subtracts weights until the roll goes negative: with weights 5, 3 and 2 and a roll of 6,
      // the roll becomes 1, then -2, so the second find is picked.
      val item = finds.first { roll -= it.second; roll < 0 }.first
      found[item] = (found[item] ?: 0) + 1
    }
    for ((item, qty) in found) add(item, qty)
    // rollRelic already adds the relic to stock; here it is only listed in the returned map.
    rollRelic("ancient_city", 0.5f)?.let { found[it] = 1 }
    addXp(30)
    bump("trips")
    return found
  }

  /**
   * Includes boatLeaveAt, which each arrival sets anew, so ad progress on a crate index does not
   * carry over to the next boat's crates.
   */
  fun crateKey(c: Crate) = "crate:${crates.indexOf(c)}@$boatLeaveAt"

  /**
   * The replacement order waits 180000 ms, three minutes.
   */
  fun discard(o: Order, now: Long) = replaceOrder(o, now, 180000L)

  /**
   * Needs an active science center and a cost for the next level; no cost means the track is
   * maxed. XP is 50 times the new level, so reaching level 3 gives 150.
   */
  fun doResearch(track: String, now: Long): Result {
    if (find("science_center")?.active(now) != true) return Result.Fail("no")
    val cost = researchCost(track) ?: return Result.Fail("max")
    val price = researchCoins(cost)
    if (coins < price) return Result.Fail("coins", price)
    if (cost.bars.any { (item, qty) -> count(item) < qty }) return Result.Fail("inputs")
    coins -= price
    for ((item, qty) in cost.bars) take(item, qty)
    research[track] = researchLevel(track) + 1
    addXp(researchLevel(track) * 50)
    return Result.Ok
  }

  /**
   * Pays a level reward a second time, once per level: target must be above the last doubled level
   * and not above the current one. With levelDoubled 4 and level 6, target 6 pays
   * Content.levels[5].coins and sets levelDoubled to 6, after which target 5 pays 0.
   */
  fun doubleLevelCoins(target: Int): Int {
    var bonus = 0
    if (target > levelDoubled && target <= level) {
      levelDoubled = target
      bonus = Content.levels.getOrNull(target - 1)?.coins ?: 0
      coins += bonus
    }
    return bonus
  }

  /**
   * Adds cash and reports it to Track; a zero amount still goes through.
   */
  fun earnCash(amount: Int, source: String) {
    cash += amount
    Track.earned(amount, source)
  }

  /**
   * Trades EXCHANGE_RATE of one item for one of another, with no barn check; a trade of an item
   * for itself is refused.
   */
  fun exchange(give: String, get: String): Result {
    if (give == get) return Result.Fail("no")
    if (count(give) < EXCHANGE_RATE) return Result.Fail("inputs")
    take(give, EXCHANGE_RATE)
    add(get, 1)
    return Result.Ok
  }

  /**
   * Runs one expansion at a time. The plot must be available, population high enough, and every
   * land tool held p.tools times. Payment happens now, while update opens the plot after
   * p.minutes.
   */
  fun expand(p: Plot, now: Long): Result {
    if (expandingPlot >= 0) return Result.Fail("busy")
    if (!plotAvailable(p)) return Result.Fail("blocked")
    if (popNow(now) < p.pop) return Result.Fail("pop", p.pop)
    if (coins < p.coins) return Result.Fail("coins", p.coins)
    if (Content.landTools.any { count(it) < p.tools }) return Result.Fail("tools", p.tools)
    coins -= p.coins
    for (tool in Content.landTools) take(tool, p.tools)
    expandingPlot = p.id
    expandEnd = now + (p.minutes * 60000).toLong()
    Track.ev("land_expanded", "plots" to unlockedPlots.size + 1, "level" to level)
    return Result.Ok
  }

  fun feed(p: Placed, index: Int, now: Long): Result {
    val def = p.def.animal ?: return Result.Fail("no")
    val animal = p.animals.getOrNull(index) ?: return Result.Fail("no")
    if (!animal.hungry()) return Result.Fail("busy")
    if (count(def.feed) < 1) return Result.Fail("inputs")
    take(def.feed, 1)
    animal.fedAt = now
    val ms = def.minutes * 60000
    // animal boost halves the growing time
    animal.readyAt = now + (p.speed() * ms * (if (events.boost(now) == Boost.ANIMALS) 0.5f else 1f)).toLong()
    return Result.Ok
  }

  /**
   * The quest cooldown is set before refreshQuests runs, so that call adds nothing. The free slot
   * is filled by a later tick once QUEST_GAP_MS has passed.
   */
  fun claimQuest(q: Quest, now: Long): Result {
    if (questProgress(q) < q.need) return Result.Fail("waiting")
    coins += q.coins; earnCash(q.cash, "quest")
    Track.ev("quest_done", "kind" to q.kind, "level" to level)
    addXp(level * 3 + 10)
    quests.remove(q)
    questNextAt = now + QUEST_GAP_MS
    refreshQuests(now)
    return Result.Ok
  }

  fun canFill(o: Order) = o.items.all { (item, qty) -> count(item) >= qty }

  /**
   * Pays orderCoins, which includes the research, beauty and boost multipliers, and orderXp. A
   * bonus tool counts toward today's bonus-order cap. The first order ever sent is tracked under
   * its own event name, and the order is replaced by one that opens 60 to 150 seconds later.
   */
  fun fill(o: Order, now: Long): Result {
    if (o.readyAt > now) return Result.Fail("waiting")
    if (!canFill(o)) return Result.Fail("inputs")
    for ((item, qty) in o.items) take(item, qty)
    coins += orderCoins(o, now)
    addXp(orderXp(o))
    o.bonus?.let {
      add(it, 1)
      rollDay(now)
      bonusToday++
      bump("bonus_orders")
    }
    bump("sent")
    val event = if ((stats["sent"] ?: 0) == 1) "first_order" else "order_sent"
    Track.ev(event, "level" to level)
    events.earn(now, "order")
    replaceOrder(o, now, rnd.nextLong(90000L) + 60000L)
    return Result.Ok
  }

  /**
   * Air crates can only be filled while the plane waits (airBackAt 0). The last crate sends the
   * plane off with 1 cash, two random barn or land tools and a relic chance. airBackAt is set two
   * hours ahead and the crates are cleared, so update calls planeArrive once that time passes.
   */
  fun fillAirCrate(c: Crate, now: Long): Result {
    if (airBackAt != 0L || c.filled) return Result.Fail("no")
    if (count(c.item) < c.qty) return Result.Fail("inputs")
    take(c.item, c.qty)
    c.filled = true
    coins += c.coins
    addXp(c.xp)
    if (!airCrates.all { it.filled }) return Result.Ok
    // every crate filled: the plane leaves and brings back tools
    earnCash(1, "airport")
    val got = ArrayList<String>()
    repeat(2) {
      val tools = Content.barnTools + Content.landTools
      val tool = tools[rnd.nextInt(tools.size)]
      add(tool, 1)
      got.add(tool)
    }
    rollRelic("airport", 0.6f)?.let { got.add(it) }
    lastAirTools = got
    airCrates.clear()
    airBackAt = now + 7200000L
    bump("flights")
    return Result.Ok
  }

  fun fillByAd(o: Order, now: Long): Result {
    if (o.readyAt > now) return Result.Fail("waiting")
    // fill runs its own checks again after the missing items have been added.
    val result = fillShort(orderKey(o), o.items)
    return if (result is Result.Ok) fill(o, now) else result
  }

  fun fillCrate(c: Crate, now: Long): Result {
    // Needs the boat docked; filling the last crate sends the boat away with its reward through
    // boatLeave.
    if (!boatHere || c.filled) return Result.Fail("no")
    if (count(c.item) < c.qty) return Result.Fail("inputs")
    take(c.item, c.qty)
    c.filled = true
    coins += c.coins
    addXp(c.xp)
    bump("crates")
    Track.ev("crate_filled", "level" to level)
    events.earn(now, "crate")
    // the boat leaves once every crate is filled
    if (crates.all { it.filled }) boatLeave(now, true)
    return Result.Ok
  }

  fun events() = events
  fun questNextAt() = questNextAt
  fun ancientZone() = ancientZone

    val green: Isle get() = isle("green")
    /**
     * True once at least one ancient zone is cleared; startTrip needs it.
     */
    val ancientCleared: Boolean get() = ancientZone > 0

    fun fillCrateByAd(crate: Crate, now: Long): Result {
        if (!boatHere || crate.filled) return Result.Fail("no")
        // Counts one video toward this crate; once enough are watched, the missing items are added
        // and fillCrate runs as usual.
        val st = fillShort(crateKey(crate), mapOf(crate.item to crate.qty))
        return if (st is Result.Ok) fillCrate(crate, now) else st
    }

    /** friend helps with a crate while docked */
    fun fillCrateByFriend(crate: Crate, now: Long) {
        // The friend supplies the goods, so nothing leaves stock; it pays the crate and may send
        // the boat away like fillCrate.
        if (!boatHere || crate.filled) return
        crate.filled = true
        coins += crate.coins
        addXp(crate.xp)
        bump("crates")
        if (crates.all { it.filled }) boatLeave(now, true)
    }

    fun fillCrateWithCash(crate: Crate, now: Long): Result {
        if (!boatHere || crate.filled) return Result.Fail("no")
        // Cash covers only the shortfall: the missing units are added, and fillCrate then takes
        // the full quantity.
        val c = missingCash(mapOf(crate.item to crate.qty))
        if (cash < c) return Result.Fail("cash", c)
        spendCash(c, "fillCrateWithCash")
        val need = crate.qty - count(crate.item)
        if (need > 0) add(crate.item, need)
        return fillCrate(crate, now)
    }

    /**
     * Needs every item of the seaplane order and pays coins, PLANE_CASH and XP. The plane is then
     * away for two hours, and newPlaneOrder runs when update sees planeBackAt pass. lastRelic
     * holds this flight's relic, or null.
     */
    fun fillPlane(now: Long): Result {
        val o = planeOrder ?: return Result.Fail("no")
        if (!canFill(o)) return Result.Fail("inputs")
        for ((k, v) in o.items) take(k, v)
        coins += o.coins
        earnCash(PLANE_CASH, "plane")
        addXp(o.xp)
        planeOrder = null
        planeBackAt = now + 2 * 60 * 60_000L
        lastRelic = rollRelic("seaplane", 0.5f)
        return Result.Ok
    }

    fun fillWithAdBonus(o: Order, now: Long): Result {
        // The bonus is worked out first and paid only when fill succeeds; each success counts as
        // an order ad.
        val bonus = adBonus(orderCoins(o, now))
        val st = fill(o, now)
        if (st is Result.Ok) {
            // bonus on top of the order payout
            coins += bonus
            bump("ad_order")
        }
        return st
    }

    /**
     * Charges missingCash for the whole shortfall and tops stock up to each quantity; fill then
     * takes the items and pays as usual.
     */
    fun fillWithCash(o: Order, now: Long): Result {
        if (o.readyAt > now) return Result.Fail("waiting")
        val missing = missingCash(o.items)
        if (cash < missing) return Result.Fail("cash", missing)
        spendCash(missing, "fillWithCash")
        for ((k, v) in o.items) {
            val need = v - count(k)
            if (need > 0) add(k, need)
        }
        bump("cash_fill")
        return fill(o, now)
    }

    /** first placed building of the given type, or null */
    fun find(type: String): Placed? = placed.firstOrNull { it.type == type }

    fun finishBuild(p: Placed, now: Long): Result {
        // Charges skip cash for the remaining build time; with buildEnd set to now, the next
        // update marks the building wrapped.
        val left = buildLeft(p, now)
        if (left <= 0) return Result.Fail("ready")
        val c = Content.skipCash(left)
        if (cash < c) return Result.Fail("cash", c)
        spendCash(c, "finishBuild")
        p.buildEnd = now
        return Result.Ok
    }

    fun finishExpand(now: Long): Result {
        // update runs right away, so the plot opens and pays its XP within this call.
        if (expandingPlot < 0) return Result.Fail("idle")
        val left = expandEnd - now
        val c = Content.skipCash(left)
        if (cash < c) return Result.Fail("cash", c)
        spendCash(c, "finishExpand")
        expandEnd = now
        update(now)
        return Result.Ok
    }

    fun finishField(field: Placed, now: Long): Result {
        // Moves plantedAt back by the time left and leaves growMs unchanged; the price comes from
        // that time.
        val left = field.ripeAt() - now
        if (field.crop == null || left <= 0) return Result.Fail("ready")
        val c = Content.skipCash(left)
        if (cash < c) return Result.Fail("cash", c)
        spendCash(c, "finishField")
        field.plantedAt -= left  // age the crop to ripe
        return Result.Ok
    }

    fun finishAnimal(p: Placed, aIdx: Int, now: Long): Result {
        // Only a fed animal that is still growing can be finished; the cash price comes from the
        // time left.
        val a = p.animals.getOrNull(aIdx) ?: return Result.Fail("no")
        val left = a.readyAt - now
        if (a.hungry() || left <= 0) return Result.Fail("ready")
        val c = Content.skipCash(left)
        if (cash < c) return Result.Fail("cash", c)
        spendCash(c, "finishAnimal")
        a.readyAt = now
        return Result.Ok
    }

    fun finishOrderWait(o: Order, now: Long): Result {
        // Only orders still waiting can be rushed; the cash price comes from the time left.
        if (o.readyAt <= now) return Result.Fail("ready")
        val c = Content.skipCash(o.readyAt - now)
        if (cash < c) return Result.Fail("cash", c)
        spendCash(c, "finishOrderWait")
        o.readyAt = now
        return Result.Ok
    }

    fun finishTrip(now: Long): Result {
        // Cuts the trip short but pays nothing; collectTrip still has to be called.
        val left = tripEnd - now
        if (tripEnd == 0L || left <= 0) return Result.Fail("ready")
        val c = Content.skipCash(left)
        if (cash < c) return Result.Fail("cash", c)
        spendCash(c, "finishTrip")
        tripEnd = now
        return Result.Ok
    }

    /** soonest-finishing job on a building */
    fun finishJob(b: Placed, now: Long): Result {
        // Pays for the soonest job and moves the whole queue forward by that time, so later jobs
        // keep their order and gaps. Example: jobs ending in 5 and 12 minutes leave one ending now
        // and one ending in 7; start times are clamped to now. The second update moves the
        // finished output to the shelf.
        update(now)
        val j = b.jobs.minByOrNull { it.endAt } ?: return Result.Fail("idle")
        val left = j.endAt - now
        val c = Content.skipCash(left)
        if (cash < c) return Result.Fail("cash", c)
        spendCash(c, "finishJob")
        for (job in b.jobs) {
            job.startAt = maxOf(now, job.startAt - left)
            job.endAt -= left
        }
        update(now)  // complete the now-ready one
        return Result.Ok
    }

    /** re-seats width-3 houses on a nearby side; returns how many had to be put away */
    fun fitGrown(): Int {
        // Clears the grid and re-marks everything except the width-3 houses, so they cannot block
        // one another. Each house tries its own corner first, then one tile back on x, on y, and
        // on both (GROW_SIDES), and keeps and marks the first spot that fits. A house with no
        // fitting spot is removed and stored in freeBuilds for a free rebuild. Only the number put
        // away is returned.
        val wideHouses = placed.filter { it.def.cat == Cat.HOUSE && it.def.w == 3 }
        if (wideHouses.isEmpty()) return 0
        // rebuild grid without these houses so they don't block each other
        grid.fill(null)
        for (p in placed) if (p !in wideHouses) mark(p, p)
        var moved = 0
        var away = 0
        for (h in wideHouses) {
            val spot = GROW_SIDES.map { (dx, dy) ->
                Pair(
                    h.x + dx,
                    h.y + dy
                )
            }
                    .firstOrNull { (nx, ny) -> fits(h.def, nx, ny) }
            if (spot != null) {
                if (spot.first != h.x || spot.second != h.y) moved++
                h.x = spot.first; h.y = spot.second
                mark(h, h)
            } else {
                placed.remove(h)
                freeBuilds[h.type] = (freeBuilds[h.type] ?: 0) + 1
                away++
            }
        }
        if (moved + away > 0) Track.ev(
                "homes_grown",
                Pair("moved", moved),
                Pair("put_away", away),
                Pair("homes", wideHouses.size)
        )
        grownAway += away
        return away
    }

    /**
     * Can go below zero, since add does not check capacity.
     */
    fun freeSpace(): Int = barnCap() - stored()
    /**
     * Checks every footprint tile. Each must be unlocked and on the building's own isle, though
     * decor and fields with isle 0 may go anywhere. It must also not be scenery, have nonzero
     * terrain and no road, lie outside the town sign's zone unless this is the sign, and be empty
     * or held by except. Any failing tile rejects the spot.
     */
    fun fits(t: BuildingDef, x: Int, y: Int, except: Placed? = null): Boolean {
        val signTiles = if (t.id == "town_sign") null else signZone()
        val m = WorldMap
        for (xx in x until x + t.w) for (yy in y until y + t.d) {
            if (!unlocked(xx, yy)) return false
            val isl = m.isle(xx, yy)
            if (t.isle != isl && !(t.isle == 0 && (t.cat == Cat.DECOR || t.isField)))
                return false
            if (m.isScenery(xx, yy)) return false
            if (m.terrainAt(xx, yy) == 0) return false
            if (isRoad(xx, yy)) return false
            if (signTiles != null && (xx * m.size + yy) in signTiles) return false
            at(xx, yy)?.let { if (it !== except) return false }
        }
        return true
    }

    /** nearest fitting spot, searched in rings of growing radius around (ox, oy) */
    fun freeSpotNear(t: BuildingDef, ox: Int, oy: Int, maxR: Int = 10): Pair<Int, Int>? {
        // Ring r holds the offsets whose larger absolute value is r: r = 0 tries the origin and r
        // = 1 the eight tiles around it. Within a ring dx runs from -r upward, then dy.
        for (r in 0..maxR) for (dx in -r..r) for (dy in -r..r) {
            if (maxOf(Math.abs(dx), Math.abs(dy)) != r) continue
            if (fits(t, ox + dx, oy + dy)) return Pair(ox + dx, oy + dy)
        }
        return null
    }

    fun grantCoins(p: CoinPack): Int {
        // Pays the pack scaled by level through coinPackCoins and returns that amount.
        val coinPackCoins = coinPackCoins(p)
        coins += coinPackCoins
        return coinPackCoins
    }

    fun grantPack(p: Pack) {
        // Grants the cash and p.tools of each barn tool.
        earnCash(p.cash, "iap")
        repeat(p.tools) { Content.barnTools.forEach { add(it, 1) } }
    }

    fun harborReady() = level >= BOAT_LEVEL && find("harbor") != null

    /** Gifts cycle through the list; their coins are scaled to what a video is worth now. */
    fun giftReward(index: Int): Reward {
        // Scales a gift's coins by videoCoins over the gift mean: 30 coins with a mean of 20 and
        // videoCoins 45 gives 67.5, which roundCoins makes 70. Cash and tool flags are kept, and
        // gifts without coins are returned as they are.
        val reward = Content.gifts[index % Content.gifts.size]
        if (reward.coins > 0 && giftCoinMean > 0f) {
            return Reward(roundCoins(reward.coins * videoCoins() / giftCoinMean), reward.cash, reward.tool)
        }
        return reward
    }

    /**
     * True when either starter product id is in bought.
     */
    val starterBought get() = "starter" in bought || "starter_499" in bought

    val toolVideos: Int get() = videosFor(Content.toolCash)

    val spinVideos: Int get() = videosFor(WHEEL_CASH)

    fun goodsByAd(items: Map<String, Int>) = goodsVideos(items) > 0

    /** Videos that cover the cash these items are missing, or 0 if that takes more than MAX_GOODS_VIDEOS. */
    fun goodsVideos(items: Map<String, Int>): Int = missingCash(items).let {
        // Example with VIDEO_CASH 2: 5 missing cash needs 3 videos and is allowed. 7 needs 4,
        // which exceeds MAX_GOODS_VIDEOS of 3, so the result is 0.
        if (it <= 0) 0 else videosFor(it)?.takeIf { v -> v <= MAX_GOODS_VIDEOS } ?: 0
    }

    /**
     * The whole yield, plus one under the harvest boost, must fit in the barn, or nothing is
     * taken. lastCrop stays set so replantAll can plant it again.
     */
    fun harvest(field: Placed, now: Long): Result {
        val c = field.crop ?: return Result.Fail("empty")
        if (!field.isRipe(now)) return Result.Fail("growing")
        val yields = Content.crops.getValue(c).harvest + if (events.boost(now) == Boost.HARVEST) 1 else 0
        if (freeSpace() < yields) return Result.Fail("barn")
        add(c, yields)
        luckyFind(now, LUCK_HARVEST)
        events.earn(now, "harvest")
        addXp(Content.item(c).xp)
        field.lastCrop = c; field.crop = null; field.growMs = 0
        bump("harvest", yields); bump("made:$c", yields); return Result.Ok
    }

    /** Unlocked since the shop was last opened, or added by an update and not looked at yet. */
    fun isNew(t: BuildingDef): Boolean {
        // Only shop-tab categories count. Buildings unlocked since shopSeenLevel are new, and
        // listed update buildings stay new until seenShop stores their seen stat.
        if (!t.cat.tab) return false
        if (t.level in (shopSeenLevel + 1)..level) return true
        if (t.id !in NEW_IN_UPDATE || t.level > level) return false
        return (stats["seen:${t.id}"] ?: 0) == 0
    }

    /**
     * Reads the cached grid, rebuilding it first if the signature changed.
     */
    fun isRoad(x: Int, y: Int) = WorldMap.inMap(x, y) && roadGrid()[WorldMap.size * x + y]

    fun isle(id: String): Isle = isles.first { it.id == id }

    fun isleAt(index: Int): Isle? = isles.firstOrNull { it.index == index }

    /** Past the late-cost level, prices grow by a step per level, rounded to tens. */
    fun lateCost(price: Int): Int {
        // Example with lateCostLevel 20 and a step of 0.05: at level 30, 1000 becomes about 1000 *
        // 1.5 = 1500, rounded to tens. At or below level 20 the price is only rounded.
        val over = maxOf(0, level - Content.lateCostLevel).toFloat()
        return Math.round(price * (Content.lateCostStep * over + 1f) / 10f) * 10
    }

    /**
     * Lays a new road, or repaves an existing one with another kind; repaving with the same kind
     * is refused. After ROAD_COSTS[kind] is paid, a lifted map road is restored by dropping it
     * from removedRoads, and any other tile becomes a user road. roadsChanged forces the cached
     * grids to rebuild.
     */
    fun layRoad(x: Int, y: Int, kind: Int): Result {
        val road = isRoad(x, y)
        if (road && roadKind(x, y) == kind) return Result.Fail("blocked")
        if (!road && !canLayRoad(x, y)) return Result.Fail("blocked")
        val cost = ROAD_COSTS[kind]
        if (coins < cost) return Result.Fail("coins", cost)
        coins -= cost
        val tile = WorldMap.size * x + y
        if (!road) {
            if (WorldMap.isRoadTile(x, y)) removedRoads.remove(tile) else userRoads.add(tile)
        }
        // Only kinds that differ from the map's own are stored.
        if (kind == (if (tile in WorldMap.dirt) DIRT else ASPHALT)) roadKinds.remove(tile) else roadKinds[tile] = kind
        roadsChanged++
        bump("roads_laid")
        return Result.Ok
    }

    /**
     * Due only once: after the tutorial, while the offer is open and before the first showing sets
     * levelPackUntil.
     */
    fun levelPackDue(now: Long) = levelPackOpen(now) && levelPackUntil == 0L && tutorial == Tutorial.DONE

    /**
     * Open from the level-up until bought; after the first showing, only until levelPackUntil.
     */
    fun levelPackOpen(now: Long): Boolean =
        levelPackLevel > 0 && levelPackLevel !in levelPacksBought && (levelPackUntil == 0L || now < levelPackUntil)

    /** The first showing starts a three-day window. */
    fun levelPackShown(now: Long) {
        // Later showings keep the window set by the first one.
        if (levelPackUntil == 0L) levelPackUntil = now + 259200000L
    }

    /**
     * Example: a house unlocked at level 10 with a limit of 2 allows 2 + 17 / 8 = 4 at level 27;
     * other categories keep their fixed limit.
     */
    fun limitFor(t: BuildingDef): Int =
        if (t.cat == Cat.HOUSE) t.limit + (level - t.level) / 8 else t.limit

    /** From level LUCK_LEVEL, up to two random tools a day. */
    fun luckyFind(now: Long, chance: Float) {
        // Each call is one roll at the given chance, e.g. 5 in 100 on a harvest. After
        // LUCKY_FINDS_A_DAY finds, the rest of the local day yields nothing. Found tools are also
        // logged in found.
        if (level < LUCK_LEVEL) return
        rollDay(now)
        if (luckToday < LUCKY_FINDS_A_DAY && rnd.nextFloat() < chance) {
            val tool = randomTool()
            add(tool, 1)
            luckToday++
            found.add(tool)
            bump("lucky")
        }
    }

    /**
     * Key for the videos counted toward one recipe on one building.
     */
    fun makeKey(b: Placed, r: Recipe) = "make:${b.id}:${r.product}"

    /**
     * Builds a new order from producible non-tool items, or wheat when there are none. A bonus
     * tool is offered from BONUS_ORDER_LEVEL on, under the daily cap and only when no order on the
     * board has one, with BONUS_ORDER_CHANCE. Up to four items are chosen by ranked with spread 6,
     * and cheap items come in larger amounts. Coins are the rounded total item value and XP the
     * total item XP.
     */
    fun makeOrder(now: Long): Order {
        var pool: List<String> = producible(now).filter { !Content.isKind(it, "tool") }
        if (pool.isEmpty()) pool = listOf("wheat")
        rollDay(now)
        // From level BONUS_ORDER_LEVEL, at most one order at a time carries a bonus tool.
        val bonus = if (level >= BONUS_ORDER_LEVEL && bonusToday < BONUS_ORDERS_A_DAY && orders.none { it.bonus != null } && rnd.nextFloat() < BONUS_ORDER_CHANCE)
            randomTool() else null
        val extra = if (bonus != null) 2 else 1
        // The item count is a draw of 0–1, 0–2 or 0–3 depending on level, plus one, or plus two
        // with a bonus. For example, level 10 with a bonus gives 2 to 4, capped by the pool size
        // and by 4.
        val count = minOf(pool.size, rnd.nextInt(if (level < 4) 2 else if (level < 15) 3 else 4) + extra)
        val picked = ranked(pool.shuffled(rnd), 6).take(count.coerceAtMost(4))
        val items = LinkedHashMap<String, Int>()
        var value = 0f
        var xpGain = 0
        for (name in picked) {
            val item = Content.item(name)
            var qty = when {
                item.value < 10f -> rnd.nextInt(level / 4 + 3) + 2
                item.value < 40f -> rnd.nextInt(level / 8 + 2) + 1
                item.value < 150f -> rnd.nextInt(2) + 1
                else -> 1
            }
            // Bonus orders ask for half as much again, rounded up: 3 becomes 5.
            if (bonus != null) qty = Math.ceil(qty * BONUS_ORDER_SIZE).toInt()
            items[name] = qty
            value += item.value * qty
            xpGain += item.xp * qty
        }
        // The customer is a random index below CUSTOMERS; bonusToday only rises when the order is
        // filled.
        return Order(nextId++, rnd.nextInt(CUSTOMERS), items, Math.round(value), xpGain, bonus = bonus)
    }

    /** The active building that makes [item]; fields prefer an empty one, orchards the one ripe first. */
    fun makerOf(item: String, now: Long): Placed? {
        // Looks in order for a factory recipe, an animal product, a crop and an orchard fruit; the
        // first active match is returned, or null when nothing makes the item.
        val recipe = Content.recipeOf[item]
        if (recipe != null) {
            val def = recipe.first
            return placed.firstOrNull { it.type == def.id && it.active(now) }
        }
        val animalDef = Content.animalOf[item]
        if (animalDef != null) return placed.firstOrNull { it.type == animalDef.id && it.active(now) }
        if (Content.crops.containsKey(item)) {
            // Among active fields an empty one sorts first; otherwise the first active field is
            // returned.
            return placed.filter { it.def.isField && it.active(now) }.minByOrNull { if (it.crop == null) 0 else 1 }
        }
        val orchardDef = Content.orchardOf[item]
        if (orchardDef != null) {
            return placed.filter { it.type == orchardDef.id && it.active(now) }.minByOrNull { it.ripeAt() }
        }
        return null
    }

    fun like(now: Long): Boolean {
        // Pays once per distinct timestamp: 20 + 2 * level coins and 5 XP. A second call with the
        // same now pays nothing.
        if (likeLast == now) return false; likeLast = now; coins += 20 + level * 2; addXp(5); return true
    }

    /**
     * Coins worth Wheel.CHEST_WORTH cash, plus one of the tool the player holds fewest of.
     */
    val wheelChest: Prize
        get() = Prize(coins = coinsWorth(Wheel.CHEST_WORTH), item = neededTool(Content.barnTools + Content.landTools), qty = 1)

    /**
     * Rebuilt on each read, so coin prizes follow the current videoCoins and tool prizes the
     * current stock; indexes match Wheel.SLOTS.
     */
    val wheelPrizes: List<Prize>
        get() = Wheel.SLOTS.map { slot ->
            when (slot.kind) {
                Wheel.Kind.COINS -> Prize(coins = coinsWorth(slot.worth))
                Wheel.Kind.CASH -> Prize(cash = slot.worth.toInt())
                Wheel.Kind.BARN_TOOL -> Prize(item = neededTool(Content.barnTools), qty = slot.worth.toInt())
                Wheel.Kind.LAND_TOOL -> Prize(item = neededTool(Content.landTools), qty = slot.worth.toInt())
            }
        }

    // ---------------- shop ----------------


    /** Instant buy: tools cost cash, everything else coins and one barn slot. */
    fun martBuy(item: String): Result {
        // Tools cost cash and need no barn slot; other items cost coins and need one free slot.
        val price = martPrice(item)
        val isTool = Content.item(item).cat == "tool"
        if (isTool) {
            if (cash < price) return Result.Fail("cash", price)
        } else {
            if (coins < price) return Result.Fail("coins", price)
        }
        if (!isTool && freeSpace() < 1) return Result.Fail("barn")
        if (isTool) spendCash(price, "martBuy") else coins -= price
        add(item, 1)
        return Result.Ok
    }

    /** Mart catalog: producible non-tool items, then barn and land tools. */
    fun martItems(now: Long): List<String> {
        // Non-tool producible items come first, then barn and land tools, which martPrice prices
        // in cash.
        return (producible(now).filter { Content.item(it).cat != "tool" } +
            Content.barnTools + Content.landTools)
    }

    /**
     * A non-tool item costs 1.6 times its value rounded up, at least 2: value 11 costs 18, value 1
     * costs 2.
     */
    fun martPrice(item: String): Int {
        val def = Content.item(item)
        return if (def.cat == "tool") Content.toolCash
        else Math.max(2, Math.ceil(def.value * 1.6).toInt())
    }

    fun maybeBubble(now: Long) {
        // Picks a random active house or community building and centres the bubble on it. Coins
        // run from 10 to level * 3 + 19, and one bubble in four also offers a producible item. No
        // bubble appears when there is no such building.
        if (bubble != null || now < nextBubbleAt) return
        val spots = placed.filter { it.active(now) && (it.def.cat == Cat.HOUSE || it.def.cat == Cat.COMMUNITY) }
        val spot = spots.randomOrNull(rnd) ?: return
        bubble = Bubble(
            spot.x + spot.def.w / 2f, spot.y + spot.def.d / 2f,
            rnd.nextInt(level * 3 + 10) + 10,
            if (rnd.nextInt(4) == 0) producible(now).randomOrNull(rnd) else null, now
        )
    }

    /** Pass membership; on store platforms it lapses 40 days after the last check. */
    fun member(now: Long): Boolean {
        // On a platform without a store, the flag alone decides.
        if (!passMember) return false
        if (!Host.platform.hasStore) return true
        return now - passCheckedAt < 40L * 86_400_000L
    }

    /** Missing inputs for a recipe and how many units short. */
    fun missing(r: Recipe): Map<String, Int> =
        r.inputs.filter { count(it.key) < it.value }.mapValues { it.value - count(it.key) }

    /**
     * Values each shortfall at the item's value and charges one cash per 5 of value, rounded up
     * and at least 1: 3 missing units worth 4 each are 12 value, so 3 cash. Nothing missing costs
     * 0.
     */
    fun missingCash(items: Map<String, Int>): Int {
        var worth = 0.0
        for ((item, short) in items) worth += Math.max(short - count(item), 0).toDouble() * Content.item(item).value
        if (worth <= 0) return 0
        return Math.max(1, Math.ceil(worth / 5).toInt())
    }

    /** Re-place a building if it fits; leaves it in place otherwise. */
    fun move(p: Placed, x: Int, y: Int, flip: Boolean): Boolean {
        // Passing p as except lets the new spot overlap the building's old tiles; the old tiles
        // are cleared before x and y change.
        if (!fits(p.def, x, y, p)) return false
        mark(p, null)
        p.x = x; p.y = y; p.flip = flip
        mark(p, p)
        return true
    }

    /** When several tools work: the rarer one in the barn gets used first. */
    fun neededTool(from: List<String>): String = from.minBy { count(it) }

    /** Fresh farm: starting wallet, level and the map's starter buildings. */
    fun newGame(now: Long) {
        // XP starts at the start level's threshold plus startXp. Restorable start buildings begin
        // ruined, and start crops count as planted an hour ago. The board gets the three starter
        // orders before it is filled up.
        coins = Content.startCoins; cash = Content.startCash; level = Content.startLevel
        xp = Content.xpAt(level) + Content.startXp
        for (s in WorldMap.start) {
            val p = place(s.type, s.x, s.y)
            if (p.def.restore != null) p.ruined = true
            if (s.crop != null) { p.crop = s.crop; p.plantedAt = now - 60L * 60 * 1000 }
        }
        stock["wheat"] = 4; stock["cow_feed"] = 9
        refillOrders(now, true)
        nextBubbleAt = now + 90_000L
    }

    /** The plane's wish list: up to three pricey items. */
    fun newPlaneOrder(now: Long) {
        // Needs an active seaplane and items with a value of 40 or more, taking up to three
        // distinct items, 1 or 2 of each. Coins are 1.2 times the total value, XP is the value
        // raised to 0.9, and planeBackAt is cleared.
        val p = find("seaplane") ?: return
        if (!p.active(now)) return
        val options = producible(now).filter { Content.item(it).value >= 40f }
        if (options.isEmpty()) return
        val items = LinkedHashMap<String, Int>()
        for (id in options.shuffled(rnd).take(Math.min(3, options.size))) {
            items[id] = 1 + rnd.nextInt(2)
        }
        val worth = items.entries.sumOf { (i, n) -> (Content.item(i).value * n).toDouble() }
        planeOrder = Order(nextId++, 99, items, (worth * 1.2).toInt(), Math.pow(worth, 0.9).toInt(), now)
        planeBackAt = 0L
    }

    fun nextUpgrade(p: Placed): Upgrade? {
        // Upgrades follow tiers: the next one has tier p.tier + 1, and the result is null when the
        // building cannot be upgraded or no such tier exists.
        if (!p.upgradable) return null
        return Content.upgrades.firstOrNull { it.tier == p.tier + 1 }
    }

    /**
     * Null once every zone is cleared, which clearAncient reports as max.
     */
    fun nextZone(): Zone? = Content.ancient.zones.getOrNull(ancientZone)

    /**
     * What filling with the ad pays: the order's coins plus adBonus on them.
     */
    fun orderAdCoins(o: Order, now: Long): Int {
        val base = orderCoins(o, now)
        return base + adBonus(base)
    }

    /**
     * The multiplier is 1 plus the orders research bonus, 2 percent per beauty star, and 25
     * percent under the order boost. Example: 100 coins under the boost, with no research or
     * stars, give 125; the product is truncated.
     */
    fun orderCoins(o: Order, now: Long = Clock.now()): Int {
        val mult = 1f + researchEffect("orders") + beautyStars(now) * 0.02f +
            if (events.boost(now) === Boost.ORDERS) 0.25f else 0f
        return (o.coins * mult).toInt()
    }

    /**
     * Key for the videos counted toward one order; each new order gets a new id and starts from
     * zero.
     */
    fun orderKey(o: Order): String = "order:${o.id}"

    /** Average coin reward of the paying orders, at least 20. */
    fun orderRef(): Int {
        // Integer average of the positive order coins, so 25 and 30 give 27.
        val vals = orders.map { it.coins }.filter { it > 0 }
        val avg = if (vals.isEmpty()) 0 else vals.sum() / vals.size
        return Math.max(avg, 20)
    }

    /** Open order slots grow with level (capped). */
    fun orderSlots(): Int = Math.min(9, 3 + level / 5)

    /**
     * Scaled by the xp research bonus and truncated.
     */
    fun orderXp(o: Order): Int = (o.xp * (1f + researchEffect("xp"))).toInt()

    fun owned(type: String): Int = placed.count { it.type == type }

    /**
     * Public entry to spendCash; it does not check the balance.
     */
    fun payCash(amount: Int, what: String) { spendCash(amount, what) }

    /**
     * Picks a ripe orchard; the yield must fit in the barn. After o.picks picks the fruit is
     * cleared, which pick then reports as withered; otherwise the next fruit starts growing right
     * away.
     */
    fun pick(p: Placed, now: Long): Result {
        val o = p.def.orchard ?: return Result.Fail("no")
        if (p.crop == null) return Result.Fail("withered")
        if (!p.isRipe(now)) return Result.Fail("growing")
        val harvest = o.harvest + if (events.boost(now) === Boost.HARVEST) 1 else 0
        if (freeSpace() < harvest) return Result.Fail("barn")
        add(o.fruit, harvest)
        luckyFind(now, LUCK_HARVEST)
        events.earn(now, "harvest")
        addXp(Content.item(o.fruit).xp)
        bump("harvest", harvest)
        bump("made:${o.fruit}", harvest)
        bump("picked")
        p.picks += 1
        if (p.picks >= o.picks) { p.crop = null; p.growMs = 0 } else startFruit(p, now)
        return Result.Ok
    }

    /**
     * Adds the building and marks its tiles without checking fit or cost. The default id is drawn
     * from nextId only when none is passed, and pens get their starting animals.
     */
    fun place(type: String, x: Int, y: Int, id: Int = nextId++): Placed {
        val p = Placed(id, type, x, y)
        p.def.animal?.let { repeat(it.count) { p.animals += Animal() } }
        placed += p
        mark(p, p)
        return p
    }

    fun planeArrive(now: Long) {
        // Refills the air crates with three picks of non-tool items worth 10 or more, ranked with
        // spread 12 so higher-level items tend to lead. When there are fewer than three picks, the
        // first is repeated. Example: a crate of 5 items of value 20 pays 5 * 20 * 1.1 + 10 = 120
        // coins.
        airCrates.clear()
        // Non-tool items worth at least 10; any producible item if there are none.
        val source = producible(now).filter {
            Content.item(it).cat != "tool" && Content.item(it).value >= 10f
        }
        val pool = if (source.isEmpty()) producible(now) else source
        var picks = ranked(pool, 12).take(3)
        if (picks.size < 3) picks = picks + MutableList(3 - picks.size) { picks.first() }
        for (id in picks) {
            val item = Content.item(id)
            val qty = when {
                item.value < 30f -> 4 + rnd.nextInt(3)
                item.value < 120f -> 2 + rnd.nextInt(2)
                else -> 1
            }
            airCrates.add(Crate(id, qty, (qty * item.value * 1.1f).toInt() + 10,
                (qty * item.xp * 1.2f).toInt() + 5))
        }
        airBackAt = 0L
    }

    /**
     * A seed in stock is used first; otherwise the seed price is paid in coins. Grow time is
     * shortened by the crops research share.
     */
    fun plant(field: Placed, crop: String, now: Long): Result {
        val c = Content.crops.getValue(crop)
        if (field.crop != null) return Result.Fail("busy")
        if (c.level > level) return Result.Fail("level", c.level)
        if (count(crop) > 0) take(crop, 1)
        else {
            val price = seedPrice(crop)
            if (coins < price) return Result.Fail("coins", price)
            coins -= price
        }
        field.crop = crop
        field.plantedAt = now
        field.growMs = (c.minutes * 60_000 * (1f - researchEffect("crops"))).toLong()
        return Result.Ok
    }

    /** Can this plot be bought? It must not be unlocked or expanding yet, its isle
     * (if any) must be owned and far enough, and it must border an unlocked land tile. */
    fun plotAvailable(p: Plot): Boolean {
        // Isle plots also need the isle owned and at the plot's chapter or later. The loop scans
        // tiles from one before x0 and y0 up to x1 and y1 that lie outside the plot, looking for
        // unlocked land.
        if (p.id in unlockedPlots || p.id == expandingPlot) return false
        if (p.isle > 0) {
            val i = isleAt(p.isle) ?: return false
            if (!i.owned || i.chapter < p.chapter) return false
        }
        for (x in p.x0 - 1..p.x1) for (y in p.y0 - 1..p.y1) {
            if (p.contains(x, y)) continue
            if (WorldMap.inMap(x, y) && WorldMap.isLand(x, y) && unlocked(x, y)) return true
        }
        return false
    }

    /**
     * Pays the bubble's coins, adds its item only when the barn has room, and schedules the next
     * bubble 6 to 10 minutes later.
     */
    fun popBubble(now: Long): Bubble? {
        val b = bubble ?: return null
        coins += b.coins
        b.item?.let { if (freeSpace() > 0) add(it, 1) }
        bubble = null
        nextBubbleAt = now + (6 + rnd.nextInt(5)) * 60_000L
        return b
    }

    fun popCap(now: Long): Int = placed.sumOf { if (it.active(now)) it.def.cap else 0 }

    /**
     * Population from active buildings; expand and canBuild compare against it.
     */
    fun popNow(now: Long): Int = placed.sumOf { if (it.active(now)) it.def.pop else 0 }

    /**
     * Queues a job after update when level, a free slot and all inputs allow; the inputs are taken
     * at queue time.
     */
    fun produce(b: Placed, r: Recipe, now: Long): Result {
        update(now)
        if (r.level > this.level) return Result.Fail("level", r.level)
        if (b.jobs.size >= b.slots) return Result.Fail("queue")
        if (missing(r).isNotEmpty()) return Result.Fail("inputs")
        for ((item, qty) in r.inputs) take(item, qty)
        // Queue behind the latest job; the factory boost only shortens this job.
        val start = Math.max(now, b.jobs.maxOfOrNull { it.endAt } ?: now)
        // The factory boost is fixed when the job is queued, and the job starts at the last job's
        // end. A 10-minute recipe at speed 1 queued behind a job ending in 5 minutes runs from
        // minute 5 to 15, or to about 12 under the boost.
        val factor = if (events.boost(now) === Boost.FACTORY) 0.7f else 1f
        b.jobs.add(Job(r.product, start, start + (r.minutes * 60_000 * b.speed() * factor).toLong()))
        return Result.Ok
    }

    /** Covers the recipe's missing inputs first, then produces. Result.Ok on success. */
    fun produceByAd(b: Placed, r: Recipe, now: Long): Result {
        // Level and queue are checked before a video is counted, so a full queue does not use one
        // up.
        update(now)
        if (r.level > this.level) return Result.Fail("level", r.level)
        if (b.jobs.size >= b.slots) return Result.Fail("queue")
        val filled = fillShort(makeKey(b, r), r.inputs)
        if (filled !is Result.Ok) return filled
        return produce(b, r, now)
    }

 /**
  * Calls produce directly when nothing is missing. Otherwise it charges missingCash for the
  * shortfall, adds exactly the missing units and then produces.
  */
 fun produceWithCash(b: Placed, r: Recipe, now: Long): Result {
  update(now)
  if (r.level > level) return Result.Fail("level", r.level)
  if (b.jobs.size >= b.slots) return Result.Fail("queue")
  val gap = missing(r)
  if (gap.isEmpty()) return produce(b, r, now)
  val cost = missingCash(r.inputs)
  if (cash < cost) return Result.Fail("cash", cost)
  spendCash(cost, "produceWithCash")
  for ((item, q) in gap) add(item, q)
  bump("cash_fill")
  return produce(b, r, now)
 }

 /**
  * Returns an alphabetical list of what can be made now. It covers crops up to the player's level
  * and the fruit of active orchards. It also covers the products of unlocked recipes on active
  * buildings, except metal and recipes that need fruit no active orchard grows, plus animal
  * products.
  */
 fun producible(now: Long): List<String> {
  val out = LinkedHashSet<String>()
  Content.crops.values.forEach { if (it.level <= level) out.add(it.id) }
  val growing = placed.filter { it.active(now) }.mapNotNull { it.def.orchard?.fruit }.toSet()
  out.addAll(growing)
  for (b in placed) if (b.active(now)) {
   for (r in b.def.recipes) {
    if (r.level > level || Content.item(r.product).cat == "metal") continue
    // Skip recipes that need orchard fruit no active orchard grows
    if (r.inputs.keys.none { it !in growing && it in Content.orchardOf }) out.add(r.product)
   }
   b.def.animal?.let { out.add(it.product) }
  }
  return out.sorted()
 }

 // A build quest counts once a finished, unwrapped building of the target exists
 fun questProgress(q: Quest): Int = when (q.kind) {
  "harvest" -> ((stats["harvest"] ?: 0) - q.progress).coerceAtMost(q.need)
  "make"    -> ((stats["made:${q.target}"] ?: 0) - q.progress).coerceAtMost(q.need)
  "sent"    -> ((stats["sent"] ?: 0) - q.progress).coerceAtMost(q.need)
  "build"   -> (if (owned(q.target) > 0&&placed.any{it.type==q.target&&!it.wrapped&&it.buildEnd==0L}) 1 else 0).coerceAtMost(q.need)
  else      -> ((stats["harvest"] ?: 0) - q.progress).coerceAtMost(q.need)
 }

 // Starts production for whatever is still short after stock, queued jobs and shelves;
 // returns the number of jobs started.
 fun queueFor(need: Map<String, Int>, now: Long): Int {
  // For each product, counts stock, the output of queued jobs and shelf items, then starts jobs on
  // the first active maker until the rest is covered or produce fails. Example: a need of 10 with
  // stock 3 and one queued job yielding 2 leaves 5, so a recipe yielding 2 starts 3 jobs if slots
  // allow. Products without a recipe are skipped.
  update(now)
  var started = 0
  for ((product, qty) in need) {
   var short = qty - count(product)
   var waiting = 0
   for (b in placed) {
    waiting += b.jobs.count { it.product == product } * (Content.recipeOf[product]?.second?.out ?: 1)
    waiting += b.shelf.count { it == product }
   }
   short -= waiting
   val r = Content.recipeOf[product] ?: continue
   val def = r.first
   val b = placed.firstOrNull { it.type == def.id && it.active(now) } ?: continue
   while (short > 0 && produce(b, r.second, now) is Result.Ok) { started++; short -= r.second.out }
  }
  return started
 }

 fun randomTool(): String {
  // Land tools join the pool once four plots are unlocked.
  val tools = (Content.barnTools + if (unlockedPlots.size >= 4) Content.landTools else emptyList())
  return tools[rnd.nextInt(tools.size)]
 }

 // Keeps the progress through the current level when the XP curve's midpoint changes
 fun rebaseXp() {
  // Keeps the fraction of progress through the level. If the level needed 100 XP under the old
  // midpoint and 200 under the new one, 40 XP into it becomes 80. At max level the leftover is not
  // capped.
  if (xpMid == Content.xpMid) return
  val need = Content.levelXp(level, xpMid)
  val left = (xp - Content.xpAt(level, xpMid)).coerceIn(0, if (level >= Content.maxLevel) Int.MAX_VALUE else need)
  xp = Content.xpAt(level) + (left.toLong() * Content.levelXp(level) / need).toInt()
  xpMid = Content.xpMid
 }

 /**
  * Rebuilds the tile grid from placed.
  */
 fun rebuildGrid() {
  grid.fill(null)
  for (b in placed) mark(b, b)
 }

 // Tops the board up to orderSlots(); a fresh farm first gets three starter orders
 fun refillOrders(now: Long, fresh: Boolean = false) {
  // A fresh farm gets three fixed starter orders; makeOrder then adds orders until orderSlots() is
  // reached.
  if (fresh) {
   orders.add(Order(nextId++, 0, linkedMapOf("wheat" to 5), 20, 15))
   orders.add(Order(nextId++, 1, linkedMapOf("wheat" to 3), 12, 9))
   orders.add(Order(nextId++, 2, linkedMapOf("milk" to 1), 25, 26))
  }
  while (orders.size < orderSlots()) orders.add(makeOrder(now))
 }

 // Fill the board up to three quests
 fun refreshQuests(now: Long) {
  // Fills up to three quests once the cooldown has passed. A duplicate kind and target is dropped,
  // with a one-in-four chance of stopping for this call, and a null quest also stops it.
  while (quests.size < 3 && now >= questNextAt) {
   val q = makeQuest(now) ?: break
   // Never hold two of the same quest at once
   if (quests.any { it.kind == q.kind && it.target == q.target }) {
    nextId++
    if (rnd.nextInt(4)==0) return      // one in four times give up for now
    continue
   }
   quests.add(q)
  }
 }

 // Replants every empty field with its last crop; returns how many were planted
 fun replantAll(now: Long): Int {
  // Plants each empty active field with its last crop; a field whose plant fails, e.g. for lack of
  // coins, is skipped.
  var n=0
  for (p in replantable(now)) if (plant(p,p.lastCrop!!,now) is Result.Ok) n++
  return n
 }

 fun replantable(now: Long) = placed.filter { it.def.isField && it.active(now) && it.crop == null && it.lastCrop != null }

 fun researchCoins(c: Cost) = lateCost(c.coins)

 /**
  * Null past the end of the cost table, which doResearch reports as max.
  */
 fun researchCost(track: String) = Content.researchCosts.getOrNull(researchLevel(track))

 // Bonus per completed level
 fun researchEffect(track: String) = researchLevel(track) * (Content.research[track] ?: 0f)

 fun researchLevel(track: String): Int = research[track] ?: 0

 /**
  * Restores a ruined building once its level, a free builder, the coins and every tool bar are in
  * hand. It then goes through construction, which update ends by wrapping it.
  */
 fun restore(p: Placed, now: Long): Result {
  val c = p.def.restore ?: return Result.Fail("no")
  if (!p.ruined) return Result.Fail("ready")
  if (level < p.def.level) return Result.Fail("level", p.def.level)
  if (!builderFree(now)) return Result.Fail("builders")
  if (coins < c.coins) return Result.Fail("coins", c.coins)
  for ((k, v) in c.bars) if (count(k) < v) return Result.Fail("tools")
  coins -= c.coins; for ((k, v) in c.bars) take(k, v)
  p.ruined = false; p.buildEnd = now + (p.def.minutes * 60_000).toLong()
  bump("restored")
  return Result.Ok
 }

 // Revives a withered orchard, paid in cash or by a watched ad
 fun revive(p: Placed, now: Long, ad: Boolean): Result {
  // With ad true no cash is charged; either way picks reset and a new fruit starts.
  if (!p.withered()) return Result.Fail("no")
  if (ad) bump("ad_revive") else {
   val c = reviveCash(p); if (cash < c) return Result.Fail("cash", c)
   spendCash(c, "revive")
  }
  p.picks = 0; startFruit(p, now)
  bump("revived")
  return Result.Ok
 }

 /**
  * The price rises by one cash per 8 building levels, so level 20 costs 4.
  */
 fun reviveCash(p: Placed) = 2 + p.def.level / 8

 fun reviveKey(p: Placed) = "revive:${p.id}"

 /**
  * Videos that match the revive cash.
  */
 fun reviveVideos(p: Placed) = videosFor(reviveCash(p))

 // Road kind at a tile; 0 off the map
 fun roadKind(x: Int, y: Int): Int = if (!WorldMap.inMap(x,y)) 0 else { roadGrid(); roadKindGrid[x*WorldMap.size+y].toInt() }

 // With chance odds, drops a relic from the source's set, mostly one not yet owned
 fun rollRelic(source: String, odds: Float): String? {
  // Only sources with a relic set can drop, and only from the level of the set's first item. When
  // the odds hit and any relic is missing, two drops in three pick a missing one; otherwise any
  // relic in the set.
  val set = Content.relicSets.firstOrNull { it.source == source } ?: return null
  if (level < Content.item(set.items[0]).level) return null
  if (rnd.nextFloat() >= odds) return null
  val fresh = set.items.filter { count(it) == 0 }
  val drop = if (fresh.isNotEmpty() && rnd.nextInt(3) > 0) fresh[rnd.nextInt(fresh.size)] else set.items[rnd.nextInt(set.items.size)]
  add(drop, 1)
  bump("relics")
  return drop
 }

 // Rounds to a step of 5, 10 or 50 by size, never below one step
 fun roundCoins(c: Float): Int {
  // The step is 5 below 100, 10 from 100 and 50 from 1000, and the result is at least one step: 37
  // gives 35, 2 gives 5, 1234 gives 1250.
  val step = when { c >= 1000f -> 50; c >= 100f -> 10; else -> 5 }
  return maxOf(step, Math.round(c / step) * step)
 }

 /**
  * Shown once, while open, and only once now is within the fixed span before secondUntil.
  */
 fun secondDue(now: Long) = secondOpen(now)&&!secondShown&&now>=secondUntil-257_400_000L

 fun secondOpen(now: Long): Boolean = !(bought.contains("second_offer")) && now < secondUntil

 /**
  * A crop with seed 0 is free; otherwise a seed costs at least the crop's sell price.
  */
 fun seedPrice(crop: String): Int {
  val c = Content.crops.getValue(crop); if (c.seed == 0) return 0
  return maxOf(c.seed, Content.item(crop).sell)
 }

 // Marks the shop seen up to the current level, and the update's new buildings already unlocked
 fun seenShop() {
  // Raises the seen level and marks listed update buildings that are already unlocked as seen, so
  // isNew stops flagging them.
  shopSeenLevel = maxOf(shopSeenLevel, level)
  NEW_IN_UPDATE.forEach { Content.buildings[it]?.let { d -> if (d.level <= level) stats["seen:$it"] = 1 } }
 }

 /**
  * Sells at the item's sell price; zero, negative or uncovered amounts are refused.
  */
 fun sell(item: String, qty: Int): Result {
  if (qty<=0||count(item)<qty) return Result.Fail("inputs")
  take(item,qty); coins += qty*Content.item(item).sell; return Result.Ok
 }

 /**
  * Only decor can be sold; it leaves the map and pays its resale value, with no free rebuild.
  */
 fun sellDecor(p: Placed): Result {
  if (p.def.cat != Cat.DECOR) return Result.Fail("no")
  mark(p, null)
  placed.remove(p)
  coins += p.def.resale
  return Result.Ok
 }

    fun setComplete(s: RelicSet): Boolean = s.items.all { count(it) > 0 }

    /**
     * Moves the town sign off its old spot to the first sign spot whose tiles are all
     * unlocked land without road and where only decor is in the way; that decor is put away.
     */
    fun settleSign(): Boolean {
        // Only acts while the sign stands at the old map spot. Tiles in a spot's sign zone also
        // count when looking for buildings in the way. On success the sign is re-marked; when no
        // spot works, sign_stuck is tracked.
        val sign = find("town_sign") ?: return false
        if (sign.x != WorldMap.signOld[0] || sign.y != WorldMap.signOld[1]) return false
        spots@ for ((sx, sy) in WorldMap.signSpots) {
            val tiles = (sx until sx + sign.def.w).flatMap { x -> (sy until sy + sign.def.d).map { y -> x to y } }
            if (!tiles.all { (x, y) -> unlocked(x, y) && WorldMap.isLand(x, y) && !isRoad(x, y) }) continue@spots
            val inTheWay = (tiles.map { (x, y) -> WorldMap.size * x + y } + WorldMap.signZone(sx, sy).asList())
                .mapNotNull { at(it / WorldMap.size, it % WorldMap.size) }
                .filter { it !== sign }
                .distinct()
            if (!inTheWay.all { it.def.cat == Cat.DECOR }) continue@spots
            for (b in inTheWay) {
                mark(b, null)
                placed.remove(b)
                freeBuilds[b.type] = (freeBuilds[b.type] ?: 0) + 1
            }
            mark(sign, null)
            sign.x = sx
            sign.y = sy
            mark(sign, sign)
            Track.ev("sign_moved", "x" to sx, "y" to sy, "put_away" to inTheWay.size)
            return true
        }
        Track.ev("sign_stuck")
        return false
    }

    /** Tiles around the town sign, cached until the sign moves. */
    fun signZone(): Set<Int> {
        // The cached sign is used while it is still placed, else find looks it up again. The zone
        // set is recomputed only when the sign's tile key changes.
        val sign = signPlaced?.takeIf { placed.contains(it) }
            ?: find("town_sign")?.also { signPlaced = it }
            ?: return emptySet()
        val key = WorldMap.size * sign.x + sign.y
        if (key != signZoneAt) {
            signZoneTiles = WorldMap.signZone(sign.x, sign.y).toHashSet()
            signZoneAt = key
        }
        return signZoneTiles
    }

    /**
     * Buildings under construction; their count is the number of busy builders.
     */
    fun sites(now: Long): List<Placed> = placed.filter { it.building(now) }

    /**
     * With 4 slots the next one costs 10 cash, with 6 slots 20.
     */
    fun slotCost(b: Placed): Int = (b.slots - 4) * 5 + 10

    /**
     * A free spin works once per local day and updates the streak; on day Wheel.STREAK of the
     * streak it is golden and the prize is doubled. Video spins are never golden, and any other
     * value of how returns null. Every Wheel.METER spins the wheel chest is also paid.
     */
    fun spin(day: Long, how: String): Spin? {
        val golden: Boolean
        if (how == "free") {
            if (wheelLastFree == day) return null
            wheelStreak = wheelStreakDay(day)
            wheelLastFree = day
            golden = wheelStreak == Wheel.STREAK
        } else {
            if (how != "video") return null
            bump("ad_spin")
            golden = false
        }
        val slot = Wheel.pick(rnd)
        var prize = wheelPrizes[slot]
        if (golden) prize = prize.times(2)
        takePrize(prize)
        val chest = if (++wheelMeter >= Wheel.METER) {
            wheelMeter = 0
            wheelChest.also { takePrize(it) }
        } else null
        bump("spins")
        Track.ev(
            "wheel_spin",
            "how" to how,
            "prize" to slot,
            "golden" to (if (golden) 1 else 0),
            "chest" to (if (chest == null) 0 else 1)
        )
        return Spin(slot, prize, golden, chest)
    }

    /**
     * Uses the orchard's fruit and its grow time shortened by crops research; does nothing for
     * buildings without an orchard.
     */
    fun startFruit(p: Placed, now: Long) {
        val orchard = p.def.orchard ?: return
        p.crop = orchard.fruit
        p.plantedAt = now
        p.growMs = ((1f - researchEffect("crops")) * (orchard.minutes * 60000)).toLong()
    }

    /**
     * Needs a cleared zone and no trip already running. The coin fee is paid now, and collectTrip
     * pays out after tripMinutes.
     */
    fun startTrip(now: Long): Result {
        val ancient = Content.ancient
        if (!ancientCleared) return Result.Fail("no")
        if (tripEnd != 0L) return Result.Fail("busy")
        if (coins < ancient.tripCoins) return Result.Fail("coins", ancient.tripCoins)
        coins -= ancient.tripCoins
        tripEnd = now + (ancient.tripMinutes * 60000).toLong()
        return Result.Ok
    }

    /**
     * After the first showing, level-ups no longer trigger the offer; other triggers still can
     * while it is open or back in the shop.
     */
    fun starterDue(now: Long, why: String): Boolean {
        // At most STARTER_SHOWS shows, one per local day, and only after the tutorial.
        if (starterBought || level < STARTER_LEVEL || tutorial != Tutorial.DONE || starterShows >= STARTER_SHOWS || starterDay == Market.localDay(now)) return false
        if (why == "level" && starterShows > 0) return false
        return starterOpen(now) || starterInShop(now)
    }

    /** In the shop unless the offer ended less than a week (604800000 ms) ago. */
    fun starterInShop(now: Long): Boolean {
        if (starterBought) return false
        val until = starterUntil
        // Example: ending at T hides it from T until T + STARTER_REST_MS, then it returns; 0 means never
        // opened.
        return until == 0L || now < until || now >= until + STARTER_REST_MS
    }

    /**
     * Open while not bought and before starterUntil.
     */
    fun starterOpen(now: Long): Boolean = !starterBought && now < starterUntil

    /**
     * A showing while the offer is closed starts a new STARTER_WINDOW_MS window. Each call counts
     * one show and stores the day, so starterDue waits until the next local day.
     */
    fun starterShown(now: Long) {
        if (!starterOpen(now)) starterUntil = now + STARTER_WINDOW_MS // open for 48 hours
        starterShows++
        starterDay = Market.localDay(now)
    }

    /** Items in storage, not counting tools, metal, relics and event items. */
    fun stored(): Int {
        // Unknown item ids count toward storage.
        var total = 0
        for ((item, n) in stock.entries) {
            val cat = Content.items[item]?.cat
            total += if (cat != "tool" && cat != "metal" && cat != "relic" && cat != "event") n else 0
        }
        return total
    }

    /**
     * Taking more than is held removes the item instead of going negative.
     */
    fun take(item: String, n: Int) {
        val left = count(item) - n
        if (left <= 0) {
            stock.remove(item)
            return
        }
        stock[item] = left
    }

    /** Lifts a road: your own roads are forgotten, map roads are marked as removed. */
    fun takeUpRoad(x: Int, y: Int): Result {
        // Lifting drops a user road or marks a map road removed, and forgets the tile's kind;
        // roadsChanged forces the grid to rebuild.
        if (!isRoad(x, y)) return Result.Fail("blocked")
        val idx = WorldMap.size * x + y
        if (idx in userRoads) userRoads.remove(idx) else removedRoads.add(idx)
        roadKinds.remove(idx)
        roadsChanged++
        return Result.Ok
    }

    /**
     * Clock.see runs first, then update, so finished timers free space and slots before anything
     * else runs. Orders, quests from QUEST_LEVEL, the boat, the plane and the bubble are then
     * topped up. The helper systems run last, the plan only after the tutorial.
     */
    fun tick(at: Long) {
        Clock.see(at)
        update(at)
        refillOrders(at)
        if (level >= QUEST_LEVEL) refreshQuests(at)
        if (!boatHere && boatBackAt == 0L && harborReady()) boatArrive(at)
        if (planeOrder == null && planeBackAt == 0L) newPlaneOrder(at)
        maybeBubble(at)
        market.ensureBoard(at)
        if (tutorial >= Tutorial.DONE) plan.ensure(at)
        events.tick(at)
        events.tendWorkshop(at)
        harvest.tendBooth()
        pets.tick(at)
        club.tick(at)
    }

    /** Counts one ad toward a tool; grants the tool once enough ads were watched. */
    fun toolByAd(tool: String): Boolean {
        // Example with toolVideos 3: the first two calls store 1 and 2 and return false; the third
        // grants the tool and clears the count.
        val n = (toolAds[tool] ?: 0) + 1
        bump("ad_tool")
        if (n < toolVideos) {
            toolAds[tool] = n
            return false
        }
        toolAds.remove(tool)
        add(tool, 1)
        return true
    }

    /**
     * A tree shows unless it stands in the start area or on an unlocked plot; tiles outside any
     * plot (id below 0) show it.
     */
    fun treeVisible(t: Tree): Boolean {
        if (WorldMap.inStart(t.x, t.y)) return false
        val plotId = WorldMap.plotId(t.x, t.y)
        return plotId < 0 || plotId !in unlockedPlots
    }

    /**
     * Land in the start area is always unlocked; other land needs its plot in unlockedPlots.
     */
    fun unlocked(x: Int, y: Int): Boolean {
        if (!WorldMap.isLand(x, y)) return false
        if (WorldMap.inStart(x, y)) return true
        val plotId = WorldMap.plotId(x, y)
        return plotId >= 0 && plotId in unlockedPlots
    }

    /**
     * Clears the tiles before removal so no tile keeps pointing to the building.
     */
    fun unplace(p: Placed) {
        mark(p, null)
        placed.remove(p)
    }

    /**
     * A wrapped building pays its XP on unwrap; farm pens also raise built:farm.
     */
    fun unwrap(p: Placed): Result {
        if (!p.wrapped) return Result.Fail("ready")
        p.wrapped = false
        addXp(p.def.xp)
        if (p.def.cat == Cat.FARM && p.def.animal != null) bump("built:farm")
        return Result.Ok
    }

    /**
     * Turns elapsed time into results. A build past buildEnd becomes wrapped (a buildEnd of 0
     * means no build), each finished job puts its output on the shelf, and a finished expansion
     * opens its plot. Then the boat leaves or returns, a new seaplane order follows once
     * planeBackAt passes, and new air crates come once the airport is active and the plane is
     * back.
     */
    fun update(at: Long) {
        for (p in placed) {
            if (p.buildEnd in 1..at) {
                p.buildEnd = 0
                p.wrapped = true
            }
            if (p.jobs.isNotEmpty()) {
                val it = p.jobs.iterator()
                while (it.hasNext()) {
                    val j = it.next()
                    if (j.endAt <= at) {
                        // A job yields the recipe's out count, 1 when no recipe is found, e.g. 2
                        // shelf items for out 2.
                        repeat(Content.recipeOf[j.product]?.second?.out ?: 1) { p.shelf.add(j.product) }
                        it.remove()
                    }
                }
            }
        }
        if (expandingPlot >= 0 && at >= expandEnd) {
            unlockedPlots.add(expandingPlot)
            WorldMap.plots.getOrNull(expandingPlot)?.let { isleAt(it.isle)?.plotOpened(it) }
            expandingPlot = -1
            addXp(20 + unlockedPlots.size * 5)
            bump("expand")
        }
        if (boatHere && at >= boatLeaveAt) boatLeave(at, false)
        if (!boatHere && boatBackAt in 1..at && harborReady()) boatArrive(at)
        if (planeOrder == null && planeBackAt in 1..at) newPlaneOrder(at)
        if (airportReady(at) && airCrates.isEmpty() && airBackAt <= at) planeArrive(at)
    }

    /**
     * Needs an active lab, the next tier unlocked by level, the coins and the bars; factories also
     * gain a slot, up to 8.
     */
    fun upgrade(p: Placed, at: Long): Result {
        if (find("lab")?.active(at) != true) return Result.Fail("no")
        val up = nextUpgrade(p) ?: return Result.Fail("max")
        if (level < up.level) return Result.Fail("level", up.level)
        val cost = upgradeCoins(up)
        if (coins < cost) return Result.Fail("coins", cost)
        if (up.bars.any { count(it.key) < it.value }) return Result.Fail("inputs")
        coins -= cost
        up.bars.forEach { take(it.key, it.value) }
        p.tier = up.tier
        if (p.def.cat == Cat.FACTORY) p.slots = (p.slots + 1).coerceAtMost(8)
        addXp(20 * up.tier)
        bump("upgraded")
        return Result.Ok
    }

    /** Spends the barn tools needed for the next barn level. */
    fun upgradeBarn(): Result {
        // Example: at barn level 3, 4 of each barn tool are needed.
        val need = barnToolsNeeded()
        if (Content.barnTools.any { count(it) < need }) return Result.Fail("tools")
        Content.barnTools.forEach { take(it, need) }
        barnLevel++
        Track.ev("storage_upgraded", "kind" to "barn", "to" to barnLevel, "level" to level)
        return Result.Ok
    }

    /**
     * The upgrade price follows the late-cost rule.
     */
    fun upgradeCoins(u: Upgrade): Int = lateCost(u.coins)

    /** Coins for a reward video: a share of an order's worth, at least the gift-coin mean. */
    fun videoCoins(): Int = roundCoins(max(VIDEO_COIN_SHARE * orderRef(), giftCoinMean))

    /** Counts one video toward [key]; true once [need] videos were watched. */
    fun videoStep(key: String, need: Int): Boolean {
        // A need of 1 returns true at once without storing anything. When 60 keys are stored, one
        // entry, whichever the HashMap yields first, is dropped before the new step is saved.
        val n = adStep(key) + 1
        if (n >= need) {
            adSteps.remove(key)
            return true
        }
        // keep the saved step map bounded by dropping one entry
        if (adSteps.size >= 60) {
            adSteps.keys.firstOrNull()?.let { adSteps.remove(it) }
        }
        adSteps[key] = n
        return false
    }

    /**
     * Rounds up: 5 cash with VIDEO_CASH 2 needs 3 videos, and 0 still counts as 1.
     */
    fun videosFor(cashNeeded: Int): Int = max(1, (cashNeeded + VIDEO_CASH - 1) / VIDEO_CASH)

    /**
     * No videos are needed for a wait that is already over.
     */
    fun videosToFinish(left: Long): Int {
        if (left <= 0L) return 0
        return videosFor(Content.skipCash(left))
    }

    /**
     * Golden when today's free spin is still unused and would land on the last streak day.
     */
    fun wheelGolden(day: Long): Boolean = wheelLastFree != day && wheelStreakDay(day) == Wheel.STREAK

    /** Day of the 7-day free-spin streak that [day] falls on. */
    fun wheelStreakDay(day: Long): Int {
        // The same day keeps the streak, a free spin yesterday extends it, and any gap restarts at
        // 1; after Wheel.STREAK it also restarts at 1. Example: a streak of 3 yesterday gives 4
        // today.
        if (wheelLastFree == day) return wheelStreak
        if (wheelLastFree == day - 1L) return if (wheelStreak >= Wheel.STREAK) 1 else wheelStreak + 1
        return 1
    }

    fun xpForLevel(): Int = Content.levelXp(level)

    /**
     * XP gained since the current level's threshold.
     */
    fun xpInLevel(): Int = xp - Content.xpAt(level)


    // ── members the callers use that no piece declares ─────────────────

    fun add(item: String, qty: Int) {
        // No barn check; callers that need one compare freeSpace first.
        stock[item] = count(item) + qty
    }

    /** Adds XP; each level reached pays its level reward and waits for the level-up screen. */
    fun addXp(n: Int) {
        // Loops so that one large gain can pass several levels, each paying Content.levels[level -
        // 1] coins and cash. Every Offers.LEVEL_STEP levels it resets levelPackUntil so the new
        // pack opens. It stops at Content.maxLevel and keeps the extra XP.
        xp += n
        while (level < Content.maxLevel && xp >= Content.xpAt(level + 1)) {
            level++
            pendingLevelUps++
            // Level rewards are indexed from 0, as in doubleLevelCoins.
            val reward = Content.levels[level - 1]
            coins += reward.coins
            earnCash(reward.cash, "level")
            // Every tenth level opens that level's pack offer.
            if (level % Offers.LEVEL_STEP == 0) { levelPackLevel = level; levelPackUntil = 0L }
            Track.levelUp(level)
        }
    }

    /**
     * A missing stat starts at 0.
     */
    fun bump(stat: String, n: Int = 1) {
        stats[stat] = (stats[stat] ?: 0) + n
    }

    /** The building on a tile, or null; off the map too. */
    fun at(x: Int, y: Int): Placed? = if (WorldMap.inMap(x, y)) grid[WorldMap.size * x + y] else null

    /**
     * Linear search through placed.
     */
    fun byId(id: Int): Placed? = placed.firstOrNull { it.id == id }

    fun adStep(key: String): Int = adSteps[key] ?: 0

    /** Time one video takes off a wait of [left] ms: an even share of the videos that finish it. */
    fun adCut(left: Long): Long {
        // Example: 10 minutes left with 3 videos cuts (600000 + 2) / 3 = 200000 ms per video.
        val videos = videosToFinish(left)
        return if (videos == 0) 0L else (left + videos - 1) / videos
    }

    /** One video shortens a wait: a build, the boat's trip, an expansion, a job, an animal or an order (by index). */
    fun adSkip(kind: String, p: Placed?, now: Long, index: Int = 0): Result {
        // update runs first so left is current, and again afterwards so a wait cut to zero
        // completes now. A kind with nothing waiting returns Fail("no"), and a wait already over
        // returns Fail("ready"). The cut comes from adCut.
        update(now)
        val left = when (kind) {
            "build" -> p?.let { buildLeft(it, now) }
            "boat" -> if (boatHere || boatBackAt == 0L) null else boatBackAt - now
            "expand" -> if (expandingPlot < 0) null else expandEnd - now
            "job" -> p?.jobs?.minOfOrNull { it.endAt }?.minus(now)
            "animal" -> p?.animals?.getOrNull(index)?.takeIf { !it.hungry() }?.let { it.readyAt - now }
            "order" -> orders.getOrNull(index)?.let { it.readyAt - now }
            else -> null
        } ?: return Result.Fail("no")
        if (left <= 0) return Result.Fail("ready")
        val cut = adCut(left)
        when (kind) {
            "build" -> p!!.buildEnd -= cut
            "boat" -> boatBackAt -= cut
            "expand" -> expandEnd -= cut
            // The whole queue moves up, as in finishJob.
            "job" -> for (job in p!!.jobs) { job.startAt = maxOf(now, job.startAt - cut); job.endAt -= cut }
            "animal" -> p!!.animals[index].readyAt -= cut
            "order" -> orders[index].readyAt -= cut
        }
        bump("ad_skip")
        update(now)
        return Result.Ok
    }

    fun airportReady(now: Long): Boolean = find("airport")?.active(now) == true

    /** The boat docks with fresh crates and a trip reward, and waits 16 hours. */
    fun boatArrive(now: Long) {
        // No boat arrives when there is no non-tool producible item. It brings 3 + level / 10
        // crates, at most 9, of random items. Reward coins are half the crate coins, rounded, plus
        // min(2, level / 15) extra tools, and the boat stays 16 hours.
        val pool = producible(now).filter { Content.item(it).cat != "tool" }
        if (pool.isEmpty()) return
        crates.clear()
        repeat(minOf(9, 3 + level / 10)) {
            val id = pool[rnd.nextInt(pool.size)]
            val item = Content.item(id)
            // Cheap goods come by the handful, dear ones singly, as in the air crates.
            val qty = when {
                item.value < 30f -> 3 + rnd.nextInt(3)
                item.value < 120f -> 2 + rnd.nextInt(2)
                else -> 1
            }
            // Example: 3 items of value 20 pay 3 * 20 * 1.2 + 10 = 82 coins and 3 * xp + 5 XP.
            crates.add(Crate(id, qty, (qty * item.value * 1.2f).toInt() + 10, qty * item.xp + 5))
        }
        boatRewardCoins = roundCoins(crates.sumOf { it.coins } * 0.5f)
        boatRewardTools = minOf(2, level / 15)
        boatHere = true
        boatBackAt = 0L
        boatLeaveAt = now + 16 * 3_600_000L
    }

    /** The boat sails for 6 hours; filled, it pays its reward now and banks it for the video double. */
    fun boatLeave(now: Long, allFilled: Boolean) {
        // Sails for 6 hours either way. Only when every crate was filled does it pay the reward,
        // give the first boatRewardTools + 1 barn tools, and bank the coins for the video double.
        boatHere = false
        crates.clear()
        boatBackAt = now + 6 * 3_600_000L
        if (!allFilled) return
        coins += boatRewardCoins
        val tools = Content.barnTools.take(boatRewardTools + 1)
        tools.forEach { add(it, 1) }
        lastBoatTools = tools
        boatDoubleCoins = boatRewardCoins
    }

    fun callBoatNow(now: Long): Result {
        // Only while the boat is away; the cash scales with the time left, and update brings the
        // boat in at once.
        if (boatHere || boatBackAt == 0L) return Result.Fail("no")
        val c = Content.skipCash(boatBackAt - now)
        if (cash < c) return Result.Fail("cash", c)
        spendCash(c, "callBoatNow")
        boatBackAt = now
        update(now)
        return Result.Ok
    }

    fun boatAdCoins(): Int = videoCoins()

    /** The video after a trip: its coins plus the banked trip reward again. */
    fun boatAdBonus(): Int {
        // Pays one video's coins plus the banked trip reward, then clears the bank, so a second
        // video pays only the video coins.
        val extra = boatAdCoins() + boatDoubleCoins
        coins += extra
        boatDoubleCoins = 0
        bump("ad_boat")
        return extra
    }

    fun barnCap(): Int = barnLevel * Content.barnStep

    /** Of each barn tool, for the next barn level. */
    fun barnToolsNeeded(): Int = barnLevel + 1

    /**
     * Beauty of active buildings; beautyStars turns it into the order bonus.
     */
    fun beauty(now: Long): Int = placed.sumOf { if (it.active(now)) it.def.beauty else 0 }

    /** A star for every 100 beauty, at most 5. */
    fun beautyStars(now: Long): Int = minOf(5, beauty(now) / 100)

    /** One builder, one more at levels 12 and 25, and the hired ones. */
    fun builders(): Int = 1 + (if (level >= 12) 1 else 0) + (if (level >= 25) 1 else 0) + extraBuilders

    fun busyBuilders(now: Long): Int = sites(now).size

    /**
     * A builder is free while fewer sites are under construction than builders().
     */
    fun builderFree(now: Long): Boolean = busyBuilders(now) < builders()

    /**
     * Never negative; 0 once done, or for a building never under construction.
     */
    fun buildLeft(p: Placed, now: Long): Long = maxOf(0L, p.buildEnd - now)

    /**
     * Checks level, owned count against limitFor, population for fields, a free builder when
     * construction is needed, then coins, and returns the first failure.
     */
    fun canBuild(def: BuildingDef, now: Long): Result {
        if (level < def.level) return Result.Fail("level", def.level)
        if (owned(def.id) >= limitFor(def)) return Result.Fail("limit", limitFor(def))
        if (def.isField && popNow(now) < fieldPopReq()) return Result.Fail("pop", fieldPopReq())
        if (def.needsConstruction && !builderFree(now)) return Result.Fail("builders")
        if (coins < def.cost) return Result.Fail("coins", def.cost)
        return Result.Ok
    }

    /** Builds at (x, y): a put-away build of the type goes first and costs nothing. */
    fun build(type: String, x: Int, y: Int, now: Long, flip: Boolean = false): Result {
        // With a put-away build of this type, only the builder check applies and no coins are
        // paid; otherwise canBuild must pass. Buildings that need construction get a buildEnd and
        // pay XP when unwrapped, while others pay XP now. Orchards start their first fruit.
        val def = Content.building(type)
        val free = freeBuilds[type] ?: 0
        if (free == 0) (canBuild(def, now) as? Result.Fail)?.let { return it }
        else if (def.needsConstruction && !builderFree(now)) return Result.Fail("builders")
        if (!fits(def, x, y)) return Result.Fail("blocked")
        if (free > 1) freeBuilds[type] = free - 1 else if (free == 1) freeBuilds.remove(type) else coins -= def.cost
        val p = place(type, x, y)
        p.flip = flip
        if (def.needsConstruction) p.buildEnd = now + (def.minutes * 60_000).toLong() else addXp(def.xp)
        if (def.orchard != null) startFruit(p, now)
        bump("built")
        return Result.Ok
    }

    fun buyAnimal(p: Placed): Result {
        val def = p.def.animal ?: return Result.Fail("no")
        if (p.animals.size >= def.max) return Result.Fail("max")
        // Each animal beyond the pen's starting count adds 3 cash to a base of 5: a pen that
        // starts with 2 and holds 3 charges 8.
        val c = animalCost(p)
        if (cash < c) return Result.Fail("cash", c)
        spendCash(c, "buyAnimal")
        p.animals += Animal()
        return Result.Ok
    }

    /** Cash for the next animal: dearer with each one past the pen's own. */
    fun animalCost(p: Placed): Int = (p.animals.size - (p.def.animal?.count ?: 0)) * 3 + 5

    /**
     * Slots stop at 8.
     */
    fun buySlot(p: Placed): Result {
        if (p.slots >= 8) return Result.Fail("max")
        val c = slotCost(p)
        if (cash < c) return Result.Fail("cash", c)
        spendCash(c, "buySlot")
        p.slots++
        return Result.Ok
    }

    /**
     * A tool bought directly costs Content.toolCash, with no barn check.
     */
    fun buyTool(id: String): Result {
        if (cash < Content.toolCash) return Result.Fail("cash", Content.toolCash)
        spendCash(Content.toolCash, "buyTool")
        add(id, 1)
        return Result.Ok
    }

    /** [day] is a local day number; one claim a day. */
    fun canClaimCalendar(day: Long): Boolean = calendarLast != day

    /**
     * Laying a new road needs an unlocked, non-scenery tile with no road and no building.
     */
    fun canLayRoad(x: Int, y: Int): Boolean =
        unlocked(x, y) && !isRoad(x, y) && at(x, y) == null && !WorldMap.isScenery(x, y)

    /**
     * VIDEO_CASH, VIDEO_COIN_SHARE, ORDER_AD_BONUS and COIN_PACK_LEVEL_STEP are vars, and the
     * price helpers that use them read them at call time.
     */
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

        val ROAD_SPRITES = arrayOf(
            "road", "cobble", "dirt", "gravel", "brick", "flagstone",
            "klinker", "sampietrini", "calcada"
        )
        // Coin cost per road kind, by the same index: asphalt 10, dirt 5.
        val ROAD_COSTS = intArrayOf(10, 18, 5, 7, 15, 20, 22, 24, 26)
        // A display order that lists each of the nine kinds once.
        val ROAD_ORDER = intArrayOf(0, 4, 1, 5, 6, 7, 8, 3, 2)
        // Offsets fitGrown tries, with the house's own spot first.
        val GROW_SIDES = listOf(0 to 0, -1 to 0, 0 to -1, -1 to -1)
        var VIDEO_CASH = 2
        var VIDEO_COIN_SHARE = 0.45f
        var ORDER_AD_BONUS = 0.5f
        var COIN_PACK_LEVEL_STEP = 5
        // Buildings new in this update; seenShop marks the unlocked ones as seen
        val NEW_IN_UPDATE = setOf(
            "apple_tree", "raspberry_bush", "cherry_tree", "lemon_tree", "pear_tree",
            "blueberry_bush", "plum_tree", "cheese_cellar", "lakeside_villas", "penthouse_tower", "hilltop_manor",
            "aquarium", "zoo", "grand_station", "rose_arch", "hot_air_balloon", "koi_pond", "treehouse",
            "flower_clock", "butterfly_garden", "bandstand", "crystal_fountain", "rainbow_arch", "champion_statue"
        )

        // Example: VIDEO_CASH 2 gives 3, and the result is never below 1.
        val CASH_CHEST_CASH: Int get() = max(1, VIDEO_CASH * 3 / 2)

        // Videos that cover two thirds of the tool price, rounded up: with toolCash 9 and
        // VIDEO_CASH 2, 6 cash needs 3 videos.
        val TOOL_CHEST_VIDEOS: Int
            get() {
                val toolCash = Content.toolCash * 2 / 3
                return max(1, (VIDEO_CASH + toolCash - 1) / VIDEO_CASH)
            }

        // Only the harbor is fixed in place.
        fun movable(type: String): Boolean = type != "harbor"

        fun farmTrack(track: Int): Boolean = track == 2 || track == 3
    }

    class Prize(val coins: Int = 0, val cash: Int = 0, val item: String? = null, val qty: Int = 0) {
        /**
         * Multiplies coins, cash and quantity; the item stays the same.
         */
        operator fun times(n: Int) = Prize(coins * n, cash * n, item, qty * n)
    }

    /**
     * Result of one spin: the slot index, the prize paid, the golden flag and the chest paid, if
     * any.
     */
    class Spin(val slot: Int, val prize: Prize, val golden: Boolean, val chest: Prize?)
}
