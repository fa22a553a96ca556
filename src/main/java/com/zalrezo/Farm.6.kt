package com.zalrezo

import kotlin.random.Random

// Central model of the game.
class Farm {
 companion object {
  // Buildings new in this update; seenShop marks the unlocked ones as seen
  val NEW_IN_UPDATE = setOf<String>()
 }

 var airBackAt: Long = 0L
 var ancientZone: Int = 0
 var boatBackAt: Long = 0L
 var boatDoubleCoins: Int = 0
 var boatHere: Boolean = false
 var boatLeaveAt: Long = 0L
 var boatRewardCoins: Int = 0
 var cash: Int = 0
 var coins: Int = 0
 var questNextAt: Long = 0L
 var secondShown: Boolean = false
 var secondUntil: Long = 0L
 var xp: Int = 0
 var level: Int = 1
 var barnLevel: Int = 0
 val placed = ArrayList<Placed>()
 var nextId: Int = 0
 private var rnd: Random = Random.Default
 val unlockedPlots = HashSet<Int>()
 val orders = ArrayList<Order>()
 val quests = ArrayList<Quest>()
 var shopSeenLevel: Int = 0
 val stats = HashMap<String, Int>()
 val bought = HashSet<String>()
 val grid = arrayOfNulls<Placed>(WorldMap.size * WorldMap.size)
 var xpMid: Float = Content.xpMid
 private var roadGrid: BooleanArray? = null
 private var roadKindGrid = ByteArray(WorldMap.size * WorldMap.size)
 val research = HashMap<String, Int>()

 fun produceWithCash(b: Placed, r: Recipe, now: Long): Result {
  // Update runs first so that finished jobs free their slots before the queue check.
  update(now)
  if (r.level > level) return Result.Fail("level", r.level)
  if (b.jobs.size >= b.slots) return Result.Fail("queue")
  val gap = missing(r)
  if (gap.isEmpty()) return produce(b, r, now)
  val cost = missingCash(r.inputs)
  if (cash < cost) return Result.Fail("cash", cost)
  // Cash is charged before the missing items are added, and the recipe then consumes them.
  spendCash(cost, "produceWithCash")
  for ((item, q) in gap) add(item, q)
  bump("cash_fill")
  return produce(b, r, now)
 }

 fun producible(now: Long): List<String> {
  val out = LinkedHashSet<String>()
  Content.crops.values.forEach { if (it.level <= level) out.add(it.id) }
  val growing = placed.filter { it.active(now) }.mapNotNull { it.def.orchard?.fruit }.toSet()
  out.addAll(growing)
  for (b in placed) if (b.active(now)) {
   for (r in b.def.recipes) {
    // Metal products are never listed.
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
  update(now)
  var started = 0
  for ((product, qty) in need) {
   var short = qty - count(product)
   var waiting = 0
   for (b in placed) {
    // Each queued job counts as a full recipe output, while each shelf entry counts as one item.
    waiting += b.jobs.count { it.product == product } * (Content.recipeOf[product]?.second?.out ?: 1)
    waiting += b.shelf.count { it == product }
   }
   short -= waiting
   val r = Content.recipeOf[product] ?: continue
   val def = r.first
   val b = placed.firstOrNull { it.type == def.id && it.active(now) } ?: continue
   // This stops at the first refused produce, such as a full queue or missing inputs, so fewer
   // jobs than needed may start.
   while (short > 0 && produce(b, r.second, now) is Result.Ok) { started++; short -= r.second.out }
  }
  return started
 }

 fun randomTool(): String {
  // Land tools join the pool once four or more plots are unlocked.
  val tools = (Content.barnTools + if (unlockedPlots.size >= 4) Content.landTools else emptyList())
  // An empty tool list makes nextInt throw.
  return tools[rnd.nextInt(tools.size)]
 }

 // Keeps the progress through the current level when the XP curve's midpoint changes
 fun rebaseXp() {
  if (xpMid == Content.xpMid) return
  val need = Content.levelXp(level, xpMid)
  // The leftover XP is capped at the old level's span, or left uncapped at max level, so a surplus
  // never carries past this level.
  val left = (xp - Content.xpAt(level, xpMid)).coerceIn(0, if (level >= Content.maxLevel) Int.MAX_VALUE else need)
  // Progress is rescaled to the new curve. For example, 40 of 100 under the old midpoint becomes
  // 80 of 200 under the new one. The Long product keeps left * levelXp from overflowing Int.
  xp = Content.xpAt(level) + (left.toLong() * Content.levelXp(level) / need).toInt()
  xpMid = Content.xpMid
 }

 fun rebuildGrid() {
  // Clearing first drops the tiles of buildings no longer placed.
  grid.fill(null)
  for (b in placed) mark(b, b)
 }

 // Tops the board up to orderSlots(); a fresh farm first gets three starter orders
 fun refillOrders(now: Long, fresh: Boolean) {
  if (fresh) {
   orders.add(Order(nextId++, 0, linkedMapOf("wheat" to 5), 20, 15))
   orders.add(Order(nextId++, 1, linkedMapOf("wheat" to 3), 12, 9))
   orders.add(Order(nextId++, 2, linkedMapOf("milk" to 1), 25, 26))
  }
  while (orders.size < orderSlots()) orders.add(makeOrder(now))
 }

 // Fill the board up to three quests
 fun refreshQuests(now: Long) {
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
  var n=0
  for (p in replantable(now)) if (plant(p,p.lastCrop!!,now) is Result.Ok) n++
  return n
 }

 fun replantable(now: Long) = placed.filter { it.def.isField && it.active(now) && it.crop == null && it.lastCrop != null }

 fun researchCoins(c: Cost) = lateCost(c.coins)

 fun researchCost(track: String) = Content.researchCosts.getOrNull(researchLevel(track))

 // Bonus per completed level
 fun researchEffect(track: String) = researchLevel(track) * (Content.research[track] ?: 0f)

 fun researchLevel(track: String): Int = research[track] ?: 0

 fun restore(p: Placed, now: Long): Result {
  val c = p.def.restore ?: return Result.Fail("no")
  if (!p.ruined) return Result.Fail("ready")
  if (level < p.def.level) return Result.Fail("level", p.def.level)
  if (!builderFree(now)) return Result.Fail("builders")
  if (coins < c.coins) return Result.Fail("coins", c.coins)
  // Every bar is checked before anything is taken, so a refusal leaves coins and stock untouched.
  for ((k, v) in c.bars) if (count(k) < v) return Result.Fail("tools")
  coins -= c.coins; for ((k, v) in c.bars) take(k, v)
  p.ruined = false; p.buildEnd = now + (p.def.minutes * 60_000).toLong()
  bump("restored")
  return Result.Ok
 }

 // Revives a withered orchard, paid in cash or by a watched ad
 fun revive(p: Placed, now: Long, ad: Boolean): Result {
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
  * For example, level 16 costs 2 + 2 = 4 cash.
  */
 fun reviveCash(p: Placed) = 2 + p.def.level / 8

 fun reviveKey(p: Placed) = "revive:${p.id}"

 fun reviveVideos(p: Placed) = videosFor(reviveCash(p))

 // Road kind at a tile; 0 off the map
 fun roadKind(x: Int, y: Int): Int = if (!WorldMap.inMap(x,y)) 0 else { roadGrid(); roadKindGrid[x*WorldMap.size+y].toInt() }

 // With chance odds, drops a relic from the source's set, mostly one not yet owned
 fun rollRelic(source: String, odds: Float): String? {
  val set = Content.relicSets.firstOrNull { it.source == source } ?: return null
  // The set's first item's level gates the whole set.
  if (level < Content.item(set.items[0]).level) return null
  if (rnd.nextFloat() >= odds) return null
  val fresh = set.items.filter { count(it) == 0 }
  // When unowned items exist, two draws in three pick among them. Otherwise the pick is uniform
  // over the whole set.
  val drop = if (fresh.isNotEmpty() && rnd.nextInt(3) > 0) fresh[rnd.nextInt(fresh.size)] else set.items[rnd.nextInt(set.items.size)]
  add(drop, 1)
  bump("relics")
  return drop
 }

 // Rounds to a step of 5, 10 or 50 by size, never below one step
 fun roundCoins(c: Float): Int {
  val step = when { c >= 1000f -> 50; c >= 100f -> 10; else -> 5 }
  // For example, 1234 uses step 50 and gives 1250. 1 uses step 5 and rounds to 0, which is raised
  // to 5.
  return maxOf(step, Math.round(c / step) * step)
 }

 /**
  * This is true from 257,400,000 ms (71.5 hours) before secondUntil until it, and only while the
  * offer is open and unshown.
  */
 fun secondDue(now: Long) = secondOpen(now)&&!secondShown&&now>=secondUntil-257_400_000L

 fun secondOpen(now: Long): Boolean = !(bought.contains("second_offer")) && now < secondUntil

 fun seedPrice(crop: String): Int {
  val c = Content.crops.getValue(crop); if (c.seed == 0) return 0
  // A paid seed never costs less than the crop sells for. A seed of 0 means the seed is free.
  return maxOf(c.seed, Content.item(crop).sell)
 }

 // Marks the shop seen up to the current level, and the update's new buildings already unlocked
 fun seenShop() {
  shopSeenLevel = maxOf(shopSeenLevel, level)
  NEW_IN_UPDATE.forEach { Content.buildings[it]?.let { d -> if (d.level <= level) stats["seen:$it"] = 1 } }
 }

 fun sell(item: String, qty: Int): Result {
  // A zero or negative qty is refused, so coins cannot be lowered by selling.
  if (qty<=0||count(item)<qty) return Result.Fail("inputs")
  take(item,qty); coins += qty*Content.item(item).sell; return Result.Ok
 }

 fun sellDecor(p: Placed): Result {
  if (p.def.cat != Cat.DECOR) return Result.Fail("no")
  // The footprint is cleared from the grid while p is still known, before it leaves placed.
  mark(p, null)
  placed.remove(p)
  coins += p.def.resale
  return Result.Ok
 }
}
