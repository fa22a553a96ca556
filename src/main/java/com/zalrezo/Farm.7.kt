package com.zalrezo

import kotlin.random.Random

/**
 * The whole game state. Time is always passed in as a timestamp.
 */
class Farm(var seed: Long) {

    // ── state ──────────────────────────────────────────────────────────
    var level = 1
    var xp = 0
    var xpMid = 0f
    var coins = 0
    var cash = 10
    val stock = LinkedHashMap<String, Int>()
    val placed = ArrayList<Placed>()
    var nextId = 0
    var rnd: Random = Random(seed)
    var giftStep = 0
    var lastRelic: String? = null
    var wheelMeter = 0    // spins since the last wheel chest
    var tutorial = 0      // 99 = tutorial finished
    var saveSeq = 0L
    var calendarDay = 0
    var calendarLast = 0L
    var wheelLastFree = 0L // when the free spin was last used
    var grownAway = 0
    var wheelStreak = 0   // consecutive free-spin days
    var likeLast = 0L
    var expandingPlot = 0
    var expandEnd = 0L
    var extraBuilders = 0
    var maxSeen = -1L
    var passCheckedAt = 0L
    // Builds put away, counted by type.
    val freeBuilds = LinkedHashMap<String, Int>()
    var passMember = false
    var starterDay = 0L    // local day the offer was last shown (one screen per day)
    var starterShows = 0   // times it was shown (max 3)
    var starterUntil = 0L
    var boatRewardTools = 0
    var lastBoatTools: List<String> = emptyList()
    var lastAirTools: List<String> = emptyList()
    var pendingLevelUps = 0
    var levelDoubled = 0
    var levelPackLevel = 0
    var levelPackUntil = 0L
    var weeklyBought = 0L
    var weeklyShown = 0L
    var bubble: Bubble? = null
    var nextBubbleAt = 0L
    var bonusToday = 0
    var cashChest = 0
    var questCashDay = 0L
    var questCashToday = 0
    var questNextAt = 0L
    var shopSeenLevel = 0
    var halloweenShown = 0L
    var luckToday = 0
    var luckDay = 0L
    var tripEnd = 0L        // when the ancient trip lands (0 = not on a trip)
    var toolChest = 0
    var planeBackAt = 0L
    var planeOrder: Order? = null
    var roadsChanged = 0
    var secondShown = false
    var secondUntil = 0L

    private var signPlaced: Placed? = null
    private var signZoneAt = -1
    private var signZoneTiles: Set<Int> = emptySet()

    class Prize(val coins: Int = 0, val cash: Int = 0, val item: String? = null, val qty: Int = 0) {
        fun times(factor: Int): Prize = Prize(coins * factor, cash * factor, item, qty * factor)
    }

    class Spin(val slot: Int, val prize: Prize, val golden: Boolean, val chest: Prize?)

    fun setComplete(s: RelicSet): Boolean = s.items.all { count(it) > 0 }

    /**
     * Moves the town sign off its old spot to the first sign spot whose tiles are all
     * unlocked land without road and where only decor is in the way; that decor is put away.
     */
    fun settleSign(): Boolean {
        val sign = find("town_sign") ?: return false
        // Only a sign still on its old spot is moved; once moved, this returns false.
        if (sign.x != WorldMap.signOld[0] || sign.y != WorldMap.signOld[1]) return false
        spots@ for ((sx, sy) in WorldMap.signSpots) {
            val tiles = (sx until sx + sign.def.w).flatMap { x -> (sy until sy + sign.def.d).map { y -> x to y } }
            if (!tiles.all { (x, y) -> unlocked(x, y) && WorldMap.isLand(x, y) && !isRoad(x, y) }) continue@spots
            // Tiles are keyed as size * x + y and decoded with / and %; distinct() keeps a
            // multi-tile building that covers several tiles from being put away twice.
            val inTheWay = (tiles.map { (x, y) -> WorldMap.size * x + y } + WorldMap.signZone(sx, sy).asList())
                .mapNotNull { at(it / WorldMap.size, it % WorldMap.size) }
                .filter { it !== sign }
                .distinct()
            // A spot is used only if everything in the way is decor; any other building there
            // sends the search to the next spot.
            if (!inTheWay.all { it.def.cat == Cat.DECOR }) continue@spots
            for (b in inTheWay) {
                mark(b, null)
                placed.remove(b)
                freeBuilds[b.type] = (freeBuilds[b.type] ?: 0) + 1
            }
            // The sign is unmarked before its coordinates change so its old tiles are cleared,
            // then marked again on the new tiles.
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
        // The cached sign is reused only while it is still placed; otherwise it is looked up
        // again.
        val sign = signPlaced?.takeIf { placed.contains(it) }
            ?: find("town_sign")?.also { signPlaced = it }
            ?: return emptySet()
        // Same tile key as settleSign; the zone is rebuilt only when this changes.
        val key = WorldMap.size * sign.x + sign.y
        if (key != signZoneAt) {
            signZoneTiles = WorldMap.signZone(sign.x, sign.y).toHashSet()
            signZoneAt = key
        }
        return signZoneTiles
    }

    fun sites(now: Long): List<Placed> = placed.filter { it.building(now) }

    fun slotCost(b: Placed): Int = (b.slots - 4) * 5 + 10

    fun spin(day: Long, how: String): Spin? {
        val golden: Boolean
        if (how == "free") {
            if (wheelLastFree == day) return null
            wheelStreak = wheelStreakDay(day)
            wheelLastFree = day
            // A golden spin doubles the prize through Prize.times.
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
        // Every 10th spin, free or video, also pays the chest and resets the meter.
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

    fun startFruit(p: Placed, now: Long) {
        val orchard = p.def.orchard ?: return
        p.crop = orchard.fruit
        p.plantedAt = now
        // Example: research effect 0.2 and 30 minutes gives 0.8 * 1800000 = 1440000 ms.
        p.growMs = ((1f - researchEffect("crops")) * (orchard.minutes * 60000)).toLong()
    }

    fun startTrip(now: Long): Result {
        val ancient = Content.ancient
        if (!ancientCleared) return Result.Fail("no")
        // tripEnd of 0 means no trip, so only one trip runs at a time.
        if (tripEnd != 0L) return Result.Fail("busy")
        if (coins < ancient.tripCoins) return Result.Fail("coins", ancient.tripCoins)
        coins -= ancient.tripCoins
        tripEnd = now + ancient.tripMinutes * 60000
        return Result.Ok
    }

    fun starterDue(now: Long, why: String): Boolean {
        // At most STARTER_SHOWS shows, one per local day, and only after the tutorial.
        if (starterBought || level < STARTER_LEVEL || tutorial != Tutorial.DONE || starterShows >= STARTER_SHOWS || starterDay == Market.localDay(now)) return false
        // A level trigger can only make the first show.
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

    fun starterOpen(now: Long): Boolean = !starterBought && now < starterUntil

    fun starterShown(now: Long) {
        // A show while the offer is still open does not extend it.
        if (!starterOpen(now)) starterUntil = now + STARTER_WINDOW_MS // open for 48 hours
        starterShows++
        starterDay = Market.localDay(now)
    }

    /** Items in storage, not counting tools, metal, relics and event items. */
    fun stored(): Int {
        var total = 0
        for ((item, n) in stock.entries) {
            val cat = Content.items[item]?.cat
            total += if (cat != "tool" && cat != "metal" && cat != "relic" && cat != "event") n else 0
        }
        return total
    }

    fun take(item: String, n: Int) {
        // Taking as much as or more than is held removes the entry, so no zero or negative count
        // is stored.
        val left = count(item) - n
        if (left <= 0) {
            stock.remove(item)
            return
        }
        stock[item] = left
    }
}
