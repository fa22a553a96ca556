/*
 * Holds the whole mutable state of one farm save and advances it over time. Each call to tick
 * passes the time to Clock, then runs update, which finishes builds and factory jobs, completes a
 * plot expansion and moves the boat and plane. After that, tick refills orders and quests and lets
 * each sub-system take its turn. Every sub-system is built with this farm as its constructor
 * argument. Upgrades, road edits, ad counters and the wheel streak all read and change the stock,
 * coins, cash and xp held here.
 */
package com.zalrezo

import kotlin.math.max
import kotlin.random.Random

/**
 * The seed feeds rnd, so a farm built with the same seed starts with the same random sequence.
 */
class Farm(private var seed: Long = 7L) {

    var airBackAt = 0L
    /**
     * A value of 0 means no return is scheduled, and update only brings the boat back once this
     * lies in 1..now.
     */
    var boatBackAt = 0L
    var boatHere = false
    var boatLeaveAt = 0L
    var cash = 0
    private var coins = 0
    var expandEnd = 0L
    /**
     * A value of 0 means no wait, and tick then creates a plane order whenever none exists.
     */
    private var planeBackAt = 0L
    var planeOrder: Order? = null
    private var roadsChanged = 0

    /** Tutorial step; 99 and above means the tutorial is done. */
    var tutorial = 0
    var wheelStreak = 0
    var xp = 0
    var level = 1
    private var barnLevel = 1
    val stock = LinkedHashMap<String, Int>()
    val placed = ArrayList<Placed>()
    var nextId = 1
    var rnd: Random = Random(seed)
    private val unlockedPlots = HashSet<Int>()
    /** Roads you put down yourself. */
    private val userRoads = HashSet<Int>()
    /** Map roads you lifted. */
    private val removedRoads = HashSet<Int>()
    /**
     * -1 means no plot is expanding; otherwise this plot id opens once the time reaches expandEnd.
     */
    var expandingPlot: Int = -1
    val orders = ArrayList<Order>()
    val crates = ArrayList<Crate>()
    val quests = ArrayList<Quest>()
    var calendarLast = -1L
    var wheelLastFree = -1L
    var likeLast = -1L
    private var shopSeenLevel = 1
    val stats = HashMap<String, Int>()
    val market = Market(this)
    val friends = Friends(this)
    private val plan = Plan(this)
    val events = Events(this)
    val pets = Pets(this)
    val harvest = Harvest(this)
    val story = Story(this)
    val club = Club(this)
    val stickers = Stickers(this)
    val isles: List<Isle> by lazy { WorldMap.isles.map { Isle(this, it) } }
    val season = Season(this)
    val contest = ContestBook()
    val rank = RankBook()
    val freeBuilds = LinkedHashMap<String, Int>()
    val bought = HashSet<String>()
    val toolAds = HashMap<String, Int>()
    var starterDay = -1L
    val levelPacksBought = HashSet<Int>()
    var weeklyBought = -1L
    var weeklyShown = -1L
    var halloweenShown = -1L
    var luckDay = -1L
    val found = ArrayList<String>()
    val granted = LinkedHashSet<String>()

    /** grid index -> placed structure */
    val grid = arrayOfNulls<Placed>(WorldMap.size * WorldMap.size)
    var xpMid = 1f

    var roadGrid = BooleanArray(0)
    private var roadSig = -1L
    private var roadKindGrid = ByteArray(0)
    val roadKinds = HashMap<Int, Int>()
    var signZoneAt = -1
    var signZoneTiles: Set<Int> = emptySet()
    val adSteps = HashMap<String, Int>()
    var lastBoatTools: List<String> = emptyList()
    private var questCashDay = -1L
    val research = HashMap<String, Int>()

    private val airCrates = ArrayList<Crate>()

    private var lastAirTools: List<String> = emptyList()

    /** Lifts a road: your own roads are forgotten, map roads are marked as removed. */
    fun takeUpRoad(x: Int, y: Int): Result {
        if (!isRoad(x, y)) return Result.Fail("blocked")
        // The road key is size*x + y; with a size of 40, tile (2,3) gives 83.
        val idx = WorldMap.size * x + y
        // A player-laid road is simply dropped, while a map road is recorded in removedRoads so it
        // stays lifted.
        if (idx in userRoads) userRoads.remove(idx) else removedRoads.add(idx)
        roadKinds.remove(idx)
        roadsChanged++
        return Result.Ok
    }

    fun tick(at: Long) {
        // The clock is fed first so every later step sees the same time, and update runs before
        // the refills so finished timers are cleared first.
        Clock.see(at)
        update(at)
        refillOrders(at)
        if (level >= QUEST_LEVEL) refreshQuests(at)
        // The boat also arrives on a tick where it has never been sent away, because boatBackAt is
        // still 0.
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
        // n counts this ad too; with toolVideos at 3, the first two calls store 1 and 2 and return
        // false, and the third clears the entry and grants the tool.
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

    fun treeVisible(t: Tree): Boolean {
        if (WorldMap.inStart(t.x, t.y)) return false
        val plotId = WorldMap.plotId(t.x, t.y)
        // A tree is shown on any tile outside the start area whose plot is not unlocked, including
        // tiles with no plot (plotId below 0).
        return plotId < 0 || plotId !in unlockedPlots
    }

    fun unlocked(x: Int, y: Int): Boolean {
        if (!WorldMap.isLand(x, y)) return false
        if (WorldMap.inStart(x, y)) return true
        val plotId = WorldMap.plotId(x, y)
        return plotId >= 0 && plotId in unlockedPlots
    }

    fun unplace(p: Placed) {
        mark(p, null)
        placed.remove(p)
    }

    fun unwrap(p: Placed): Result {
        if (!p.wrapped) return Result.Fail("ready")
        p.wrapped = false
        addXp(p.def.xp)
        if (p.def.cat == Cat.FARM && p.def.animal != null) bump("built:farm")
        return Result.Ok
    }

    fun update(at: Long) {
        for (p in placed) {
            // A buildEnd of 0 means no build is running, so the range 1..at skips it; a finished
            // build waits wrapped until unwrap pays its xp.
            if (p.buildEnd in 1..at) {
                p.buildEnd = 0
                p.wrapped = true
            }
            if (p.jobs.isNotEmpty()) {
                // The explicit iterator allows finished jobs to be removed while looping.
                val it = p.jobs.iterator()
                while (it.hasNext()) {
                    val j = it.next()
                    if (j.endAt <= at) {
                        // Each finished job puts the recipe's out count of products on the shelf,
                        // or one product when no recipe is known.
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
            // unlockedPlots already holds the new plot, so opening the third plot gives 20 + 3*5 =
            // 35 xp.
            addXp(20 + unlockedPlots.size * 5)
            bump("expand")
        }
        if (boatHere && at >= boatLeaveAt) boatLeave(at, false)
        if (!boatHere && boatBackAt in 1..at && harborReady()) boatArrive(at)
        if (planeOrder == null && planeBackAt in 1..at) newPlaneOrder(at)
        if (airportReady(at) && airCrates.isEmpty() && airBackAt <= at) planeArrive(at)
    }

    fun upgrade(p: Placed, at: Long): Result {
        // Every check runs before anything is spent, so a failed upgrade leaves coins and stock
        // untouched.
        if (find("lab")?.active(at) != true) return Result.Fail("no")
        val up = nextUpgrade(p) ?: return Result.Fail("max")
        if (level < up.level) return Result.Fail("level", up.level)
        val cost = upgradeCoins(up)
        if (coins < cost) return Result.Fail("coins", cost)
        if (up.bars.any { count(it.key) < it.value }) return Result.Fail("inputs")
        coins -= cost
        up.bars.forEach { take(it.key, it.value) }
        p.tier = up.tier
        // Only factories gain a slot per upgrade, and the total is capped at 8.
        if (p.def.cat == Cat.FACTORY) p.slots = (p.slots + 1).coerceAtMost(8)
        addXp(20 * up.tier)
        bump("upgraded")
        return Result.Ok
    }

    /** Spends the barn tools needed for the next barn level. */
    fun upgradeBarn(): Result {
        // The same count is needed of every barn tool, and all of them must be present before any
        // is taken.
        val need = barnToolsNeeded()
        if (Content.barnTools.any { count(it) < need }) return Result.Fail("tools")
        Content.barnTools.forEach { take(it, need) }
        barnLevel++
        Track.ev("storage_upgraded", "kind" to "barn", "to" to barnLevel, "level" to level)
        return Result.Ok
    }

    fun upgradeCoins(u: Upgrade): Int = lateCost(u.coins)

    /** Coins for a reward video: a share of an order's worth, at least the gift-coin mean. */
    fun videoCoins(): Int = roundCoins(max(VIDEO_COIN_SHARE * orderRef(), giftCoinMean))

    /** Counts one video toward [key]; true once [need] videos were watched. */
    fun videoStep(key: String, need: Int): Boolean {
        val n = adStep(key) + 1
        // Reaching need clears the key, so the next run of videos starts counting from zero.
        if (n >= need) {
            adSteps.remove(key)
            return true
        }
        // keep the saved step map bounded by dropping one entry
        if (adSteps.size >= 60) {
            // HashMap keys have no set order, so the entry that is dropped is arbitrary.
            adSteps.keys.firstOrNull()?.let { adSteps.remove(it) }
        }
        adSteps[key] = n
        return false
    }

    /**
     * Ceiling division with a floor of one: with VIDEO_CASH at 2, 5 cash needs 3 videos, and 0
     * cash still needs 1.
     */
    fun videosFor(cashNeeded: Int): Int = max(1, (cashNeeded + VIDEO_CASH - 1) / VIDEO_CASH)

    fun videosToFinish(left: Long): Int {
        if (left <= 0L) return 0
        return videosFor(Content.skipCash(left))
    }

    /**
     * The golden spin is offered only while today's free spin is unused and today falls on the
     * last day of the streak.
     */
    fun wheelGolden(day: Long): Boolean = wheelLastFree != day && wheelStreakDay(day) == Wheel.STREAK

    /** Day of the 7-day free-spin streak that [day] falls on. */
    fun wheelStreakDay(day: Long): Int {
        // Spun today gives the stored day, spun yesterday gives the next day (wrapping back to 1
        // after Wheel.STREAK), and any longer gap restarts at 1.
        if (wheelLastFree == day) return wheelStreak
        if (wheelLastFree == day - 1L) return if (wheelStreak >= Wheel.STREAK) 1 else wheelStreak + 1
        return 1
    }

    fun xpForLevel(): Int = Content.levelXp(level)

    /**
     * Returns the xp earned past the threshold of the current level.
     */
    fun xpInLevel(): Int = xp - Content.xpAt(level)

    companion object {
        val ROAD_SPRITES = arrayOf(
            "road", "cobble", "dirt", "gravel", "brick", "flagstone", "klinker",
            "sampietrini", "calcada"
        )
        // Costs line up by index with ROAD_SPRITES, so dirt at index 2 costs 5.
        val ROAD_COSTS = intArrayOf(10, 18, 5, 7, 15, 20, 22, 24, 26)
        // A permutation of the nine road indices.
        val ROAD_ORDER = intArrayOf(0, 4, 1, 5, 6, 7, 8, 3, 2)
        var VIDEO_CASH = 2
        var VIDEO_COIN_SHARE = 0.45f
        var ORDER_AD_BONUS = 0.5f
        var COIN_PACK_LEVEL_STEP = 0.08f
        val NEW_IN_UPDATE: Set<String> = emptySet()

        // Half as much again as one video's cash, at least 1; with VIDEO_CASH at 2 this gives 3.
        val CASH_CHEST_CASH: Int get() = max(1, VIDEO_CASH * 3 / 2)

        val TOOL_CHEST_VIDEOS: Int
            get() {
                // Two thirds of a tool's cash price is turned into videos by ceiling division,
                // with at least one video.
                val toolCash = Content.toolCash * 2 / 3
                return max(1, (VIDEO_CASH + toolCash - 1) / VIDEO_CASH)
            }

        fun movable(type: String): Boolean = type != "harbor"

        fun farmTrack(track: Int): Boolean = track == 2 || track == 3
    }

    class Prize(val coins: Int = 0, val cash: Int = 0, val item: String? = null, val qty: Int = 0) {
        /**
         * Coins, cash and qty are multiplied by n, while the item stays the same.
         */
        fun times(n: Int): Prize = Prize(coins * n, cash * n, item, qty * n)
    }

    class Spin(val slot: Int, val prize: Prize, val golden: Boolean, val chest: Prize?)
}
