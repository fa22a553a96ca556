/*
 * Farm holds the player's wallet (xp, level, coins, cash), the barn stock, the placed buildings
 * and several timers, and each public action reads and changes that shared state. Buying,
 * planting, picking and producing check their preconditions first and return Result.Fail with a
 * reason before anything is spent; only then do they deduct coins, cash or stock and add goods.
 * The bubble and plane methods draw from rnd, and pick, orderCoins and produce consult events.
 * Both are lateinit, so they must be assigned before those calls or Kotlin throws
 * UninitializedPropertyAccessException. newGame seeds a fresh farm's wallet, buildings, stock and
 * orders.
 */
package com.zalrezo

import kotlin.random.Random

class Farm {
    private var xp = 0
    private var level = 0
    private var coins = 0
    private var cash = 0
    private val stock = LinkedHashMap<String, Int>()
    private val placed = ArrayList<Placed>()
    /**
     * One counter supplies both the default building ids in place and the plane order ids.
     */
    private var nextId = 0
    private lateinit var rnd: Random
    private var bubble: Bubble? = null

    /**
     * Time in ms before which maybeBubble spawns nothing; newGame and popBubble set it.
     */
    private var nextBubbleAt = 0L
    private val unlockedPlots = HashSet<Int>()
    /**
     * plotAvailable refuses this plot while it is expanding.
     */
    var expandingPlot = 0
        private set
    private val orders = ArrayList<Order>()
    private lateinit var events: Events
    private val airCrates = ArrayList<Crate>()
    private var airBackAt = 0L
    private var ancientZone = 0
    private var planeOrder: Order? = null
    private var planeBackAt = 0L
    private var passCheckedAt = 0L
    private var passMember = false
    // ---------------- shop ----------------


    /** Instant buy: tools cost cash, everything else coins and one barn slot. */
    fun martBuy(item: String): Result {
        val price = martPrice(item)
        val isTool = Content.item(item).cat == "tool"
        // Affordability is checked before barn space, so a player who is short of money and has a
        // full barn sees the money failure.
        if (isTool) {
            if (cash < price) return Result.Fail("cash", price)
        } else {
            if (coins < price) return Result.Fail("coins", price)
        }
        // Tools need no barn slot.
        if (!isTool && freeSpace() < 1) return Result.Fail("barn")
        if (isTool) spendCash(price, "martBuy") else coins -= price
        add(item, 1)
        return Result.Ok
    }

    /** Mart catalog: producible non-tool items, then barn and land tools. */
    fun martItems(now: Long): List<String> {
        return (producible(now).filter { Content.item(it).cat != "tool" } +
            Content.barnTools + Content.landTools)
    }

    fun martPrice(item: String): Int {
        val def = Content.item(item)
        // Coins are 1.6 times the value, rounded up, with a floor of 2: value 10 gives 16, and
        // value 0.5 gives ceil(0.8)=1, raised to 2.
        return if (def.cat == "tool") Content.toolCash
        else Math.max(2, Math.ceil(def.value * 1.6).toInt())
    }

    fun maybeBubble(now: Long) {
        // Only one bubble exists at a time.
        if (bubble != null || now < nextBubbleAt) return
        // If no active house or community building exists, it returns without moving nextBubbleAt,
        // so the next call tries again.
        val spots = placed.filter { it.active(now) && (it.def.cat == Cat.HOUSE || it.def.cat == Cat.COMMUNITY) }
        val spot = spots.randomOrNull(rnd) ?: return
        // The bubble is centred on the building's footprint and pays 10 to level*3+19 coins (level
        // 5 gives 10..34), with a one-in-four chance of also carrying an item.
        bubble = Bubble(
            spot.x + spot.def.w / 2f, spot.y + spot.def.d / 2f,
            rnd.nextInt(level * 3 + 10) + 10,
            if (rnd.nextInt(4) == 0) producible(now).randomOrNull(rnd) else null, now
        )
    }

    /** Pass membership; on store platforms it lapses 40 days after the last check. */
    fun member(now: Long): Boolean {
        if (!passMember) return false
        if (!Host.platform.hasStore) return true
        // 40 days is 3,456,000,000 ms.
        return now - passCheckedAt < 40L * 86_400_000L
    }

    /** Missing inputs for a recipe and how many units short. */
    fun missing(r: Recipe): Map<String, Int> =
        r.inputs.filter { count(it.key) < it.value }.mapValues { it.value - count(it.key) }

    fun missingCash(items: Map<String, Int>): Int {
        var worth = 0.0
        // Each entry's amount less current stock, floored at zero, is valued; needing 5 of an item
        // worth 3 while holding 2 gives 9.
        for ((item, short) in items) worth += Math.max(short - count(item), 0).toDouble() * Content.item(item).value
        if (worth <= 0) return 0
        // Nothing short costs 0; otherwise it is worth/5 rounded up, at least 1, so 9 gives 2.
        return Math.max(1, Math.ceil(worth / 5).toInt())
    }

    /** Re-place a building if it fits; leaves it in place otherwise. */
    fun move(p: Placed, x: Int, y: Int, flip: Boolean): Boolean {
        // mark clears the building at its old spot with null and sets it again at the new one, in
        // that order.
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
        coins = Content.startCoins; cash = Content.startCash; level = Content.startLevel
        // xp starts at the threshold for the start level plus the starting bonus.
        xp = Content.xpAt(level) + Content.startXp
        for (s in WorldMap.start) {
            val p = place(s.type, s.x, s.y)
            if (p.def.restore != null) p.ruined = true
            // Pre-planted crops are backdated one hour.
            if (s.crop != null) { p.crop = s.crop; p.plantedAt = now - 60L * 60 * 1000 }
        }
        // These assignments overwrite any existing counts for these items.
        stock["wheat"] = 4; stock["cow_feed"] = 9
        refillOrders(now, true)
        nextBubbleAt = now + 90_000L
    }

    /** The plane's wish list: up to three pricey items. */
    fun newPlaneOrder(now: Long) {
        val p = find("seaplane") ?: return
        if (!p.active(now)) return
        val options = producible(now).filter { Content.item(it).value >= 40f }
        if (options.isEmpty()) return
        val items = LinkedHashMap<String, Int>()
        // Each chosen item is asked for in a quantity of 1 or 2.
        for (id in options.shuffled(rnd).take(Math.min(3, options.size))) {
            items[id] = 1 + rnd.nextInt(2)
        }
        val worth = items.entries.sumOf { (i, n) -> (Content.item(i).value * n).toDouble() }
        // With a total worth of 100, the two figures are 120 and 100^0.9, which is about 63.
        planeOrder = Order(nextId++, 99, items, (worth * 1.2).toInt(), Math.pow(worth, 0.9).toInt(), now)
        planeBackAt = 0L
    }

    fun nextUpgrade(p: Placed): Upgrade? {
        if (!p.upgradable) return null
        // Only the tier directly above the current one qualifies.
        return Content.upgrades.firstOrNull { it.tier == p.tier + 1 }
    }

    /**
     * Null once ancientZone passes the last zone.
     */
    fun nextZone(): Zone? = Content.ancient.zones.getOrNull(ancientZone)

    fun orderAdCoins(o: Order, now: Long): Int {
        val base = orderCoins(o, now)
        return base + adBonus(base)
    }

    fun orderCoins(o: Order, now: Long): Int {
        // With research 0.1, three beauty stars and the orders boost, mult is 1.41, so 100 coins
        // become 141, truncated.
        val mult = 1f + researchEffect("orders") + beautyStars(now) * 0.02f +
            if (events.boost(now) === Boost.ORDERS) 0.25f else 0f
        return (o.coins * mult).toInt()
    }

    fun orderKey(o: Order): String = "order:${o.id}"

    /** Average coin reward of the paying orders, at least 20. */
    fun orderRef(): Int {
        val vals = orders.map { it.coins }.filter { it > 0 }
        // Integer division: rewards of 30 and 45 average 37; with no paying orders the average is
        // 0, which the floor raises to 20.
        val avg = if (vals.isEmpty()) 0 else vals.sum() / vals.size
        return Math.max(avg, 20)
    }

    /** Open order slots grow with level (capped). */
    fun orderSlots(): Int = Math.min(9, 3 + level / 5)

    fun orderXp(o: Order): Int = (o.xp * (1f + researchEffect("xp"))).toInt()

    fun owned(type: String): Int = placed.count { it.type == type }

    fun payCash(amount: Int, what: String) { spendCash(amount, what) }

    fun pick(p: Placed, now: Long): Result {
        val o = p.def.orchard ?: return Result.Fail("no")
        if (p.crop == null) return Result.Fail("withered")
        if (!p.isRipe(now)) return Result.Fail("growing")
        val harvest = o.harvest + if (events.boost(now) === Boost.HARVEST) 1 else 0
        // The whole harvest fits or nothing is picked.
        if (freeSpace() < harvest) return Result.Fail("barn")
        add(o.fruit, harvest)
        luckyFind(now, LUCK_HARVEST)
        events.earn(now, "harvest")
        addXp(Content.item(o.fruit).xp)
        bump("harvest", harvest)
        bump("made:${o.fruit}", harvest)
        bump("picked")
        p.picks += 1
        // Once the pick limit is reached the crop is cleared, and later picks fail as withered;
        // otherwise a new fruit cycle starts.
        if (p.picks >= o.picks) { p.crop = null; p.growMs = 0 } else startFruit(p, now)
        return Result.Ok
    }

    /**
     * The default is evaluated only when no id is passed, so an explicit id leaves nextId
     * unchanged.
     */
    fun place(type: String, x: Int, y: Int, id: Int = nextId++): Placed {
        val p = Placed(id, type, x, y)
        // Each animal building gets as many Animal instances as its def count.
        p.def.animal?.let { repeat(it.count) { p.animals += Animal() } }
        placed += p
        mark(p, p)
        return p
    }

    fun planeArrive(now: Long) {
        airCrates.clear()
        // Non-tool items worth at least 10; any producible item if there are none.
        val source = producible(now).filter {
            Content.item(it).cat != "tool" && Content.item(it).value >= 10f
        }
        val pool = if (source.isEmpty()) producible(now) else source
        var picks = ranked(pool, 12).take(3)
        // Short lists are padded by repeating the first pick up to three.
        if (picks.size < 3) picks = picks + MutableList(3 - picks.size) { picks.first() }
        for (id in picks) {
            val item = Content.item(id)
            // Cheap items come 4 to 6 per crate, mid-priced ones 2 to 3, and expensive ones 1.
            val qty = when {
                item.value < 30f -> 4 + rnd.nextInt(3)
                item.value < 120f -> 2 + rnd.nextInt(2)
                else -> 1
            }
            // Quantity 2 of an item with value 50 and xp 8 gives 2*50*1.1+10=120 and 19+5=24.
            airCrates.add(Crate(id, qty, (qty * item.value * 1.1f).toInt() + 10,
                (qty * item.xp * 1.2f).toInt() + 5))
        }
        airBackAt = 0L
    }

    fun plant(field: Placed, crop: String, now: Long): Result {
        val c = Content.crops.getValue(crop)
        if (field.crop != null) return Result.Fail("busy")
        if (c.level > level) return Result.Fail("level", c.level)
        // The seed comes from the barn when stocked; otherwise it is bought at seedPrice.
        if (count(crop) > 0) take(crop, 1)
        else {
            val price = seedPrice(crop)
            if (coins < price) return Result.Fail("coins", price)
            coins -= price
        }
        field.crop = crop
        field.plantedAt = now
        // A 10-minute crop with research 0.2 grows in 480,000 ms.
        field.growMs = (c.minutes * 60_000 * (1f - researchEffect("crops"))).toLong()
        return Result.Ok
    }

    /** Can this plot be bought? It must not be unlocked or expanding yet, its isle
     * (if any) must be owned and far enough, and it must border an unlocked land tile. */
    fun plotAvailable(p: Plot): Boolean {
        if (p.id in unlockedPlots || p.id == expandingPlot) return false
        if (p.isle > 0) {
            val i = isleAt(p.isle) ?: return false
            if (!i.owned || i.chapter < p.chapter) return false
        }
        // Scans x0-1 through x1 and y0-1 through y1, skipping tiles inside the plot, for an
        // unlocked land neighbour.
        for (x in p.x0 - 1..p.x1) for (y in p.y0 - 1..p.y1) {
            if (p.contains(x, y)) continue
            if (WorldMap.inMap(x, y) && WorldMap.isLand(x, y) && unlocked(x, y)) return true
        }
        return false
    }

    fun popBubble(now: Long): Bubble? {
        val b = bubble ?: return null
        coins += b.coins
        // If the barn is full the item is lost, but the coins are still paid.
        b.item?.let { if (freeSpace() > 0) add(it, 1) }
        bubble = null
        // The next bubble is due 6 to 10 minutes later.
        nextBubbleAt = now + (6 + rnd.nextInt(5)) * 60_000L
        return b
    }

    fun popCap(now: Long): Int = placed.sumOf { if (it.active(now)) it.def.cap else 0 }

    fun popNow(now: Long): Int = placed.sumOf { if (it.active(now)) it.def.pop else 0 }

    fun produce(b: Placed, r: Recipe, now: Long): Result {
        // State is brought up to now before the queue length is checked.
        update(now)
        if (r.level > this.level) return Result.Fail("level", r.level)
        if (b.jobs.size >= b.slots) return Result.Fail("queue")
        if (missing(r).isNotEmpty()) return Result.Fail("inputs")
        for ((item, qty) in r.inputs) take(item, qty)
        // Queue behind the latest job; the factory boost only shortens this job.
        val start = Math.max(now, b.jobs.maxOfOrNull { it.endAt } ?: now)
        val factor = if (events.boost(now) === Boost.FACTORY) 0.7f else 1f
        // A 5-minute recipe at speed 1 with the factory boost takes 210,000 ms.
        b.jobs.add(Job(r.product, start, start + (r.minutes * 60_000 * b.speed() * factor).toLong()))
        return Result.Ok
    }

    /** Covers the recipe's missing inputs first, then produces. Result.Ok on success. */
    fun produceByAd(b: Placed, r: Recipe, now: Long): Result {
        update(now)
        if (r.level > this.level) return Result.Fail("level", r.level)
        if (b.jobs.size >= b.slots) return Result.Fail("queue")
        // The level and queue checks run before fillShort, so nothing is paid for inputs when
        // production would fail anyway; produce then repeats them.
        val filled = fillShort(makeKey(b, r), r.inputs)
        if (filled !is Result.Ok) return filled
        return produce(b, r, now)
    }

}
