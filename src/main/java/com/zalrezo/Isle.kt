package com.zalrezo

import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.JsonWriter
import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/** An island of the farm: its saved state and goals. */
class Isle(private val farm: Farm, val def: IslandDef) {

  var bought = false
  var chapter = 0
  var stars = 0
  var ranksClaimed = 0
  var week = -1L

  /** Weekly missions, green island only. Filled by [ensureMissions]. */
  val missions = ArrayList<Mission>()

  /** Aurora. Night the gift was last taken, counted from the evening. */
  var giftNight = -1L

  /** Hidden. Local day the current dig marks were rolled for. */
  var digDay = -1L
  val marks = ArrayList<Int>()
  val dug = HashSet<Int>()

  /** Plots whose ruin cache has not been opened yet. */
  val caches = LinkedHashSet<Int>()

  val id get() = def.id
  val index get() = def.index
  /**
   * Any unlocked plot on the island also counts as owned, even if the island was never bought.
   */
  val owned get() = bought || WorldMap.plots.any { it.isle == def.index && it.id in farm.unlockedPlots }
  fun reached() = farm.level >= def.level
  fun open() = owned
  fun isGreen() = def.id == GREEN
  fun isAurora() = def.id == AURORA
  fun isHidden() = def.id == HIDDEN

  // --- Purchase --------------------------------------------------------------

  fun buy(now: Long): Result {
    if (owned) return Result.Fail("ready")
    if (!reached()) return Result.Fail("level", def.level)
    if (farm.coins < def.price) return Result.Fail("coins", def.price)
    farm.coins -= def.price
    bought = true
    // Buying the island unlocks its lowest-numbered plot.
    val first = WorldMap.plots.filter { it.isle == def.index }.minByOrNull { it.id }
    if (first != null) { farm.unlockedPlots.add(first.id); plotOpened(first) }
    farm.addXp(def.level * 20)
    farm.bump("isles")
    Track.ev("isle_bought", "isle" to def.id, "level" to farm.level)
    return Result.Ok
  }

  // --- Story -----------------------------------------------------------------

  fun current(): Chapter? = def.chapters.getOrNull(chapter)
  fun storyDone() = chapter >= def.chapters.size

  /** Current count toward a chapter's goal. */
  fun value(c: Chapter, now: Long): Int = when (c.kind) {
    "stat" -> farm.stats[c.target] ?: 0
    "built" -> if (farm.placed.any { it.type == c.target && it.active(now) }) 1 else 0
    "owned" -> farm.placed.count { it.type == c.target && it.active(now) }
    "isle_plots" -> plots()
    else -> 0
  }

  fun plots(): Int = WorldMap.plots.count { it.isle == def.index && it.id in farm.unlockedPlots }

  fun progress(c: Chapter, now: Long) = min(value(c, now), c.need)
  fun ready(now: Long): Boolean {
    if (!open()) return false
    val c = current() ?: return false
    return progress(c, now) >= c.need
  }

  fun chapterXp() = def.level * 2 + chapter * 50

  fun claim(now: Long): Chapter? {
    val c = current() ?: return null
    if (!open() || progress(c, now) < c.need) return null
    // chapter is raised first, so chapterXp counts the new chapter. For example, claiming chapter
    // 0 on a level 10 island gives 20 + 50 = 70 XP.
    chapter++
    farm.coins += c.coins
    farm.earnCash(c.cash, "isle_story")
    c.decor?.let { farm.freeBuilds[it] = (farm.freeBuilds[it] ?: 0) + 1 }
    farm.addXp(chapterXp())
    Track.ev("isle_chapter", "isle" to def.id, "chapter" to chapter, "level" to farm.level)
    return c
  }

  /** Island health: story chapters plus active buildings, capped at 100. */
  fun health(now: Long): Int {
    val buildings = farm.placed.count { it.def.isle == def.index && it.active(now) && it.def.cat != Cat.DECOR }
    val decor = farm.placed.count { it.def.isle == def.index && it.active(now) && it.def.cat == Cat.DECOR }
    // Decor counts half, rounded down.
    val built = buildings * 2 + decor / 2
    val cap = 100 - def.chapters.size * 8
    // For example, with 5 chapters the cap is 60. At chapter 3 with 10 buildings and 5 decor,
    // built is 22, so health is 24 + 22 = 46.
    return (chapter * 8 + min(built, cap)).coerceIn(0, 100)
  }

  // --- Order board (green) ---------------------------------------------------

  fun missionsOpen() = isGreen() && storyDone()

  /** Rolls three missions from the island's goods once per week. */
  fun ensureMissions(now: Long) {
    if (!missionsOpen()) return
    // Adding 3 moves the week boundary three days away from multiples of seven.
    val week = (Market.localDay(now) + 3) / 7
    // An empty list is rolled again even within the same week.
    if (week == this.week && missions.isNotEmpty()) return
    this.week = week
    missions.clear()
    // Seeded by farm and week, so a re-roll in the same week gives the same missions.
    val rng = Random(farm.seed * 131 + week)
    def.goods.shuffled(rng).take(3).forEach { item ->
      val value = max(1f, Content.item(item).value)
      // need is 1800 divided by the item value, kept within 3 to 40. A value of 100 needs 18 and a
      // value of 20 needs 40. base is the current made count, so only goods made from now on
      // count.
      missions += Mission(item, (MISSION_VALUE / value).toInt().coerceIn(3, 40), farm.stats["made:$item"] ?: 0)
    }
  }

  fun made(m: Mission) = ((farm.stats["made:${m.item}"] ?: 0) - m.base).coerceIn(0, m.need)

  fun claimMission(m: Mission): Result {
    if (m.done) return Result.Fail("ready")
    if (made(m) < m.need) return Result.Fail("waiting")
    m.done = true
    stars++
    farm.coins += MISSION_COINS
    farm.season.earn(Clock.now(), "mission")
    Track.ev("isle_mission", "item" to m.item, "stars" to stars)
    return Result.Ok
  }

  // --- Rank (green) ----------------------------------------------------------

  fun rank(): Int = RANKS.count { stars >= it }
  fun rankClaimable() = ranksClaimed < rank()
  fun nextRank(): Int? = RANKS.getOrNull(rank())

  fun claimRank(): Int {
    if (!rankClaimable()) return 0
    // Ranks are paid one per claim, in order. read keeps ranksClaimed within RANKS.size, so the
    // index stays in bounds.
    val cash = RANK_CASH[ranksClaimed]
    ranksClaimed++
    farm.earnCash(cash, "isle_rank")
    // The third claim and each claim after it adds one free turbine.
    if (ranksClaimed >= 3) farm.freeBuilds["wind_turbine"] = (farm.freeBuilds["wind_turbine"] ?: 0) + 1
    Track.ev("isle_rank", "rank" to ranksClaimed)
    return cash
  }

  // --- Gift (aurora) ---------------------------------------------------------

  fun giftReady(now: Long) = observatory(now) && night(now) && giftNight != nightOf(now)

  fun takeGift(now: Long, video: Boolean = false): Find? {
    if (!giftReady(now)) return null
    // Set before the goods are paid, so only one gift is taken per night.
    giftNight = nightOf(now)
    val goods = RAW_AURORA
    // The raw good alternates from night to night.
    val items = mapOf(goods[(nightOf(now) % goods.size).toInt()] to 3, "hot_cocoa" to 1)
    items.forEach { farm.add(it.key, it.value) }
    val base = giftCoins()
    val coins = base + (if (video) farm.adBonus(base) else 0)
    farm.coins += coins
    farm.bump("aurora_gifts")
    Track.ev("aurora_gift", "video" to (if (video) 1 else 0))
    return Find(coins = coins, items = items)
  }

  /** Coins of the aurora gift: the farm's order reference times [GIFT_ORDERS]. */
  fun giftCoins(): Int = farm.roundCoins(farm.orderRef() * GIFT_ORDERS)

  fun night(now: Long): Boolean {
    val h = hour(now)
    // Night runs from 20:00 up to, but not including, 05:00.
    return h >= 20f || h < 5f
  }

  fun sauna(now: Long) = isAurora() && farm.placed.any { it.type == SAUNA && it.active(now) }
  fun observatory(now: Long) = isAurora() && owned && farm.placed.any { it.type == OBSERVATORY && it.active(now) }
  fun templeRestored() = isHidden() && chapter >= TEMPLE_CHAPTER

  // --- Sauna -----------------------------------------------------------------

  /** Cash price for skipping the island's running jobs; [discount] scales the time skipped. */
  fun warmCash(now: Long, discount: Double = 1.0): Int {
    // Halving a job skips half its remaining time, so only that half is priced. discount scales it
    // further, so 1.0 gives the full halving price.
    val cash = busy(now).sumOf { Content.skipCash((it.second * discount / 2).toLong()) }
    if (cash == 0) return 0
    // About 70% of the skip price, rounded up, and never below 1 while any job is running.
    return max(1, ceil(cash * (1 - WARM_DISCOUNT)).toInt())
  }

  /** Pays cash to halve the remaining time of the island's running jobs. */
  fun warmUp(now: Long): Result {
    if (!sauna(now)) return Result.Fail("no")
    val cash = warmCash(now)
    if (cash == 0) return Result.Fail("idle")
    if (farm.cash < cash) return Result.Fail("cash", cash)
    farm.cash -= cash
    Track.spent(cash, "sauna")
    warmBy(0.5, now)
    farm.bump("saunas")
    Track.ev("sauna_warm", "cash" to cash)
    return Result.Ok
  }

  /**
   * Speeds up the island's running jobs for a watched video. If the cash
   * price fits within [Farm.VIDEO_CASH] the jobs are halved; otherwise they
   * are shortened only as far as the video's worth covers.
   */
  fun warmUpByAd(now: Long): Result {
    if (!sauna(now)) return Result.Fail("no")
    val cash = warmCash(now)
    if (cash == 0) return Result.Fail("idle")
    if (cash <= Farm.VIDEO_CASH) {
      warmBy(0.5, now)
      farm.bump("saunas")
      return Result.Ok
    }
    // Worth more than the video: shorten each job by the same fraction, found
    // by bisection.
    val videoCash = Farm.VIDEO_CASH
    var lo = 0.0
    var hi = 1.0
    // Thirty halvings of the range 0 to 1.0 narrow it to under one billionth. lo always holds a
    // discount whose warmCash stays within videoCash, and hi one whose warmCash exceeds it, so
    // warmBy(1 - lo / 2) never goes past what videoCash allows.
    repeat(30) {
      val mid = (lo + hi) / 2
      if (warmCash(now, mid) > videoCash) hi = mid else lo = mid
    }
    warmBy(1 - lo / 2, now)
    return Result.Ok
  }

  /** Videos needed to cover the sauna's cash price. */
  fun warmVideos(now: Long): Int {
    val cash = warmCash(now)
    return if (cash == 0) 0 else farm.videosFor(cash)
  }

  /** Scales the remaining time of each running job by [f]. */
  private fun warmBy(f: Double, now: Long) {
    for ((placed, _) in busy(now)) for (j in placed.jobs) {
      // Queued jobs that have not started move closer by the same factor, so they keep their order
      // behind the running job. Started jobs keep their start.
      if (j.startAt > now) j.startAt = now + ((j.startAt - now) * f).toLong()
      j.endAt = now + ((j.endAt - now) * f).toLong()
    }
  }

  /** Producing buildings on this island with their remaining work time. */
  private fun busy(now: Long): List<Pair<Placed, Long>> = farm.placed
    .filter { it.def.isle == def.index && it.def.makes && it.active(now) }
    .map { p -> p to ((p.jobs.maxOfOrNull { it.endAt } ?: now) - now).coerceAtLeast(0L) }
    .filter { it.second > 0 }

  // --- Hidden ----------------------------------------------------------------

  /** Rolls three dig marks per local day on free tiles of unlocked plots. */
  fun ensureMarks(now: Long) {
    if (!isHidden() || !owned) return
    val day = Market.localDay(now)
    if (day == digDay) return
    digDay = day
    marks.clear()
    dug.clear()
    // Seeded by farm and day, so reloading on the same day gives the same marks. Fewer than MARKS
    // are placed when free tiles run out.
    val rng = Random(farm.seed * 977 + day)
    repeat(MARKS) { spot(rng)?.let { marks += it } }
  }

  fun addMark(now: Long): Int? {
    ensureMarks(now)
    val t = spot(Random(now)) ?: return null
    marks += t
    return t
  }

  private fun spot(rng: Random): Int? {
    val w = WorldMap
    val candidates = ArrayList<Int>()
    for (p in w.plots) if (p.isle == def.index && p.id in farm.unlockedPlots)
      for (x in p.x0 until p.x1) for (y in p.y0 until p.y1) {
        // Tiles are packed as x * size + y and unpacked with / and %.
        val t = x * w.size + y
        if (w.isle(x, y) == def.index && w.terrainAt(x, y) == 2 && !w.isScenery(x, y) &&
            farm.at(x, y) == null && !farm.isRoad(x, y) && t !in marks) candidates += t
      }
    return if (candidates.isEmpty()) null else candidates[rng.nextInt(candidates.size)]
  }

  /**
   * The marks not yet dug and not built over. A mark that has been built
   * over moves to a new spot, seeded by its own tile and the dig day.
   */
  fun openMarks(now: Long): List<Int> {
    ensureMarks(now)
    val size = WorldMap.size
    marks.forEachIndexed { i, t ->
      if (t !in dug && farm.at(t / size, t % size) != null) {
        // Seeded by tile and day, so every call moves a built-over mark to the same spot. If no
        // free tile is left, the mark stays and is filtered out below.
        spot(Random(t * 31L + digDay))?.let { marks[i] = it }
      }
    }
    return marks.filter { it !in dug && farm.at(it / size, it % size) == null }
  }

  fun dig(cell: Int, now: Long): Find? {
    if (cell !in openMarks(now)) return null
    // Marked as dug before rewards are paid, so a cell pays only once.
    dug += cell
    val roll = farm.rnd.nextInt(100)
    val relics = Content.relicSets.flatMap { it.items }.filter { Content.item(it).level <= farm.level }
    val find = when {
      // Rolls 0 to 49 give raw goods (2 to 4 of one kind), 50 to 79 coins, 80 to 94 a relic, and
      // 95 to 99 one cash. If no relic is open at this level, the relic band also gives raw goods.
      roll < 50 || (roll in 80 until 95 && relics.isEmpty()) -> Find(items = mapOf(RAW_HIDDEN[farm.rnd.nextInt(RAW_HIDDEN.size)] to 2 + farm.rnd.nextInt(3)))
      roll < 80 -> {
        val cap = farm.videoCoins()
        // Coins are the video worth times a random factor between 1.2 and 2.0.
        farm.let { it.roundCoins(cap * (DIG_VIDEOS_MIN + farm.rnd.nextFloat() * (DIG_VIDEOS_MAX - DIG_VIDEOS_MIN))) }
          .let { Find(coins = it) }
      }
      roll < 95 -> Find(items = mapOf(relics[farm.rnd.nextInt(relics.size)] to 1))
      else -> Find(cash = 1)
    }
    farm.coins += find.coins
    if (find.cash > 0) farm.earnCash(find.cash, "dig")
    find.items.forEach { farm.add(it.key, it.value) }
    farm.bump("dig")
    Track.ev("isle_dig", "roll" to roll)
    return find
  }

  /** On the hidden island every opened plot gets a ruin cache. */
  fun plotOpened(p: Plot) {
    if (isHidden()) caches += p.id
  }

  /** Free tile of the plot closest to its start point, or null. */
  fun cacheTile(plot: Int): Int? {
    val p = WorldMap.plots.getOrNull(plot) ?: return null
    val size = WorldMap.size
    var best: Int? = null
    var bestDist = Float.MAX_VALUE
    for (x in p.x0 until p.x1) for (y in p.y0 until p.y1) {
      if (WorldMap.isle(x, y) == def.index && WorldMap.terrainAt(x, y) != 0 && !WorldMap.isScenery(x, y) &&
          farm.at(x, y) == null) {
        val dx = x - p.sx
        val dy = y - p.sy
        // Squared distance is enough for comparing. Ties keep the tile scanned first.
        val dist = dx * dx + dy * dy + 0f
        if (dist < bestDist) {
          best = x * size + y
          bestDist = dist
        }
      }
    }
    return best
  }

  fun openCache(plot: Int): Find? {
    // remove fails for a cache that is unknown or already opened, so each cache pays once.
    if (!caches.remove(plot)) return null
    val goods = RAW_HIDDEN
    // Two different raw goods, picked by plot number. Plot 4 gives 4 wild_herbs and 2 amber.
    val items = mapOf(goods[plot % goods.size] to 4, goods[(plot + 1) % goods.size] to 2)
    items.forEach { farm.add(it.key, it.value) }
    farm.coins += CACHE_COINS
    farm.earnCash(CACHE_CASH, "ruin_cache")
    farm.bump("caches")
    Track.ev("ruin_cache", "plot" to plot)
    return Find(coins = CACHE_COINS, cash = CACHE_CASH, items = items)
  }

  // --- Alerts ----------------------------------------------------------------

  /** Number of things waiting to be done on this island. */
  fun pending(now: Long): Int = when {
    // A reached but unbought island shows one alert, for buying it.
    !open() -> if (reached()) 1 else 0
    else -> {
      ensureMissions(now)
      (if (ready(now)) 1 else 0) +
        missions.count { !it.done && made(it) >= it.need } +
        (if (rankClaimable()) 1 else 0) +
        (if (giftReady(now)) 1 else 0)
    }
  }

  fun write(w: JsonWriter) {
    w.`object`(def.id)
    w.set("bought", bought); w.set("chapter", chapter)
    if (isGreen()) {
      w.set("stars", stars); w.set("ranks", ranksClaimed); w.set("week", week)
      w.array("missions"); for (m in missions) { w.`object`(); w.set("i", m.item); w.set("n", m.need); w.set("b", m.base); w.set("d", m.done); w.pop() }
      w.pop()
    }
    if (isAurora()) w.set("gift", giftNight)
    if (isHidden()) {
      w.set("day", digDay)
      w.array("marks"); marks.forEach { w.value(it) }; w.pop()
      w.array("dug"); dug.forEach { w.value(it) }; w.pop()
      w.array("caches"); caches.forEach { w.value(it) }; w.pop()
    }
    w.pop()
  }

  fun read(v: JsonValue?) {
    if (v == null) return
    bought = v.getBoolean("bought", false)
    // The value may equal the chapter count, which means the story is done.
    chapter = v.getInt("chapter", 0).coerceIn(0, def.chapters.size)
    stars = v.getInt("stars", 0)
    ranksClaimed = v.getInt("ranks", 0).coerceIn(0, RANKS.size)
    week = v.getLong("week", -1)
    v.get("missions")?.let { m -> var c = m.child; while (c != null) {
      // Missions for items not in the content are dropped.
      if (Content.items.containsKey(c.getString("i", ""))) missions += Mission(c.getString("i"), c.getInt("n"), c.getInt("b"), c.getBoolean("d", false))
      c = c.next
    } }
    giftNight = v.getLong("gift", -1)
    digDay = v.getLong("day", -1)
    v.get("marks")?.let { m -> var c = m.child; while (c != null) { marks += c.asInt(); c = c.next } }
    v.get("dug")?.let { d -> var c = d.child; while (c != null) { dug += c.asInt(); c = c.next } }
    v.get("caches")?.let { cs -> var c = cs.child; while (c != null) {
      val plot = WorldMap.plots.getOrNull(c.asInt())
      // Caches for plots that are missing or belong to another island are dropped.
      if (plot != null && plot.isle == def.index) caches += c.asInt()
      c = c.next
    } }
  }

  companion object {
    const val GREEN = "green"
    const val AURORA = "aurora"
    const val HIDDEN = "hidden"

    /** Star thresholds of the ranks. */
    val RANKS = intArrayOf(3, 10, 25, 50, 100)
    val RANK_CASH = intArrayOf(10, 20, 30, 40, 60)

    const val MISSION_VALUE = 1800f
    const val MISSION_COINS = 8000
    const val GIFT_ORDERS = 1.5f
    const val WARM_DISCOUNT = 0.30
    const val MARKS = 3
    const val DIG_VIDEOS_MIN = 1.2f
    const val DIG_VIDEOS_MAX = 2.0f
    const val CACHE_COINS = 4000
    const val CACHE_CASH = 2
    const val TEMPLE_CHAPTER = 6
    const val SAUNA = "sauna"
    const val OBSERVATORY = "aurora_observatory"

    private const val DAY = 86_400_000L
    val RAW_AURORA = listOf("salmon", "cloudberry")
    val RAW_HIDDEN = listOf("glow_mushroom", "wild_herbs", "amber")

    /**
     * The outer modulo keeps the hour in 0 to 24 when the time plus the zone offset is negative.
     */
    fun hour(now: Long): Float {
      if (Sky.hourOverride >= 0) return Sky.hourOverride
      val t = (now + TimeZone.getDefault().getOffset(now)) % DAY
      return ((t + DAY) % DAY) / 3_600_000f
    }

    /** Night is counted from its own evening, so 23:00 and 01:00 are one night. */
    fun nightOf(now: Long): Long = Math.floorDiv(now + TimeZone.getDefault().getOffset(now) - DAY / 2, DAY)
  }
}
