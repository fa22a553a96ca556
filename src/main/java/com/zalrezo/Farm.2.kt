/*
 * Keeps one farm's economy state (coins, hard cash, item stock, placed buildings, plots, boat and
 * plane crates, quests, calendar, research and ancient trips) and changes it through action
 * methods. Each action checks its preconditions in order and returns Result.Fail with a reason
 * code, sometimes with the needed amount, before it changes anything; it returns Result.Ok after
 * it spends and grants. Hard currency always goes through earnCash so Track reports it. Timed
 * features store absolute end times compared against the caller's now, with 0 (or -1 for the plot
 * index) meaning idle.
 */
package com.zalrezo

import kotlin.random.Random

class Farm {
  private var coins = 0
  private var cash = 0                       // hard currency
  private val stock = LinkedHashMap<String, Int>()
  private val placed = ArrayList<Placed>()
  private var level = 1
  /**
   * Highest level whose coin reward has already been paid again by doubleLevelCoins.
   */
  private var levelDoubled = 0
  private val unlockedPlots = hashSetOf(0)
  /**
   * -1 when no plot is being expanded; expand refuses while this is 0 or more.
   */
  private var expandingPlot = -1
  private var expandEnd = 0L
  private var boatHere = false
  private var boatLeaveAt = 0L
  private val crates = ArrayList<Crate>()
  private val quests = ArrayList<Quest>()
  private var questNextAt = 0L
  private var calendarDay = 0
  private var calendarLast = 0L
  private var giftStep = 0                   // next reward in the gift cycle
  private var bonusToday = 0
  private val stats = HashMap<String, Int>()
  private var rnd: Random = Random.Default
  private val events = Events()
  private val season = Season()
  private val research = HashMap<String, Int>()
  private var ancientZone = 0
  private var tripEnd = 0L
  private val airCrates = ArrayList<Crate>()
  private var airBackAt = 0L
  private var lastAirTools: List<String> = emptyList()

  // --- accessors ---
  fun coins() = coins
  fun cash() = cash
  fun count(item: String) = stock[item] ?: 0
  fun level() = level
  fun fields() = placed.count { it.def.isField }

  /**
   * Four fields give 4 * 5 + 35 = 55.
   */
  fun fieldPopReq() = fields() * 5 + 35

  /**
   * The reward is read at the old index, but the chest lookup and the tracked day use the
   * incremented count. The 30th claim (index 29) checks chest 30 and then wraps calendarDay back
   * to 0.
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
   * giftStep wraps modulo the gift count, so with three gifts the steps run 0, 1, 2, 0.
   */
  fun claimGift(now: Long): Reward {
    val reward = giftReward(giftStep)
    giftStep = (giftStep + 1) % Content.gifts.size
    coins += reward.coins; earnCash(reward.cash, "gift_video")
    bump("ad_gift")
    return reward
  }

  fun nextZone() = Content.ancient.zones.getOrNull(ancientZone)
  /**
   * Needs an active collection_hall; one unit of each set item is consumed.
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
   * All checks run before any payment. The pre-increment grants 100 XP for clearing zone index 0
   * and 200 XP for zone index 1.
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
  fun coinPackCoins(p: CoinPack) = roundCoins(p.coins * coinPackFactor())
  fun coinPackFactor() = minOf(COIN_PACK_MAX_FACTOR, 1f + level / COIN_PACK_LEVEL_STEP)

  fun coinsWorth(amount: Float) = roundCoins(amount * videoCoins() / VIDEO_CASH)

  /**
   * update runs first so the shelf is current. Items move one at a time, and the loop stops as
   * soon as the barn is full, leaving the rest on the shelf. A lucky find is rolled only if at
   * least one item was taken.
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

  fun collectAnimal(p: Placed, index: Int, now: Long): Result {
    val def = p.def.animal ?: return Result.Fail("no")
    val animal = p.animals.getOrNull(index) ?: return Result.Fail("no")
    if (!animal.ready(now)) return Result.Fail("growing")
    if (freeSpace() < 1) return Result.Fail("barn")
    add(def.product, 1)
    addXp(Content.item(def.product).xp)
    luckyFind(now, LUCK_COLLECT)
    // Both timestamps are cleared after the product is collected.
    animal.fedAt = 0L
    animal.readyAt = 0L
    bump("made:" + def.product)
    return Result.Ok
  }

  /**
   * Returns an empty map until the trip has ended, and clearing tripEnd means a trip pays only
   * once.
   */
  fun collectTrip(now: Long): Map<String, Int> {
    val end = tripEnd
    if (end == 0L || now < end) return emptyMap()
    tripEnd = 0L
    val ancient = Content.ancient
    // ancientZone - 1 is the most recently cleared zone, and its level caps which finds can drop.
    val zone = ancient.zones.getOrNull(ancientZone - 1)
    val maxLevel = zone?.level ?: ancient.level
    // finds are (item, weight, level) triples
    val finds = ancient.finds.filter { it.third <= minOf(level, maxLevel) }
    val total = finds.sumOf { it.second }
    val found = LinkedHashMap<String, Int>()
    // nextInt gives 0 to second - first, so the base lies in perTrip's inclusive range. With
    // ancientZone 2 and perTrip (3, 5), that gives 2 + 3..5 = 5..7 rolls.
    val rolls = (ancientZone - 1) * 2 + ancient.perTrip.first +
      rnd.nextInt(ancient.perTrip.second - ancient.perTrip.first + 1)
    repeat(rolls) {
      // weighted pick
      var roll = rnd.nextInt(total)
      // Weights 5, 3, 2 (total 10) and roll 6: 6 - 5 = 1, then 1 - 3 = -2 < 0, so the second item
      // is picked.
      val item = finds.first { roll -= it.second; roll < 0 }.first
      found[item] = (found[item] ?: 0) + 1
    }
    for ((item, qty) in found) add(item, qty)
    rollRelic("ancient_city", 0.5f)?.let { found[it] = 1 }
    addXp(30)
    bump("trips")
    return found
  }

  /**
   * The key includes boatLeaveAt, so the same crate index gives a different key on each boat
   * visit.
   */
  fun crateKey(c: Crate) = "crate:${crates.indexOf(c)}@$boatLeaveAt"

  /**
   * The replacement order is delayed by 180000 ms.
   */
  fun discard(o: Order, now: Long) = replaceOrder(o, now, 180000L)

  /**
   * Needs an active science_center. The level is stored before XP is computed, so reaching level 1
   * gives 50 XP and level 2 gives 100 XP.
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

  fun doubleLevelCoins(target: Int): Int {
    var bonus = 0
    // With levelDoubled 3 and level 5, target 5 pays; afterwards target 4 is refused because it is
    // not above 5.
    if (target > levelDoubled && target <= level) {
      levelDoubled = target
      bonus = Content.levels.getOrNull(target - 1)?.coins ?: 0
      coins += bonus
    }
    return bonus
  }

  fun earnCash(amount: Int, source: String) {
    cash += amount
    Track.earned(amount, source)
  }

  /**
   * EXCHANGE_RATE units of give become one unit of get.
   */
  fun exchange(give: String, get: String): Result {
    if (give == get) return Result.Fail("no")
    if (count(give) < EXCHANGE_RATE) return Result.Fail("inputs")
    take(give, EXCHANGE_RATE)
    add(get, 1)
    return Result.Ok
  }

  fun expand(p: Plot, now: Long): Result {
    if (expandingPlot >= 0) return Result.Fail("busy")
    if (!plotAvailable(p)) return Result.Fail("blocked")
    if (popNow(now) < p.pop) return Result.Fail("pop", p.pop)
    if (coins < p.coins) return Result.Fail("coins", p.coins)
    // Every land tool must have at least p.tools units, and that many of each is taken.
    if (Content.landTools.any { count(it) < p.tools }) return Result.Fail("tools", p.tools)
    coins -= p.coins
    for (tool in Content.landTools) take(tool, p.tools)
    expandingPlot = p.id
    expandEnd = now + p.minutes * 60000
    // The plot is not yet in unlockedPlots, so size + 1 reports the count after expansion.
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

  fun claimQuest(q: Quest, now: Long): Result {
    if (questProgress(q) < q.need) return Result.Fail("waiting")
    coins += q.coins; earnCash(q.cash, "quest")
    Track.ev("quest_done", "kind" to q.kind, "level" to level)
    // At level 4 this grants 4 * 3 + 10 = 22 XP.
    addXp(level * 3 + 10)
    quests.remove(q)
    // questNextAt is set before refreshQuests runs.
    questNextAt = now + QUEST_GAP_MS
    refreshQuests(now)
    return Result.Ok
  }

  fun canFill(o: Order) = o.items.all { (item, qty) -> count(item) >= qty }

  fun fill(o: Order, now: Long): Result {
    if (o.readyAt > now) return Result.Fail("waiting")
    if (!canFill(o)) return Result.Fail("inputs")
    for ((item, qty) in o.items) take(item, qty)
    coins += orderCoins(o, now)
    addXp(orderXp(o))
    o.bonus?.let {
      add(it, 1)
      // rollDay runs before bonusToday is incremented.
      rollDay(now)
      bonusToday++
      bump("bonus_orders")
    }
    bump("sent")
    // bump has already run, so a counter of 1 means this is the first order sent.
    val event = if ((stats["sent"] ?: 0) == 1) "first_order" else "order_sent"
    Track.ev(event, "level" to level)
    events.earn(now, "order")
    // The replacement order waits between 60000 and 149999 ms.
    replaceOrder(o, now, rnd.nextLong(90000L) + 60000L)
    return Result.Ok
  }

  fun fillAirCrate(c: Crate, now: Long): Result {
    // Crates can be filled only while the plane is home (airBackAt is 0).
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
    // The ordinary fill runs only when fillShort, given the order key and its items, returns Ok.
    val result = fillShort(orderKey(o), o.items)
    return if (result is Result.Ok) fill(o, now) else result
  }

  fun fillCrate(c: Crate, now: Long): Result {
    // Only works while the boat is docked and the crate is unfilled.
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

  /**
   * One unit of each item is enough.
   */
  fun setComplete(s: RelicSet) = s.items.all { count(it) > 0 }
  fun events() = events
  fun questNextAt() = questNextAt
  fun ancientZone() = ancientZone

  companion object {
    private var VIDEO_CASH = 0
    private var COIN_PACK_LEVEL_STEP = 0f
  }
}
