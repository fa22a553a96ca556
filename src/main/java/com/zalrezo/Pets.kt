package com.zalrezo

import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.JsonWriter

/*Pets wander around the farm's pet_house: at most two, adopted only while a house is active.
The same class keeps the fishing casts, which refill one every CAST_MS up to MAX_CASTS.*/
class Pets(private val farm: Farm) {
    companion object {
        const val MAX_CASTS = 5
        const val CAST_MS = 20 * 60_000L
        const val FISH_LEVEL = 8
        const val SPEED = 0.55f
        const val GIFT_MS = 2 * 60 * 60_000L
        const val HOUSE = "pet_house"
        const val ADOPT_CASH = 30

        /*Fish item ids with their catch weights.*/
        val FISH = listOf("carp" to 45, "tilapia" to 35, "catfish" to 15, "golden_koi" to 5)
    }
    var casts = MAX_CASTS
    var castAt = 0L
    val pets = arrayListOf<Pet>()

    /*Fishing spot: the land tile of the start area that borders water and lies nearest to (44, 28),
    or null when there is none. Computed once.*/
    val spot: Pair<Int, Int>? by lazy {
        var best: Pair<Int, Int>? = null
        var bestD = Float.MAX_VALUE
        for (tx in 40..58) for (ty in 16..30) {
            if (!WorldMap.isLand(tx, ty) || !WorldMap.inStart(tx, ty)) continue
            // Terrain 0 is water.
            val water = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1).any { (dx, dy) -> WorldMap.terrainAt(tx + dx, ty + dy) == 0 }
            if (!water) continue
            val d = Math.hypot((tx - 44f).toDouble(), (ty - 28f).toDouble()).toFloat()
            if (d < bestD) {
                bestD = d
                best = tx to ty
            }
        }
        best
    }

    /*Picks one fish for a cast and puts it in the barn.
    @param quality    Cast quality; below 0.45 nothing bites, above 0.9 the golden koi is three times as likely.
    @return The fish id, or null on a miss or when there is no free space.*/
    fun land(quality: Float): String? {
        if (quality < 0.45f) return null
        val pool = FISH.filter { Content.item(it.first).level <= farm.level }
        val w = pool.map { if (it.first == "golden_koi") it.second * (if (quality > 0.9f) 3 else 1) else it.second }
        // Weighted pick: r falls in [0, sum) and each weight is subtracted until r goes negative.
        // At quality 0.95 with all four fish the weights are 45, 35, 15, 15 (sum 110), and r = 85
        // lands on catfish.
        var r = farm.rnd.nextInt(w.sum()); var idx = w.indexOfFirst { r -= it; r < 0 }
        // The roll comes before this check, so a full barn still draws a random number.
        if (farm.freeSpace() < 1) return null
        farm.add(pool[idx].first, 1)
        farm.addXp(Content.item(pool[idx].first).xp / 4 + 3)
        farm.bump("fish"); farm.events.earn(Clock.now(), "fish")
        return pool[idx].first
    }

    /*The first active pet house, or null while there is none.*/
    fun house(now: Long): Placed? = farm.placed.firstOrNull { it.type == HOUSE && it.active(now) }
    fun canAdopt(now: Long) = house(now) != null && pets.size < 2

    /*Moves the pets around the house; nothing moves while no house is active.*/
    fun update(dt: Float, now: Long) {
        val h = house(now) ?: return
//      Pets without a position yet start at the house.
        for (p in pets) {
            if (p.x == 0f && p.y == 0f) { p.x = h.x + 0.5f; p.y = h.y - 0.3f; p.tx = p.x; p.ty = p.y }
            if (p.joy > 0f) {
                p.joy -= dt; p.anim += dt * 4
                continue
            }
            val dx = p.tx - p.x; val dy = p.ty - p.y
            val d = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
            if (d < 0.02f) {
                p.wait -= dt; p.anim += dt * 2
                if (p.wait <= 0f) {
                    // Up to eight tries for a target within 2.6 tiles of the house centre. When
                    // none has a clear path, the old target stays and the pet waits again.
                    for (i in 0 until 8) {
                        val nx = h.x + 0.5f + MathUtils.random(-2.6f, 2.6f); val ny = h.y + 0.5f + MathUtils.random(-2.6f, 2.6f)
                        if (clearPath(p.x, p.y, nx, ny)) { p.tx = nx; p.ty = ny; break }
                    }
                    p.wait = MathUtils.random(2.5f, 6f)
                }
                continue
            }
            val step = SPEED * dt
            if (d <= step) { p.x = p.tx; p.y = p.ty }
            else { p.x += dx / d * step; p.y += dy / d * step }
            p.back = dy - dx > 0f
            p.flip = dx + dy < 0f
            p.anim += dt * 9
        }
    }

    /*Checks points every quarter tile along the way, end point included.*/
    private fun clearPath(x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
        val d = Math.hypot((x2 - x1).toDouble(), (y2 - y1).toDouble()).toFloat()
        // At least one sample, so a zero-length path still checks its end point. A 1-tile path is
        // sampled at 0.25, 0.5, 0.75 and 1; the start point is never checked.
        val n = (d / 0.25f).toInt().coerceAtLeast(1)
        for (i in 1..n) if (!open(x1 + (x2 - x1) * i / n, y1 + (y2 - y1) * i / n)) return false
        return true
    }

    /*A point is open when its tile is unlocked, not a road and not built on.*/
    private fun open(x: Float, y: Float): Boolean {
        // toInt() truncates toward zero, so -0.5 would land on tile 0; the sign checks keep such
        // points out.
        val tx = x.toInt(); val ty = y.toInt()
        return x >= 0f && y >= 0f && farm.unlocked(tx, ty) && !farm.isRoad(tx, ty) && farm.at(tx, ty) == null
    }

    fun hasGift(p: Pet, now: Long) = now >= p.giftAt

    /*What a pet brought: coins, or an item and its quantity.*/
    class Find(val coins: Int, val item: String?, val qty: Int)

    /*Pats the pet; when a gift is due it brings a barn tool, a producible crop or coins, and the next
    gift comes in two to three hours.
    @return What was brought, or null when the pet had nothing.*/
    fun pat(p: Pet, now: Long): Find? {
        p.joy = 1.4f
        if (!hasGift(p, now)) return null
        p.giftAt = now + GIFT_MS + farm.rnd.nextLong(60 * 60_000L)
        val r = farm.rnd.nextInt(10)
        val f = when {
            // A tool needs r == 0 and a one-in-three roll, 1 in 30 overall. A failed roll at r ==
            // 0 falls through to the crop branch.
            r == 0 && farm.rnd.nextInt(3) == 0 -> Find(0, Content.barnTools[farm.rnd.nextInt(Content.barnTools.size)], 1)
            r < 5 -> {
                val crops = farm.producible(now).filter { Content.crops.containsKey(it) }
                val c = crops.randomOrNull(farm.rnd)
                // Without a producible crop the pet brings coins instead, 40 at level 10.
                if (c != null) Find(0, c, 3) else Find(20 + farm.level * 2, null, 0)
            }
            else -> Find(20 + farm.level * 2, null, 0)
        }
        farm.coins += f.coins
        /**
         * Tools are added whatever the space; other items only when the barn has room for the
         * whole quantity. The Find is returned either way.
         */
        f.item?.let { if (Content.isItemCategory(it, "tool") || farm.freeSpace() >= f.qty) farm.add(it, f.qty) }
        farm.bump("pet_finds")
        return f
    }

    /*Cash is only touched when a slot actually opens, so a full house can never take the money
    for nothing.*/
    fun adopt(kind: String, now: Long): Result {
        val h = house(now) ?: return Result.Fail("no")
        if (pets.size >= 2) return Result.Fail("max")
        val cost = adoptCash()
        if (farm.cash < cost) return Result.Fail("cash", cost)
        farm.cash -= cost
        Track.spent(cost, "pets_adopt")
        pets += Pet(kind, I18n.get(if (kind == "dog") "pet.dog_name" else "pet.cat_name")).apply {
            x = h.x + 0.5f; y = h.y - 0.3f; tx = x; ty = y
            // The first gift comes after a third of GIFT_MS, which is 40 minutes.
            giftAt = now + GIFT_MS / 3
        }
        return Result.Ok
    }

    /*The first pet is free.*/
    fun adoptCash() = if (pets.isEmpty()) 0 else ADOPT_CASH

    /**
     * Uses the same 0.02 threshold as update(), so sprite choice and movement agree.
     */
    fun moving(p: Pet) = Math.hypot((p.tx - p.x).toDouble(), (p.ty - p.y).toDouble()).toFloat() >= 0.02f && p.joy <= 0f

    fun sprite(p: Pet) = when {
        // anim grows 4 per second in joy, 9 while walking and 2 while sitting. Joy frames
        // therefore swap every quarter second, and sit frames every second.
        p.joy > 0f -> "pet_${p.kind}_joy${p.anim.toInt() and 1}"
        moving(p) -> "pet_${p.kind}_${if (p.back) "b" else "f"}${p.anim.toInt() % 4}"
        else -> "pet_${p.kind}_sit${(p.anim * 0.5f).toInt() and 1}"
    }

    /*Credits however many casts have come due.*/
    fun tick(now: Long) {
        // castAt is when the next cast comes due; 0 means no refill is running. With castAt = T
        // and now = T + 45 min, casts at T, T + 20 and T + 40 are due, so n = 3 and castAt moves
        // to T + 60 min.
        if (casts < MAX_CASTS && castAt in 1..now) {
            val n = ((now - castAt) / CAST_MS).toInt() + 1
            casts = (casts + n).coerceAtMost(MAX_CASTS)
            // Reset to 0 once full, so the next cast() restarts the clock.
            castAt = if (casts >= MAX_CASTS) 0L else castAt + n * CAST_MS
        }
    }

    /*Uses up one cast; casting from a full stock starts the refill clock.*/
    fun cast(): Result {
        if (!fishingOpen()) return Result.Fail("level", FISH_LEVEL)
        if (casts <= 0) return Result.Fail("waiting")
        // Below full the running clock is left alone, so more casts do not push the next refill
        // back.
        if (casts == MAX_CASTS) castAt = Clock.now() + CAST_MS
        casts--
        return Result.Ok
    }

    fun fishingOpen() = farm.level >= FISH_LEVEL

    fun write(j: JsonWriter) {
        j.`object`("pets")
        j.set("casts", casts); j.set("castAt", castAt)
        j.array("list")
        for (p in pets) { j.`object`(); j.set("k", p.kind); j.set("n", p.name); j.set("g", p.giftAt); j.pop() }
        j.pop(); j.pop()
    }

    fun read(o: JsonValue?) {
        if (o == null) return
        // Missing keys give a full stock with no refill running.
        casts = o.getInt("casts", MAX_CASTS); castAt = o.getLong("castAt", 0)
        o.get("list")?.let {
            var c = it.child
            while (c != null) {
                pets += Pet(c.getString("k"), c.getString("n")).also { p -> p.giftAt = c.getLong("g", 0) }
                c = c.next
            }
        }
    }
}
