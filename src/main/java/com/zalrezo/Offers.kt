package com.zalrezo

import java.util.TimeZone

/// The paid layer: consumable packs, and the rules of who gets what.
object Offers {
    const val WEEKLY = "weekly_pack_499"
    const val STARTER = "starter_499"
    const val LEVEL_S = "level_pack_499"
    const val LEVEL_M = "level_pack_999"
    const val LEVEL_L = "level_pack_1999"
    const val EVENT_MEGA = "event_mega_1999"
    val LEVEL = listOf(LEVEL_S, LEVEL_M, LEVEL_L)

    const val HALLOWEEN = "halloween_699"

    /// The decor every Halloween purchase hands out, with how many of each.
    val HALLOWEEN_DECOR = linkedMapOf(
        "witch_cauldron" to 3,
        "haunted_well" to 2,
        "ghost_arch" to 3,
        "black_cat" to 4,
    )
    const val HALLOWEEN_CANDY = 150
    fun premium(id: String): Boolean = id in HALLOWEEN_DECOR
    const val WEEKLY_X = 3.5f
    const val LEVEL_X = 4.0f
    const val STARTER_X = 5.0f
    const val EVENT_X = 3.5f
    const val MEGA_X = 4.0f
    const val HALLOWEEN_X = 5.0f

    const val MEGA_KEY = "#mega"
    const val HALLOWEEN_KEY = "#halloween"
    const val LEVEL_STEP = 10

    /// Every fixed store product id of the packs.
    val IDS = listOf(STARTER) + LEVEL + listOf("event_mega_1999", "weekly_pack_499", HALLOWEEN)

    /// How long a level pack offer stays open: three days.
    const val LEVEL_WINDOW_MS = 72 * 3600_000L

    /// The weekly (cash share, tool share) mixes, one per week in turn.
    val WEEKLY_MIX = listOf(
        0.3f to 0.45f,
        0.3f to 0.1f,
        0.6f to 0.15f,
    )

    /// Coins per unit of cash, from the cheapest coin pack and the cheapest regular cash
    /// pack; 5 when either is missing.
    fun coinsPerCash(farm: Farm): Float {
        val coinPack = Content.coinPacks.minByOrNull { Store.dollars(it.price) } ?: return 5f
        val cashPack = Content.cashPacks.filter { !it.special }
            .minByOrNull { Store.dollars(it.price) } ?: return 5f
        return (coinPack.coins * farm.coinPackFactor()) / cashPack.cash.toFloat()
    }

    /// The festival's pack decor first, then its shop decor, dearest first, without repeats.
    private fun eventDecor(f: Festival): List<String> =
        ((f.pack?.decor?.let { listOf(it) } ?: emptyList()) +
            f.shop.filter { it.kind == "decor" }.sortedByDescending { it.price }.map { it.id }).distinct()

    /// The first active festival with a pack whose mega pack is not bought yet.
    fun megaOnSale(farm: Farm, now: Long): Festival? {
        val events = farm.events
        if (!Events.packsOn) return null
        return events.active(now).firstOrNull { (f, id) ->
            f.pack != null && "$id$MEGA_KEY" !in events.packsBought
        }?.first
    }

    /// The offers on sale now, each with its expiry, its bundle and its value multiple.
    fun current(farm: Farm, now: Long): List<ValuePack> {
        val out = ArrayList<ValuePack>()

        halloweenOnSale(farm, now)?.let { (f, _) ->
            if (sold(HALLOWEEN)) {
                val b = halloweenBundle(farm)
                out += ValuePack(
                    "halloween", HALLOWEEN, farm.events.festivalEnds(now, f), b,
                    mult(farm, HALLOWEEN, b),
                )
            }
        }
        // Both "starter" and STARTER count as a prior purchase.
        if (farm.starterInShop(now) && !farm.bought.contains("starter") &&
            STARTER !in farm.bought && sold(STARTER)
        ) {
            val b = starterBundle(farm)
            out += ValuePack(
                "starter", STARTER, if (farm.starterOpen(now)) farm.starterUntil else 0L,
                b, mult(farm, STARTER, b),
            )
        }
        if (farm.levelPackOpen(now)) {
            val id = levelProduct(farm.levelPackLevel)
            if (sold(id)) {
                val b = levelBundle(farm, farm.levelPackLevel)
                out += ValuePack(
                    "level", id, farm.levelPackUntil, b, mult(farm, id, b),
                    farm.levelPackLevel,
                )
            }
        }
        val targeted = farm.events.packOnSale(now)
        if (targeted != null) {
            val (f, _) = targeted
            val until = farm.events.festivalEnds(now, f)
            if (sold("event_pack")) {
                val b = eventBundle(farm, f)
                out += ValuePack("event", "event_pack", until, b, mult(farm, "event_pack", b))
            }
        }
        megaOnSale(farm, now)?.let { f ->
            if (sold("event_mega_1999")) {
                val b = megaBundle(farm, f)
                out += ValuePack(
                    "mega", "event_mega_1999", farm.events.festivalEnds(now, f), b,
                    mult(farm, "event_mega_1999", b),
                )
            }
        }
        if (weeklyOnSale(farm, now) && sold(WEEKLY)) {
            val b = weeklyBundle(farm, now)
            // The kind ends with the mix index, so it reads as "weekly0", "weekly1" or "weekly2".
            out += ValuePack("weekly${weeklyMix(now)}", WEEKLY, weekEnds(now), b, mult(farm, WEEKLY, b))
        }
        return out
    }

    /// The event pack, with one of the festival's decor.
    fun eventBundle(farm: Farm, f: Festival): Bundle =
        make(farm, listPrice("event_pack"), EVENT_X, 0.4f, 0.2f, eventDecor(f).take(1))

    val tools: List<String> get() = Content.barnTools + Content.landTools

    /// Pays a bundle out: cash, coins, one of every tool per tool count, a free build per
    /// decor, and candy tokens.
    fun give(farm: Farm, b: Bundle) {
        farm.earnCash(b.cash, "iap")
        farm.coins += b.coins
        // Each count hands out one of every barn and land tool.
        repeat(b.tools) { tools.forEach { farm.add(it, 1) } }
        for (id in b.decor) farm.freeBuilds[id] = (farm.freeBuilds[id] ?: 0) + 1
        if (b.tokens > 0) farm.add("candy", b.tokens)
    }

    /// Marks a purchase by product id as bought and pays its bundle; null for an unknown id.
    fun grant(farm: Farm, id: String, now: Long): Bundle? {
        val b: Bundle? = when {
            id == STARTER -> starterBundle(farm)
            id in LEVEL -> {
                /// The offered pack's level when the id matches it, else the current level.
                val lvl = if (farm.levelPackLevel > 0 &&
                    levelProduct(farm.levelPackLevel) == id) farm.levelPackLevel else farm.level
                farm.levelPacksBought += lvl
                levelBundle(farm, lvl)
            }
            id == "event_mega_1999" -> {
                val events = farm.events
                val pick = events.active(now).firstOrNull { (fv, eid) ->
                    fv.pack != null && "$eid$MEGA_KEY" !in events.packsBought
                }
                pick?.let { events.packsBought += "${it.second}$MEGA_KEY" }
                // With no unbought festival, a generic bundle without decor is paid and nothing is
                // marked as bought.
                pick?.let { megaBundle(farm, it.first) } ?: make(farm, listPrice("event_mega_1999"), MEGA_X, 0.4f, 0.2f)
            }
            id == "event_pack" -> {
                val t = farm.events.packOnSale(now)
                t?.let { farm.events.packsBought += it.second }
                // Without a targeted festival, a generic bundle is paid and nothing is marked as
                // bought.
                t?.first?.let { eventBundle(farm, it) } ?: make(farm, listPrice("event_pack"), EVENT_X, 0.4f, 0.2f)
            }
            id == WEEKLY -> {
                // Weekly purchases are stored by week number, which hides the weekly pack until
                // the week changes.
                farm.weeklyBought = week(now)
                weeklyBundle(farm, now)
            }
            id == HALLOWEEN -> {
                // Outside a sale, the Halloween bundle is still paid, but the candy is not
                // credited to a festival and nothing is marked as bought.
                halloweenOnSale(farm, now)?.let { (_, feid) ->
                    farm.events.packsBought += "$feid$HALLOWEEN_KEY"
                    farm.events.earned[feid] = (farm.events.earned[feid] ?: 0) + HALLOWEEN_CANDY
                }
                halloweenBundle(farm)
            }
            else -> null
        }
        if (b != null) give(farm, b)
        return b
    }

    /// The Halloween pack: its decor mix and the candy tokens.
    fun halloweenBundle(farm: Farm): Bundle {
        val price = listPrice(HALLOWEEN)
        val decor = ArrayList<String>()
        for ((id, count) in HALLOWEEN_DECOR) {
            // The linked map keeps this order, so the bundle lists 3 + 2 + 3 + 4 = 12 decor
            // entries.
            decor.addAll(List(count) { id })
        }
        val b = make(farm, price, HALLOWEEN_X, 0.4f, 0.2f, decor)
        return Bundle(b.cash, b.coins, b.tools, b.decor, HALLOWEEN_CANDY)
    }

    fun levelBundle(farm: Farm, level: Int): Bundle =
        make(farm, listPrice(levelProduct(level)), LEVEL_X, 0.4f, 0.2f)

    fun levelProduct(level: Int): String = when {
        // Levels up to 20 get LEVEL_S, 21 to 50 get LEVEL_M, and above that LEVEL_L.
        level <= 20 -> LEVEL_S
        level <= 50 -> LEVEL_M
        else -> LEVEL_L
    }

    fun listPrice(id: String): String = when (id) {
        WEEKLY, STARTER, LEVEL_S, "event_pack" -> "\$4.99"
        HALLOWEEN -> "\$6.99"
        LEVEL_M -> "\$9.99"
        LEVEL_L, EVENT_MEGA -> "\$19.99"
        else -> ""
    }

    /// Splits x times the list price's cash: the cash share as cash rounded to tens, the tool
    /// share as whole tool sets (at least one), and the rest as coins.
    fun make(
        farm: Farm,
        price: String,
        x: Float,
        cashShare: Float,
        toolShare: Float,
        decor: List<String> = emptyList(),
    ): Bundle {
        // For example, with no regular $4.99 cash pack, the refCash fallback gives round(4.99 *
        // 50.5) = 252, and the starter pack's value is 252 * 5 = 1260.
        val value = refCash(price) * x
        // Cash is rounded to a multiple of ten; for example, 0.4 of a value of 1260 gives
        // round(50.4) * 10 = 500.
        val cash = Math.round(cashShare * value / 10.0f) * 10
        val toolSetCash = Content.toolCash * tools.size
        // At least one tool set is always given, even when the tool share is worth less than one
        // set.
        val toolCount = Math.max(1, Math.round(toolShare * value / toolSetCash))
        // This can go negative when the forced tool set or the cash rounding overshoots the value,
        // and then no coins are paid.
        val rest = value - cash - toolSetCash * toolCount
        val coins = if (rest > 0f) farm.roundCoins(coinsPerCash(farm) * rest) else 0
        return Bundle(cash, coins, toolCount, decor)
    }

    /// The mega pack, with two of the festival's decor.
    fun megaBundle(farm: Farm, f: Festival): Bundle =
        make(farm, listPrice("event_mega_1999"), MEGA_X, 0.4f, 0.2f, eventDecor(f).take(2))

    /// How many times its list price a bundle is worth.
    fun mult(farm: Farm, id: String, b: Bundle): Float = worth(farm, b) / refCash(listPrice(id))

    /// The cash of the regular cash pack at this price, else the price in dollars at 50.5 cash each.
    fun refCash(price: String): Int =
        Content.cashPacks.firstOrNull { !it.special && it.price == price }?.cash
            ?: Math.round(Store.dollars(price) * 50.5f)

    /// The advertised discount, in percent, of a pack worth x times its list price.
    fun savePct(x: Float): Int = Math.round((1.0f - 1.0f / x) * 100.0f)

    fun sold(id: String): Boolean =
        !Host.platform.hasStore || Host.platform.price(id) != null

    fun starterBundle(farm: Farm): Bundle =
        make(farm, listPrice(STARTER), STARTER_X, 0.4f, 0.2f)

    /**
     * The week turns over whenever localDay + 3 reaches a multiple of 7, and weekEnds uses the
     * same shift so the two agree.
     */
    fun week(now: Long): Long = Math.floorDiv(Market.localDay(now) + 3, 7L)

    /// The end of the current week, at local midnight.
    fun weekEnds(now: Long): Long =
        (7 - Math.floorMod(Market.localDay(now) + 3, 7L)) * 86400000L + now -
            Math.floorMod(now + TimeZone.getDefault().getOffset(now), 86400000L)

    fun weeklyBundle(farm: Farm, now: Long): Bundle {
        val (cashShare, toolShare) = WEEKLY_MIX[weeklyMix(now)]
        return make(farm, listPrice(WEEKLY), WEEKLY_X, cashShare, toolShare)
    }

    /**
     * floorMod keeps the index within 0 until WEEKLY_MIX.size, even for a negative week.
     */
    fun weeklyMix(now: Long): Int = Math.floorMod(week(now), WEEKLY_MIX.size.toLong()).toInt()

    fun weeklyOnSale(farm: Farm, now: Long): Boolean =
        farm.tutorial >= 99 && farm.weeklyBought != week(now) &&
            farm.events.packOnSale(now) == null && megaOnSale(farm, now) == null

    /// A bundle's value in cash: its cash, its tools at tool cash, and its coins.
    fun worth(farm: Farm, b: Bundle): Float {
        val toolItems = tools.size * b.tools
        val cashValue = (Content.toolCash * toolItems + b.cash).toFloat()
        // Coins are divided back by the make rate, so after rounding mult comes out close to, but
        // not exactly, the x used in make.
        return b.coins / coinsPerCash(farm) + cashValue
    }

    /// The running Halloween festival and its id, while packs are on, the tutorial is done
    /// and its pack is not bought yet.
    fun halloweenOnSale(farm: Farm, now: Long): Pair<Festival, String>? {
        if (!Events.packsOn || farm.tutorial < 99) return null
        val run = farm.events.running("halloween", now) ?: return null
        // Each Halloween festival run, keyed by its id, can be bought once.
        if ("${run.second}$HALLOWEEN_KEY" in farm.events.packsBought) return null
        return run
    }
}
