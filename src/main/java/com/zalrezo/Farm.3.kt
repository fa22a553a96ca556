/*
 * Holds one player's farm state (currencies, level, timers for the boat, plane, trips and
 * expansion, placed buildings, orders and a tile occupancy grid) together with the actions that
 * change it. Most rush actions share one pattern: check a precondition, price the remaining time
 * with Content.skipCash, return Fail("cash", price) when short, otherwise spendCash and move the
 * relevant timestamp to now. Cash and ad fills first make up missing items and then hand off to
 * fill or fillCrate, so the usual delivery path does the payout. Placement checks go through fits,
 * which reads the grid, so grid and placed must stay in step. Times are millisecond longs passed
 * in as now.
 */
package com.zalrezo

class Farm {
    /**
     * Built on first access, with one Isle per Content.ISLES entry, taking its id, w and h.
     */
    val isles: List<Isle> by lazy { Content.ISLES.map { Isle(it.id, it.w, it.h) } }
    var coins: Int = 100
    var cash: Int = 3
    var cashChest = 0
    var level: Int = 1
    var expandEnd: Long = 0

    val green: Isle get() = isle("green")
    var ancientZone = 0
    /**
     * Any positive ancientZone counts as cleared.
     */
    val ancientCleared: Boolean get() = ancientZone > 0

    var airBackAt = 0L

    var planeOrder: Order? = null
    var planeBackAt: Long = 0L

    var tripEnd: Long = 0L
    var barnLevel = 1
    var extraBuilders = 0
    var nextId = 0

    /**
     * -1 means no expansion is running; finishExpand refuses any negative value as "idle".
     */
    var expandingPlot = -1
    /**
     * The grid mirrors this list tile by tile; fitGrown clears the grid and refills it from this
     * list.
     */
    private val placed = ArrayList<Placed>()
    val orders = ArrayList<Order>()
    val crates = ArrayList<Crate>()

    val market = Market()
    val friends = Friends()
    val events = Events()
    val harvest = Harvest()
    val club = Club()
    val contest = ContestBook()

    var nextBubbleAt = 0L

    /** pending bubble, or null */
    var bubble: Bubble? = null
    var lastRelic: String? = null  // relic just rolled

    var calendarDay = -1
    var calendarLast = 0L
    var likeLast = 0L
    var passMember = false
    var passCheckedAt = 0L

    var levelDoubled = 0
    var levelPackUntil = 0L
    var levelPackLevel = 0
    val levelPacksBought = HashSet<Int>()
    val freeBuilds = LinkedHashMap<String, Int>()
    val bought = HashSet<String>()

    var halloweenShown = 0L

    var luckDay = 0L
    var luckToday = 0
    var bonusToday = 0

    var giftStep = 0
    var grownAway = 0
    var maxSeen = 0L

    val found = ArrayList<String>()
    val granted = LinkedHashSet<String>()

    // occupancy grid, indexed by x * size + y
    private val grid = arrayOfNulls<Placed>(WorldMap.size * WorldMap.size)

    val adSteps = HashMap<String, Int>()

    var lastBoatTools: List<String>? = null

    val airCrates = ArrayList<Crate>()
    var lastAirTools: List<String>? = null

    var boatHere = false
    var boatLeaveAt = 0L
    var boatDoubleCoins = 0
    var boatRewardCoins = 0
    var boatRewardTools = 0
    var boatBackAt = 0L
    fun fillCrateByAd(crate: Crate, now: Long): Result {
        // Only the crate's single item and quantity are passed to fillShort; any result other than
        // Ok is returned unchanged and the crate stays unfilled.
        if (!boatHere || crate.filled) return Result.Fail("no")
        val st = fillShort(crateKey(crate), mapOf(crate.item to crate.qty))
        return if (st is Result.Ok) fillCrate(crate, now) else st
    }

    /** friend helps with a crate while docked */
    fun fillCrateByFriend(crate: Crate, now: Long) {
        // No items are taken here: the crate is marked filled and paid directly, and filling the
        // last open crate sends the boat off with the true flag.
        if (!boatHere || crate.filled) return
        crate.filled = true
        coins += crate.coins
        addXp(crate.xp)
        bump("crates")
        if (crates.all { it.filled }) boatLeave(now, true)
    }

    fun fillCrateWithCash(crate: Crate, now: Long): Result {
        if (!boatHere || crate.filled) return Result.Fail("no")
        val c = missingCash(mapOf(crate.item to crate.qty))
        if (cash < c) return Result.Fail("cash", c)
        spendCash(c, "fillCrateWithCash")
        // Tops up stock to crate.qty; e.g. qty 5 with 3 stored adds 2, and nothing is added when
        // stock already covers it.
        val need = crate.qty - count(crate.item)
        if (need > 0) add(crate.item, need)
        return fillCrate(crate, now)
    }

    fun fillPlane(now: Long): Result {
        val o = planeOrder ?: return Result.Fail("no")
        // canFill is checked before anything is taken, so a refused fill leaves the barn
        // untouched.
        if (!canFill(o)) return Result.Fail("inputs")
        for ((k, v) in o.items) take(k, v)
        coins += o.coins
        earnCash(PLANE_CASH, "plane")
        addXp(o.xp)
        planeOrder = null
        // The plane returns two hours after delivery (2 × 60 × 60 000 ms).
        planeBackAt = now + 2 * 60 * 60_000L
        lastRelic = rollRelic("seaplane", 0.5f)
        return Result.Ok
    }

    fun fillWithAdBonus(o: Order, now: Long): Result {
        // The bonus is priced before fill runs and added only if fill returns Ok.
        val bonus = adBonus(orderCoins(o, now))
        val st = fill(o, now)
        if (st is Result.Ok) {
            // bonus on top of the order payout
            coins += bonus
            bump("ad_order")
        }
        return st
    }

    fun fillWithCash(o: Order, now: Long): Result {
        // A still-waiting order is refused before any cash is spent.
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
        val left = buildLeft(p, now)
        // Zero or negative time left means the build is already done and is reported as "ready".
        if (left <= 0) return Result.Fail("ready")
        val c = Content.skipCash(left)
        if (cash < c) return Result.Fail("cash", c)
        spendCash(c, "finishBuild")
        p.buildEnd = now
        return Result.Ok
    }

    fun finishExpand(now: Long): Result {
        if (expandingPlot < 0) return Result.Fail("idle")
        // left is not checked for being positive; update(now) then completes the expansion.
        val left = expandEnd - now
        val c = Content.skipCash(left)
        if (cash < c) return Result.Fail("cash", c)
        spendCash(c, "finishExpand")
        expandEnd = now
        update(now)
        return Result.Ok
    }

    fun finishField(field: Placed, now: Long): Result {
        val left = field.ripeAt() - now
        if (field.crop == null || left <= 0) return Result.Fail("ready")
        val c = Content.skipCash(left)
        if (cash < c) return Result.Fail("cash", c)
        spendCash(c, "finishField")
        // Moving plantedAt back by the time left brings ripeAt to now; e.g. 90 s left plants the
        // crop 90 s earlier.
        field.plantedAt -= left  // age the crop to ripe
        return Result.Ok
    }

    fun finishAnimal(p: Placed, aIdx: Int, now: Long): Result {
        val a = p.animals.getOrNull(aIdx) ?: return Result.Fail("no")
        val left = a.readyAt - now
        // Hungry animals and animals already done are both refused as "ready".
        if (a.hungry() || left <= 0) return Result.Fail("ready")
        val c = Content.skipCash(left)
        if (cash < c) return Result.Fail("cash", c)
        spendCash(c, "finishAnimal")
        a.readyAt = now
        return Result.Ok
    }

    fun finishOrderWait(o: Order, now: Long): Result {
        if (o.readyAt <= now) return Result.Fail("ready")
        val c = Content.skipCash(o.readyAt - now)
        if (cash < c) return Result.Fail("cash", c)
        spendCash(c, "finishOrderWait")
        o.readyAt = now
        return Result.Ok
    }

    fun finishTrip(now: Long): Result {
        val left = tripEnd - now
        // A tripEnd of 0 means no trip is under way.
        if (tripEnd == 0L || left <= 0) return Result.Fail("ready")
        val c = Content.skipCash(left)
        if (cash < c) return Result.Fail("cash", c)
        spendCash(c, "finishTrip")
        tripEnd = now
        return Result.Ok
    }

    /** soonest-finishing job on a building */
    fun finishJob(b: Placed, now: Long): Result {
        // update runs first so the soonest job is chosen from current state.
        update(now)
        val j = b.jobs.minByOrNull { it.endAt } ?: return Result.Fail("idle")
        val left = j.endAt - now
        val c = Content.skipCash(left)
        if (cash < c) return Result.Fail("cash", c)
        spendCash(c, "finishJob")
        // Every job on the building shifts earlier by the same amount, with startAt never earlier
        // than now; e.g. ends at now+30 and now+90 with left 30 become now and now+60.
        for (job in b.jobs) {
            job.startAt = maxOf(now, job.startAt - left)
            job.endAt -= left
        }
        update(now)  // complete the now-ready one
        return Result.Ok
    }

    /** re-seats width-3 houses on a nearby side; returns how many had to be put away */
    fun fitGrown(): Int {
        // Only houses three tiles wide are re-seated; every other building keeps its tiles.
        val wideHouses = placed.filter { it.def.cat == Cat.HOUSE && it.def.w == 3 }
        if (wideHouses.isEmpty()) return 0
        // rebuild grid without these houses so they don't block each other
        grid.fill(null)
        for (p in placed) if (p !in wideHouses) mark(p, p)
        var moved = 0
        var away = 0
        for (h in wideHouses) {
            // Offsets are tried in GROW_SIDES order and the first that fits wins; landing on the
            // current position does not count as moved.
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
                // A house with no fitting offset is removed and credited back as a free build of
                // its type.
                placed.remove(h)
                freeBuilds[h.type] = (freeBuilds[h.type] ?: 0) + 1
                away++
            }
        }
        // The event is tracked only when some house moved or was put away.
        if (moved + away > 0) Track.ev(
                "homes_grown",
                Pair("moved", moved),
                Pair("put_away", away),
                Pair("homes", wideHouses.size)
        )
        grownAway += away
        return away
    }

    fun freeSpace(): Int = barnCap() - stored()
    fun fits(t: BuildingDef, x: Int, y: Int, except: Placed? = null): Boolean {
        // Only the town sign itself may stand on the sign zone.
        val signTiles = if (t.id == "town_sign") null else signZone()
        val m = WorldMap
        for (xx in x until x + t.w) for (yy in y until y + t.d) {
            if (!unlocked(xx, yy)) return false
            val isl = m.isle(xx, yy)
            // A tile's isle must match the def's isle, except that defs with isle 0 that are decor
            // or fields may go on any isle.
            if (t.isle != isl && !(t.isle == 0 && (t.cat == Cat.DECOR || t.isField())))
                return false
            if (m.isScenery(xx, yy)) return false
            if (m.terrainAt(xx, yy) == 0) return false
            if (isRoad(xx, yy)) return false
            if (signTiles != null && (xx * m.size + yy) in signTiles) return false
            // A tile held by except counts as free, so a building being moved may overlap its own
            // old footprint.
            at(xx, yy)?.let { if (it !== except) return false }
        }
        return true
    }

    /** nearest fitting spot, searched in rings of growing radius around (ox, oy) */
    fun freeSpotNear(t: BuildingDef, ox: Int, oy: Int, maxR: Int): Pair<Int, Int>? {
        for (r in 0..maxR) for (dx in -r..r) for (dy in -r..r) {
            // Only cells exactly r away in Chebyshev distance are tested, so r = 0 tries the
            // origin alone; within a ring the smaller dx, then smaller dy, wins.
            if (maxOf(Math.abs(dx), Math.abs(dy)) != r) continue
            if (fits(t, ox + dx, oy + dy)) return Pair(ox + dx, oy + dy)
        }
        return null
    }
}
