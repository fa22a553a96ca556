package com.zalrezo

import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.JsonWriter

class Stickers(private val farm: Farm) {

    val have = HashSet<String>()            // stickers held
    val claimed = HashSet<String>()         // book pages already paid out
    var stars = 0                           // earned from duplicates, spent on buying stickers
    var today = 0                           // free grants since the local day rolled
    var day = -1L                           // the local day "today" counts from
    // Stickers handed out, "*" for a duplicate turned into a star.
    val dropped = ArrayList<String>()

    /** Free sticker grants still left for the current local day. */
    fun freeLeft(now: Long): Int {
        // Roll first so a count left from an earlier day never blocks today's grants.
        rollDay(now)
        // Clamped so an over-cap count reads 0, not a negative number.
        return (FREE_A_DAY - today).coerceAtLeast(0)
    }

    /** Grants one sticker for watching a video, outside the daily cap. */
    fun fromVideo(): String = give()

    /** Rolls for a free sticker when an action listed in CHANCE is done. */
    fun onDoing(now: Long, what: String) {
        // Below LEVEL no free rolls happen; fromVideo has no level check.
        if (farm.level < LEVEL) return
        val odds = CHANCE[what] ?: return
        if (freeLeft(now) <= 0) return
        // nextFloat stays below 1, so odds of 1.0 always grant.
        if (farm.rnd.nextFloat() >= odds) return
        // Counted only when a sticker is actually given; fromVideo never touches this cap.
        today++
        give()
    }

    internal fun give(): String {
        val open = openPages()
        // With no page open yet, draw from the first page.
        val pool = (if (open.isEmpty()) listOf(PAGES.first()) else open).flatMap { it.stickers }
        // Empty when every pooled sticker is held; the draw is then always a duplicate.
        val missing = pool.filter { it !in have }
        // Lean toward missing stickers; a duplicate becomes a star.
        val id = if (missing.isNotEmpty() && farm.rnd.nextFloat() < MISSING_BIAS)
            // Example: with 2 of 6 missing, a new sticker comes with chance 0.6 + 0.4 × 2/6 ≈
            // 0.73.
            missing[farm.rnd.nextInt(missing.size)]
        else pool[farm.rnd.nextInt(pool.size)]
        // Callers get "*" rather than the id for a duplicate.
        val got = if (id in have) { stars++; "*" } else { have.add(id); id }
        dropped.add(got)
        farm.bump("stickers")
        return got
    }

    /** Buys a sticker not yet held, on an open page, for stars. */
    fun buy(id: String): Result {
        val page = PAGES.find { id in it.stickers } ?: return Result.Fail("no")
        // The failure carries the level needed to open the page.
        if (!open(page)) return Result.Fail("level", page.level)
        if (id in have) return Result.Fail("ready")
        if (stars < STAR_PRICE) return Result.Fail("no")
        // Stars are taken only after every check passes; a failed buy costs nothing.
        stars -= STAR_PRICE
        have.add(id)
        return Result.Ok
    }

    /**
     * True when some open page is full and unpaid; full pages that are not yet open don't count.
     */
    fun anyClaimable(): Boolean = PAGES.any { open(it) && claimable(it) }

    fun claim(p: StickerPage): StickerPage? {
        // Each page pays out once; later calls return null.
        if (!open(p) || !claimable(p)) return null
        claimed.add(p.id)
        farm.coins += p.coins
        farm.earnCash(p.cash, "sticker_page")
        // A page with a decor grants one free build of it.
        p.decor?.let { farm.freeBuilds[it] = (farm.freeBuilds[it] ?: 0) + 1 }
        farm.addXp(p.xp)
        Track.ev("sticker_page", "page" to p.id, "level" to farm.level)
        return p
    }

    fun open(p: StickerPage) = farm.level >= p.level
    fun complete(p: StickerPage) = count(p) == p.stickers.size
    fun claimable(p: StickerPage) = complete(p) && p.id !in claimed
    fun count(p: StickerPage) = p.stickers.count { it in have }
    fun openPages() = PAGES.filter { open(it) }

    /** Resets the daily count when the local day changes. */
    private fun rollDay(now: Long) { val d = Market.localDay(now); if (d != day) { day = d; today = 0 } }

    fun read(v: JsonValue?) {
        if (v == null) return
        // Ids on no page are dropped on load; claimed ids are kept as stored.
        v.get("have")?.forEach { s -> if (PAGES.any { s.asString() in it.stickers }) have.add(s.asString()) }
        v.get("claimed")?.forEach { s -> claimed.add(s.asString()) }
        stars = v.getInt("stars", 0)
        day = v.getLong("day", -1L)
        today = v.getInt("today", 0)
    }

    fun write(w: JsonWriter) {
        w.`object`("stickers")
        // Only have, claimed, stars, day and today are saved; dropped starts empty each run.
        w.array("have"); have.forEach { w.value(it) }; w.pop()
        w.array("claimed"); claimed.forEach { w.value(it) }; w.pop()
        w.set("stars", stars)
        w.set("day", day)
        w.set("today", today)
        w.pop()
    }

    companion object {
        const val LEVEL = 5   // player level at which free stickers start dropping
        // Chance of a free sticker per action.
        val CHANCE = mapOf(
            "order" to 0.25f, "crate" to 0.25f, "task" to 0.5f,
            "chest" to 1.0f, "sale" to 0.1f, "help" to 0.2f, "fish" to 0.1f, "harvest" to 0.02f,
        )
        const val FREE_A_DAY = 8          // free sticker grants per local day
        const val STAR_PRICE = 5          // stars per bought sticker
        const val MISSING_BIAS = 0.6f     // chance to draw from the missing stickers first

        /**
         * The first page is the draw pool before any page opens; its level 5 matches LEVEL.
         */
        val PAGES = listOf(
            StickerPage("farm", 5, listOf("wheat", "corn", "carrot", "milk", "egg", "bread"),
                coins = 300, cash = 2, xp = 60),
            StickerPage("bakery", 15,
                listOf("cookies", "sugar", "corn_bread", "syrup", "apple_pie", "raspberry_muffin"),
                coins = 1300, cash = 2, xp = 180),
            StickerPage("dairy", 20,
                listOf("cream", "butter", "cheese", "yogurt", "goat_milk", "goat_cheese"),
                coins = 1700, cash = 3, xp = 250),
            StickerPage("orchard", 22,
                listOf("apple", "strawberry", "raspberry", "cherry", "cherry_tart", "lemon"),
                coins = 1900, cash = 3, xp = 280),
            StickerPage("treasure", 28,
                listOf("jade_vase", "sun_amulet", "stone_mask", "golden_idol", "gold_bar", "platinum_bar"),
                coins = 2400, cash = 4, xp = 350),
            StickerPage("sea", 29,
                listOf("carp", "tilapia", "golden_koi", "catfish", "pearl_shell", "coral_branch", "bottle_note"),
                coins = 2500, cash = 4, xp = 370),
            StickerPage("sweets", 39,
                listOf("ice_cream", "popsicle", "cake", "donut", "sundae", "chocolate", "lollipop"),
                coins = 3400, cash = 5, xp = 500),
            StickerPage("workshop", 50,
                listOf("fabric", "yarn", "tshirt", "sweater", "hat", "kite", "teddy", "sneakers"),
                coins = 4500, cash = 6, xp = 650),
            StickerPage("cafe", 57,
                listOf("omelette", "pancakes", "waffles", "green_tea", "milk_tea", "fried_rice", "noodles"),
                coins = 5200, cash = 7, xp = 740),
            StickerPage("bistro", 75,
                listOf("pear_smoothie", "hotdog", "corn_dog", "brie", "coffee", "latte", "cheese_platter", "mocha"),
                coins = 7000, cash = 8, xp = 950),
            StickerPage("blossom", 89,
                listOf("lavender", "vanilla", "pear", "blueberry", "bouquet", "flower_crown", "plum", "lavender_sachet"),
                coins = 8400, cash = 10, xp = 1150),
            // The last page also grants a free decor.
            StickerPage("feast", 99,
                listOf("truffle_risotto", "macarons", "pizza", "pasta", "festival_cake",
                    "choco_strawberries", "picnic_hamper", "wedding_cake"),
                coins = 9500, cash = 12, xp = 1300, decor = "hot_air_balloon"),
        )
    }
}
