package com.zalrezo

import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.JsonWriter
import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * The farmers' market: the stall, whose listings the town's vendors buy over time; the vendors'
 * board of offers; and the trader, who brings items to order. PlayerMarket offers the stall's
 * listings to other towns through publish, unpublish and boughtByPlayer.
 */
class Market(private val farm: Farm) {
    /** One entry per possible slot; only the first [slots] are usable. */
    val listings: MutableList<Listing?> = MutableList(MAX_SLOTS) { null }
    var slots = START_SLOTS
        private set
    /** When the advert can next be put on a listing. */
    var adReadyAt = 0L
        private set
    val offers = ArrayList<Offer>()
    /** When the board was last filled. */
    var boardAt = 0L
        private set
    /** Local day of the last free board refresh. */
    private var freeDay = -1L
    val requests = ArrayList<Request>()
    /** Local day the wanted and glutted items were picked for. */
    var demandDay = -1L
        private set
    val wanted = ArrayList<String>()
    val glut = ArrayList<String>()

    fun open(): Boolean = Content.buildings["farmers_market"]?.let { farm.level >= it.level } ?: false

    // --- stall ---------------------------------------------------------------

    fun tradable(item: String): Boolean = Content.items[item]?.cat.let { it != null && it !in UNTRADED }

    /** Barn items that can go on the stall, by category, then level. */
    fun sellable(): List<String> = farm.stock.keys.filter { farm.count(it) > 0 && tradable(it) }
        .sortedWith(compareBy({ sellableCatRank(it) }, { sellableLevelRank(it) }))

    fun fairPrice(item: String, qty: Int): Int = (Content.item(item).value * qty).roundToInt().coerceAtLeast(1)

    fun maxPrice(item: String, qty: Int): Int = fairPrice(item, qty) * 2

    /** 0 cheap, 1 fair, 2 high, 3 steep. */
    fun priceBand(item: String, qty: Int, price: Int): Int {
        val r = price.toFloat() / fairPrice(item, qty)
        return when { r < 0.9f -> 0; r <= 1.1f -> 1; r <= 1.5f -> 2; else -> 3 }
    }

    /** Price against the fair price as the vendors see it today: wanted items fetch more, glutted less. */
    private fun ratio(item: String, qty: Int, price: Int): Float {
        val d = demand(item)
        return price / (fairPrice(item, qty) * if (d > 0) 1.25f else if (d < 0) 0.8f else 1f)
    }

    /** Sure up to the fair price, none at twice it; BOT_PCT scales it. */
    fun sellChance(item: String, qty: Int, price: Int): Float =
        (2f - ratio(item, qty, price)).coerceIn(0f, 1f) * BOT_PCT / 100f

    /** Minutes until a vendor buys: cheaper sells sooner, the advert and a market weekend each halve
     *  it, and each other unsold listing of the item (not the one in [editSlot]) adds half again. */
    fun saleMinutes(item: String, qty: Int, price: Int, ad: Boolean, now: Long, editSlot: Int): Float {
        val rivals = listings.withIndex().count { (i, l) -> i != editSlot && l != null && l.item == item && !l.sold(now) }
        val base = SALE_MIN + fairPrice(item, qty) / 20f
        return base * (0.5f + ratio(item, qty, price)) * (if (ad) 0.5f else 1f) * (1f + 0.5f * rivals) *
            (if (farm.events.boost(now) === Boost.MARKET) 0.5f else 1f)
    }

    /** A listing whose sale is rolled now: it sells at soldAt, or finds no buyer by staleAt. */
    private fun roll(slot: Int, item: String, qty: Int, price: Int, ad: Boolean, now: Long): Listing {
        val at = now + (saleMinutes(item, qty, price, ad, now, slot) * 60_000L).toLong()
        val buyer = farm.rnd.nextInt(VENDORS)
        return if (farm.rnd.nextFloat() < sellChance(item, qty, price)) Listing(item, qty, price, at, ad, buyer)
        else Listing(item, qty, price, Listing.NEVER, ad, buyer, staleAt = at)
    }

    fun list(slot: Int, item: String, qty: Int, price: Int, ad: Boolean, now: Long): Result {
        if (slot !in 0 until slots || listings[slot] != null || !tradable(item) || qty !in 1..MAX_QTY) return Result.Fail("no")
        if (farm.count(item) < qty) return Result.Fail("inputs")
        if (price !in 1..maxPrice(item, qty)) return Result.Fail("no")
        val withAd = ad && adReady(now)
        if (withAd) adReadyAt = now + ADVERT_MS
        farm.take(item, qty)
        listings[slot] = roll(slot, item, qty, price, withAd, now)
        return Result.Ok
    }

    fun reprice(slot: Int, price: Int, now: Long): Result {
        val l = listings.getOrNull(slot) ?: return Result.Fail("empty")
        if (l.sold(now)) return Result.Fail("sold")
        if (price !in 1..maxPrice(l.item, l.qty)) return Result.Fail("no")
        listings[slot] = roll(slot, l.item, l.qty, price, false, now)
        return Result.Ok
    }

    /** Puts the items back in the barn for [TAKE_BACK_CASH]. */
    fun takeBack(slot: Int, now: Long): Result {
        val l = listings.getOrNull(slot) ?: return Result.Fail("empty")
        if (l.sold(now)) return Result.Fail("sold")
        if (farm.cash < TAKE_BACK_CASH) return Result.Fail("cash", TAKE_BACK_CASH)
        if (!storageFree(l.item, l.qty)) return Result.Fail("barn")
        farm.payCash(TAKE_BACK_CASH, "market_take_back")
        farm.add(l.item, l.qty)
        listings[slot] = null
        return Result.Ok
    }

    /** Coins of a sold slot, or 0. */
    fun collect(slot: Int, now: Long): Int {
        val l = listings.getOrNull(slot)?.takeIf { it.sold(now) } ?: return 0
        listings[slot] = null
        farm.coins += l.price
        farm.bump("market_sold")
        farm.events.earn(now, "sale")
        return l.price
    }

    fun collectAll(now: Long): Int = listings.indices.sumOf { collect(it, now) }

    fun soldCount(now: Long): Int = listings.count { it != null && it.sold(now) }

    fun staleCount(now: Long): Int = listings.count { it != null && it.stale(now) }

    /** Things waiting at the market: sold and stale listings, arrived orders. */
    fun pending(now: Long): Int = soldCount(now) + staleCount(now) + arrived(now)

    fun slotCost(): Int = SLOT_CASH * (slots - START_SLOTS + 1)

    fun buySlot(): Result {
        if (slots >= MAX_SLOTS) return Result.Fail("max")
        val cost = slotCost()
        if (farm.cash < cost) return Result.Fail("cash", cost)
        farm.payCash(cost, "market_slot")
        slots++
        return Result.Ok
    }

    fun adReady(now: Long): Boolean = now >= adReadyAt

    /** A watched video makes the advert ready at once. */
    fun adAdvertReady(now: Long): Result {
        if (adReady(now)) return Result.Fail("ready")
        adReadyAt = now
        return Result.Ok
    }

    // --- demand --------------------------------------------------------------

    /** Picks the day's wanted and glutted items once per local day. */
    fun ensureDemand(now: Long) {
        val day = localDay(now)
        if (day == demandDay) return
        demandDay = day
        val pool = catalog().filter { !Content.isItemCategory(it, "tool") }.shuffled(Random(farm.seed * 31 + day))
        wanted.clear(); wanted.addAll(pool.take(DEMAND))
        glut.clear(); glut.addAll(pool.drop(DEMAND).take(DEMAND))
    }

    /** 1 wanted, -1 glutted, 0 neither. */
    fun demand(item: String): Int = if (item in wanted) 1 else if (item in glut) -1 else 0

    // --- vendor board --------------------------------------------------------

    /** Tradable items up to the farm's level, by category, then level. */
    fun catalog(): List<String> = Content.items.values.filter { it.level <= farm.level && tradable(it.id) }
        .sortedWith(compareBy({ catalogCatRank(it) }, { catalogLevelRank(it) })).map { it.id }

    fun ensureBoard(now: Long) { if (boardAt == 0L || now >= boardAt + BOARD_MS) fillBoard(now) }

    fun boardLeft(now: Long): Long = (boardAt + BOARD_MS - now).coerceAtLeast(0L)

    /** One plain offer in four is a deal, one offer in four a barter. */
    private fun fillBoard(now: Long) {
        boardAt = now
        offers.clear()
        val pool = catalog().filter { !Content.isItemCategory(it, "tool") }
        if (pool.isEmpty()) return
        val rnd = farm.rnd
        repeat(BOARD_SIZE) {
            val item = pool.random(rnd)
            val qty = (LOT_VALUE / Content.item(item).value).toInt().coerceIn(1, MAX_QTY)
            val vendor = rnd.nextInt(VENDORS)
            val fair = fairPrice(item, qty)
            val give = if (rnd.nextInt(4) == 0) pool.filter { it != item }.randomOrNull(rnd) else null
            offers += if (give != null) Offer(vendor, item, qty, 0, false, give, ceil(fair / Content.item(give).value).toInt().coerceAtLeast(1))
            else rnd.nextInt(4).let { Offer(vendor, item, qty, (fair * if (it == 0) 0.7f else 1.2f).roundToInt().coerceAtLeast(1), it == 0) }
        }
    }

    fun buy(o: Offer): Result {
        if (o.sold || o !in offers) return Result.Fail("sold")
        if (!storageFree(o.item, o.qty)) return Result.Fail("barn")
        val give = o.give
        if (give != null) {
            if (farm.count(give) < o.giveQty) return Result.Fail("inputs")
            farm.take(give, o.giveQty)
        } else {
            if (farm.coins < o.price) return Result.Fail("coins", o.price)
            farm.coins -= o.price
        }
        farm.add(o.item, o.qty)
        o.sold = true
        farm.bump("market_bought")
        return Result.Ok
    }

    /** 0 while today's free refresh is unused. */
    fun refreshCash(now: Long): Int = if (freeDay == localDay(now)) REFRESH_CASH else 0

    fun refreshBoard(now: Long): Result {
        val cost = refreshCash(now)
        if (cost == 0) freeDay = localDay(now)
        else if (farm.cash < cost) return Result.Fail("cash", cost)
        else farm.payCash(cost, "market_board")
        fillBoard(now)
        return Result.Ok
    }

    fun refreshBoardByAd(now: Long): Result {
        fillBoard(now)
        return Result.Ok
    }

    // --- trader --------------------------------------------------------------

    fun traderSells(item: String): Boolean = Content.items[item]?.let { it.cat in TRADER_CATS && it.level <= farm.level } ?: false

    fun traderPrice(item: String, qty: Int): Int = ceil(Content.item(item).value * qty * TRADER_MARKUP).toInt().coerceAtLeast(1)

    fun traderMinutes(item: String, qty: Int): Float = TRADER_MIN + fairPrice(item, qty) / 10f

    fun order(item: String, qty: Int, now: Long): Result {
        if (!traderSells(item) || qty !in 1..MAX_QTY) return Result.Fail("no")
        if (requests.size >= MAX_ORDERS) return Result.Fail("max")
        val price = traderPrice(item, qty)
        if (farm.coins < price) return Result.Fail("coins", price)
        farm.coins -= price
        requests += Request(item, qty, now + (traderMinutes(item, qty) * 60_000L).toLong())
        return Result.Ok
    }

    fun arrived(now: Long): Int = requests.count { now >= it.readyAt }

    fun receive(r: Request, now: Long): Result {
        if (r !in requests) return Result.Fail("no")
        if (now < r.readyAt) return Result.Fail("waiting")
        if (!storageFree(r.item, r.qty)) return Result.Fail("barn")
        requests.remove(r)
        farm.add(r.item, r.qty)
        return Result.Ok
    }

    fun rushCash(r: Request, now: Long): Int = if (now >= r.readyAt) 0 else Content.skipCash(r.readyAt - now)

    /** Pays cash to have the order arrive now. */
    fun rush(r: Request, now: Long): Result {
        val i = requests.indexOf(r)
        if (i < 0) return Result.Fail("no")
        val cost = rushCash(r, now)
        if (cost == 0) return Result.Fail("ready")
        if (farm.cash < cost) return Result.Fail("cash", cost)
        farm.payCash(cost, "market_rush")
        requests[i] = Request(r.item, r.qty, now)
        return Result.Ok
    }

    // --- player layer (PlayerMarket) -----------------------------------------

    /** Tools, metal, relics and event items take no barn room. */
    fun storageFree(item: String, qty: Int): Boolean =
        Content.items[item]?.cat in FREE_CATS || farm.freeSpace() >= qty

    fun publishedCount(): Int = listings.count { it != null && it.pub != 0L }

    /** Marks an unsold, unpublished listing as offered to other towns under [mark]. */
    fun publish(slot: Int, mark: Long, now: Long): Boolean {
        val l = listings.getOrNull(slot) ?: return false
        if (mark == 0L || l.pub != 0L || l.sold(now) || !tradable(l.item)) return false
        listings[slot] = l.published(mark)
        return true
    }

    fun unpublish(slot: Int, mark: Long) {
        val l = listings.getOrNull(slot) ?: return
        if (l.pub == mark) listings[slot] = Listing(l.item, l.qty, l.price, l.soldAt, l.ad, l.buyer, l.staleAt, 0L, l.who, l.whoFace)
    }

    /** Settles the listing published under [mark] as sold to a player; null if it is not there. */
    fun boughtByPlayer(slot: Int, mark: Long, name: String, face: String, at: Long): Listing? {
        val l = listings.getOrNull(slot) ?: return null
        if (mark == 0L || l.pub != mark) return null
        return l.boughtBy(name, face, at).also { listings[slot] = it }
    }

    // --- save ----------------------------------------------------------------

    fun read(v: JsonValue?) {
        if (v == null) return
        slots = v.getInt("slots", START_SLOTS).coerceIn(START_SLOTS, MAX_SLOTS)
        adReadyAt = v.getLong("adReadyAt", 0L)
        boardAt = v.getLong("boardAt", 0L)
        freeDay = v.getLong("freeDay", -1L)
        demandDay = v.getLong("demandDay", -1L)
        v.get("wanted")?.let { for (e in it) wanted += e.asString() }
        v.get("glut")?.let { for (e in it) glut += e.asString() }
        v.get("listings")?.let { for (e in it) {
            val slot = e.getInt("k", -1)
            if (slot in 0 until MAX_SLOTS) listings[slot] = Listing(e.getString("i"), e.getInt("q"), e.getInt("p"),
                e.getLong("s", Listing.NEVER), e.getBoolean("a", false), e.getInt("b", 0), e.getLong("st", Listing.NEVER),
                e.getLong("n", 0L), e.getString("w", null), e.getString("f", null))
        } }
        v.get("offers")?.let { for (e in it) offers += Offer(e.getInt("v"), e.getString("i"), e.getInt("q"), e.getInt("p"),
            e.getBoolean("d", false), e.getString("g", null), e.getInt("gq", 0), e.getBoolean("s", false)) }
        v.get("requests")?.let { for (e in it) requests += Request(e.getString("i"), e.getInt("q"), e.getLong("r")) }
    }

    fun write(w: JsonWriter) {
        w.`object`("market")
        w.set("slots", slots); w.set("adReadyAt", adReadyAt); w.set("boardAt", boardAt)
        w.set("freeDay", freeDay); w.set("demandDay", demandDay)
        w.array("wanted"); for (i in wanted) w.value(i); w.pop()
        w.array("glut"); for (i in glut) w.value(i); w.pop()
        w.array("listings")
        for ((k, l) in listings.withIndex()) if (l != null) w.`object`().apply {
            set("k", k); set("i", l.item); set("q", l.qty); set("p", l.price)
            // NEVER is left out, so no huge number goes through the JSON.
            if (l.soldAt != Listing.NEVER) set("s", l.soldAt)
            if (l.staleAt != Listing.NEVER) set("st", l.staleAt)
            set("a", l.ad); set("b", l.buyer); set("n", l.pub)
            l.who?.let { set("w", it) }; l.whoFace?.let { set("f", it) }
            pop()
        }
        w.pop()
        w.array("offers")
        for (o in offers) w.`object`().apply {
            set("v", o.vendor); set("i", o.item); set("q", o.qty); set("p", o.price); set("d", o.deal)
            o.give?.let { set("g", it); set("gq", o.giveQty) }
            set("s", o.sold); pop()
        }
        w.pop()
        w.array("requests")
        for (r in requests) w.`object`().apply { set("i", r.item); set("q", r.qty); set("r", r.readyAt); pop() }
        w.pop()
        w.pop()
    }

    companion object {
        const val MAX_SLOTS = 10
        const val START_SLOTS = 4
        const val SLOT_CASH = 5
        const val MAX_QTY = 10
        const val TAKE_BACK_CASH = 1
        const val ADVERT_MS = 4 * 3_600_000L
        const val SALE_MIN = 3f
        const val BOARD_MS = 6 * 3_600_000L
        const val BOARD_SIZE = 12
        const val LOT_VALUE = 30f
        const val REFRESH_CASH = 2
        const val DEMAND = 3
        const val MAX_ORDERS = 2
        const val TRADER_MARKUP = 1.5f
        const val TRADER_MIN = 10f
        /** The town's vendors 0-5, the fixed friends of Friends.FRIENDS. */
        const val VENDORS = 6
        private val CATS = listOf("crop", "fruit", "animal", "feed", "fish", "good", "metal", "tool")
        private val UNTRADED = setOf("relic", "event")
        private val TRADER_CATS = setOf("crop", "fruit", "animal", "feed", "good")
        private val FREE_CATS = setOf("tool", "metal", "relic", "event")

        /** Percent of the sale chance that the town's vendors (the bots) bring; set remotely. */
        var BOT_PCT = 100

        /** Days since the epoch in the local time zone. */
        fun localDay(ms: Long): Long = Math.floorDiv(ms + TimeZone.getDefault().getOffset(ms), 86_400_000L)

        fun face(vendor: Int): String = Profile.FACES[Math.floorMod(vendor, Profile.FACES.size)]

        private fun catRank(cat: String?): Int = CATS.indexOf(cat).let { if (it < 0) CATS.size else it }
        @JvmStatic fun sellableCatRank(id: String): Int = catRank(Content.items[id]?.cat)
        @JvmStatic fun sellableLevelRank(id: String): Int = Content.items[id]?.level ?: 0
        @JvmStatic fun catalogCatRank(item: Item): Int = catRank(item.cat)
        @JvmStatic fun catalogLevelRank(item: Item): Int = item.level
    }
}
