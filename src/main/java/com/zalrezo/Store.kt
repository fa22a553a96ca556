package com.zalrezo

import java.security.MessageDigest
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

// The shop catalogue: which products can be bought, what they cost, and what a purchase grants.
object Store {
    const val TIERS = 7

    // How many transaction keys a farm remembers to reject duplicate deliveries.
    const val KEEP_GRANTED = 50

    const val PASS = "farm_pass"
    // Monthly subscription.
    const val PASS_SUB = "farm_pass_monthly"
    const val BUILDER = "hire_builder"
    const val EVENT_PACK = "event_pack"
    const val SEASON = "season_pass"
    const val STARTER = "starter"
    const val SECOND = "second_offer"
    const val POPULAR = "cash_280"
    const val DEAR = 19.99f

    val SUBS = setOf(PASS_SUB)
    val ONCE = setOf(STARTER, SECOND)

    var devPrice: String? = null

    // On a platform with a store, these are offered only while that store lists a price for them.
    val CONSOLE_ONLY = setOf(
        "cash_1400", "cash_3800", "cash_8000",
        SECOND, EVENT_PACK, SEASON, PASS_SUB
    ) + Offers.IDS

    /**
     * The check time is always stored. Tracking fires only when membership changes.
     */
    private fun member(farm: Farm, on: Boolean, now: Long) {
        farm.passCheckedAt = now
        if (on == farm.passMember) return
        farm.passMember = on
        Track.ev(if (on) "pass_sub_on" else "pass_sub_off", "level" to farm.level)
        Track.prop("pass_member", if (on) "yes" else "no")
    }

    fun available(farm: Farm, id: String): Boolean {
        // Runs before the product rules, so a store without a price hides the product whatever the
        // farm state.
        if (id in CONSOLE_ONLY && Host.platform.hasStore && Host.platform.price(id) == null) return false
        return when (id) {
            STARTER -> farm.starterInShop(Clock.now()) && !Offers.sold("starter_499")
            SECOND -> farm.secondOpen(Clock.now())
            EVENT_PACK -> farm.events.packOnSale(Clock.now()) != null
            "starter_499" -> !farm.starterBought && farm.starterInShop(Clock.now())
            in Offers.LEVEL -> farm.levelPackOpen(Clock.now()) && Offers.levelProduct(farm.levelPackLevel) == id
            "event_mega_1999" -> Offers.megaOnSale(farm, Clock.now()) != null
            "weekly_pack_499" -> Offers.weeklyOnSale(farm, Clock.now())
            "halloween_699" -> Offers.halloweenOnSale(farm, Clock.now()) != null
            in ONCE -> id !in farm.bought
            // Capped at two extra builders.
            BUILDER -> farm.extraBuilders < 2
            // The one-off pass is hidden while the monthly subscription can be offered.
            PASS -> !farm.events.premium && !farm.member(Clock.now()) && !available(farm, PASS_SUB)
            PASS_SUB -> !farm.member(Clock.now())
            // Only while a season is open and its premium track is not yet bought.
            SEASON -> farm.season.open() && { farm.season.tick(Clock.now()); !farm.season.premium }()
            else -> true
        }
    }

    // The cheapest regular pack with at least the needed cash that can be bought now.
    fun packFor(farm: Farm, need: Int): Pack? = Content.cashPacks.filter { !it.special && it.cash >= need && available(farm, it.id) }.minByOrNull { it.cash }

    // Percent more value per dollar than the cheapest regular pack.
    fun bonus(p: Pack): Int {
        // With no regular pack there is no baseline, so there is no bonus.
        val base = Content.cashPacks.filter { !it.special }.minByOrNull { it.cash } ?: return 0
        // Adds tools as cash (toolCash per tool per barn tool) and compares cash per dollar with
        // the cheapest regular pack. With a base of 100 cash at $1.00, 600 cash at $5.00 gives 120
        // / 100 = 1.2, so 20.
        return Math.round((Content.toolCash * (Content.barnTools.size * p.tools) + p.cash) / dollars(p.price) / (base.cash / dollars(base.price)) * 100f) - 100
    }

    /**
     * A price that does not parse, or is zero, counts as 1 so it never divides by zero.
     */
    fun dollars(price: String) = price.filter { it.isDigit() || it == '.' }.toFloatOrNull()?.takeIf { it > 0 } ?: 1f

    fun ids(): List<String> =
        Content.cashPacks.map { it.id } + Content.coinPacks.map { it.id } + PASS + BUILDER + EVENT_PACK + SEASON + Offers.IDS

    fun listPrice(id: String): String = when (id) {
        PASS, PASS_SUB -> "$4.99"
        BUILDER -> "$2.99"
        SEASON -> "$9.99"
        EVENT_PACK, in Offers.IDS -> Offers.listPrice(id)
        else -> Content.cashPacks.find { it.id == id }?.price
            ?: Content.coinPacks.find { it.id == id }?.price
            ?: ""
    }

    /**
     * A dev price overrides the store price, and the list price is the last resort.
     */
    fun price(id: String): String = devPrice
        ?: Host.platform.price(id)
        ?: listPrice(id)

    /**
     * Unlike dollars, an unparseable price here gives 0.
     */
    fun usd(id: String): Double = listPrice(id).filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: 0.0

    // A fraction of a product's price, in the store's own currency when it is known, else in US dollars.
    fun worth(id: String, mult: Float): String {
        // A dev price skips the store currency, matching price().
        if (devPrice == null) Host.platform.priceMicros(id)?.let { (micros, iso) ->
            runCatching {
                // Rounded down to the currency's own smallest unit.
                val f = NumberFormat.getCurrencyInstance(Locale.getDefault())
                f.currency = Currency.getInstance(iso)
                f.maximumFractionDigits = f.currency.defaultFractionDigits
                val grain = Math.pow(10.0, f.maximumFractionDigits.toDouble())
                // A return inside runCatching returns from worth. An unknown ISO code or any other
                // failure falls through to the dollar price. For 4,990,000 micros in USD at 0.5:
                // 2.495 becomes floor(249.5) / 100 = 2.49.
                return f.format(Math.floor(micros / 1_000_000.0 * mult * grain) / grain)
            }
        }
        // Floors to cents. "$4.99" at 0.5 gives 2.49.
        val v = Math.floor(dollars(listPrice(id)) * mult * 100.0) / 100.0
        return "$" + "%.2f".format(Locale.US, v)
    }

    // Returns the granted (coins, cash, tools), or null when nothing was granted.
    fun grant(farm: Farm, id: String, now: Long, txId: String? = null): Triple<Int, Int, Int>? {
        // A transaction is credited only once; the last KEEP_GRANTED keys are remembered.
        if (txId != null) {
            val k = grantKey(id, txId)
            if (k in farm.granted) {
                Track.ev("iap_duplicate", "item_id" to id)
                return null
            }
            // The key is stored before delivery, so a replay is rejected even if this grant
            // returns null.
            farm.granted.add(k)
            // Removes from the front until at most KEEP_GRANTED keys remain.
            while (farm.granted.size > KEEP_GRANTED) farm.granted.remove(farm.granted.first())
        }
        farm.bought.add(id)
        farm.bump("purchases")
        // The first purchase opens the second offer for 72 hours.
        if (farm.stats["purchases"] == 1 && id != SECOND) farm.secondUntil = now + 259_200_000L
        val purchases = farm.stats["purchases"] ?: 1
        Track.ev("iap_delivered", "item_id" to id, "purchases" to purchases, "level" to farm.level, "value_usd" to usd(id), "screen_name" to Track.boughtFrom(id), "first" to if (purchases == 1) 1 else 0, "videos" to (farm.stats["videos"] ?: 0))
        Track.prop("payer", "yes")
        Track.prop("purchases", Track.band(purchases, Track.PURCHASE_BANDS))
        Content.cashPacks.find { it.id == id }?.let { farm.grantPack(it); return Triple(0, it.cash, it.tools) }
        Content.coinPacks.find { it.id == id }?.let { return Triple(farm.grantCoins(it), 0, 0) }
        // Ticks events first so premium applies to the current event state.
        if (id == PASS) { farm.events.tick(now); farm.events.premium = true; return Triple(0, 0, 0) }
        if (id == PASS_SUB) { farm.events.tick(now); member(farm, true, now); return Triple(0, 0, 0) }
        // The purchase is recorded even at the cap. Only the builder count stops at 2.
        if (id == BUILDER) { if (farm.extraBuilders < 2) farm.extraBuilders++; return Triple(0, 0, 0) }
        if (id == EVENT_PACK || id in Offers.IDS) {
            // The purchase is already counted and marked bought when this returns null.
            val g = Offers.grant(farm, id, now) ?: return null
            return Triple(g.coins, g.cash, g.tools)
        }
        if (id == SEASON) {
            farm.season.tick(now)
            farm.season.premium = true
            return Triple(0, 0, 0)
        }
        return null
    }

    // The once-per-transaction key: the last eight bytes of the SHA-256 of id and token, in hex.
    fun grantKey(id: String, token: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("$id:$token".toByteArray(Charsets.UTF_8))
            .takeLast(8)
            .joinToString("") { "%02x".format(it) }

    fun revoke(farm: Farm, id: String, coins: Int, cash: Int) {
        // Clamped at zero when the granted currency was already spent.
        farm.coins = kotlin.math.max(0, farm.coins - coins)
        farm.cash = kotlin.math.max(0, farm.cash - cash)
        when (id) {
            PASS -> farm.events.premium = false
            SEASON -> farm.season.premium = false
            BUILDER -> if (farm.extraBuilders > 0) farm.extraBuilders--
            PASS_SUB -> member(farm, false, Clock.now())
        }
        if (id in ONCE || id == "starter_499") farm.bought.remove(id) // once revoked, the offer may return
        Track.ev("iap_refunded", "item_id" to id, "level" to farm.level)
    }

    fun subIds() = SUBS.toList()

    // Membership from the platform's report of active subscriptions.
    fun subscriptions(farm: Farm, active: Set<String>, now: Long) {
        member(farm, PASS_SUB in active, now)
    }

    // Rank of a pack among the regular packs by cash, from 1 to TIERS.
    fun tier(p: Pack): Int =
        (Content.cashPacks.filter { !it.special }.sortedBy { it.cash }.indexOfLast { it.cash <= p.cash } + 1).coerceIn(1, TIERS)
}
