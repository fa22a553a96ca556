package com.zalrezo

import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.JsonWriter
import kotlin.math.max

/**
 * Helping hands between neighbours: lending a hand on a friend's tile, and
 * taking in the hands friends lent on this farm.
 */
class Hands(private val farm: Farm) {

    private var day = -1L

    /** Hands lent today, per friend key. Cleared by [roll] on a new local day. */
    private val lent = HashMap<String, Int>()

    /**
     * Placed ids already helped today, as "<friendKey>:<placedId>". One
     * lend per tile per friend per day. Persisted with the rest.
     */
    private val done = HashSet<String>()

    /** Hands received today, per sending uid. */
    private val received = HashMap<String, Int>()

    /**
     * Helps lent to each neighbour, keyed by uid, waiting to be sent.
     * Persisted until then.
     */
    val outbox = LinkedHashMap<String, ArrayList<Assist>>()

    private fun roll(now: Long) {
        val d = Market.localDay(now)
        // A new local day clears all daily tallies. Since day starts at -1, the first call always
        // rolls.
        if (d == day) return
        day = d
        lent.clear(); done.clear()
        received.clear()
        paidToday = 0
    }

    /**
     * What a tile is asking for: the hand you could lend, or null when
     * there is nothing to do:
     *  - ripe crop -> harvest
     *  - growing crop -> water
     *  - withered orchard -> revive
     *  - ripe orchard -> pick
     *  - ready animal -> collect; running maker job -> speed
     */
    fun offer(p: Placed, now: Long): String? {
        // An inactive tile never offers anything. A field is tested before the orchard check, so
        // it is never treated as an orchard.
        if (!p.active(now)) return null
        return when {
            p.def.isField -> when {
                p.crop == null -> null
                p.isRipe(now) -> HARVEST
                else -> WATER
            }
            p.isOrchard -> when {
                p.withered() -> REVIVE
                p.isRipe(now) -> PICK
                else -> null
            }
            p.def.animal != null -> if (p.animals.any { it.ready(now) }) COLLECT else null
            p.def.makes -> if (p.jobs.any { it.endAt > now }) SPEED else null
            else -> null
        }
    }

    /**
     * Applies a hand a neighbour lent on this farm. The tile is looked up
     * by id and checked against the assist's kind, item and stamp. Returns
     * whether anything actually happened.
     */
    private fun apply(a: Assist, now: Long, t: Thanks): Boolean {
        val p = farm.byId(a.id) ?: return false
        if (!p.active(now)) return false
        when (a.kind) {
            HARVEST -> {
                if (!p.def.isField || p.crop != a.item
                    || p.plantedAt > a.stamp || !p.isRipe(now)) return false
                // The yield is measured as the stock difference, so whatever harvest actually
                // added is what gets thanked.
                val had = farm.count(a.item)
                if (farm.harvest(p, now) !is Result.Ok) return false
                applyGot(t, a.item, farm.count(a.item) - had)
            }
            WATER -> {
                // Only while the same planting is still growing.
                if (!p.def.isField || p.crop != a.item
                    || p.plantedAt > a.stamp || p.isRipe(now)) return false
                p.plantedAt -= waterCut(p, now)
            }
            PICK -> {
                if (!p.isOrchard || p.crop != a.item
                    || p.plantedAt > a.stamp || !p.isRipe(now)) return false
                val had = farm.count(a.item)
                if (farm.pick(p, now) !is Result.Ok) return false
                applyGot(t, a.item, farm.count(a.item) - had)
            }
            REVIVE -> {
                if (!p.withered()) return false
                p.picks = 0
                farm.startFruit(p, now)
                farm.bump("revived")
            }
            COLLECT -> {
                val slot = p.animals.getOrNull(a.index) ?: return false
                // A readyAt later than the stamp means a newer cycle than the one the hand was
                // lent for, so it is rejected.
                if (!slot.ready(now) || slot.readyAt > a.stamp) return false
                if (farm.collectAnimal(p, a.index, now) !is Result.Ok) return false
                applyGot(t, p.def.animal!!.product, 1)
            }
            SPEED -> {
                val live = p.jobs.filter { it.endAt > now }
                val j = live.minByOrNull { it.endAt } ?: return false
                // An endAt later than the stamp means a newer job than the one the hand was lent
                // for, so it is rejected.
                if (j.product != a.item || j.endAt > a.stamp) return false
                val cut = speedCut(j, now)
                // Start and end move together, so each job keeps its span. Every running job
                // shifts by the cut sized on the soonest one.
                for (k in live) { k.endAt -= cut; k.startAt -= cut }
                farm.update(now)
            }
            else -> return false
        }
        return true
    }

    private fun applyGot(t: Thanks, item: String, n: Int) {
        t.items[item] = (t.items[item] ?: 0) + n
    }

    companion object {
        const val REVIVE = "revive"
        const val PICK = "pick"
        const val COLLECT = "collect"
        const val SPEED = "speed"
        const val WATER = "water"
        const val HARVEST = "harvest"
        val KINDS: List<String> = listOf(HARVEST, WATER, PICK, REVIVE, COLLECT, SPEED)

        const val PER_FRIEND = 5

        /** The daily ceiling on paid lends, summed over all friends. */
        const val PAID_PER_DAY = 25
    }

    /** Paid lends already given out today. Reset by [roll] with the rest. */
    var paidToday = 0
        private set

    /** Hands this friend can still lend today. */
    fun left(key: String, now: Long): Int {
        roll(now)
        return (PER_FRIEND - (lent[key] ?: 0)).coerceAtLeast(0)
    }

    fun lentToday(key: String, now: Long): Int {
        roll(now)
        return lent[key] ?: 0
    }

    /** Coins paid for one lent hand, growing with the farm level. */
    fun coins(): Int = 4 + farm.level / 2

    /**
     * Lends a hand on a friend's tile: does the offered work on their tile,
     * queues it for the friend's uid, grows the bond and, while under
     * [PAID_PER_DAY], pays coins and xp as (coins, xp). Returns null when the
     * tile offers nothing, the friend has no hand left or the tile was
     * already helped today.
     */
    fun lend(t: TownRef, town: Farm, p: Placed, now: Long): Pair<Int, Int>? {
        roll(now)
        val kind = offer(p, now) ?: return null
        if (left(t.key, now) <= 0) return null
        // The tile is marked done only after the hand check passes, so a friend with no hands left
        // never uses up a tile. The tile stays marked even if the work below does nothing.
        if (!done.add("${t.key}:${p.id}")) return null   // this tile was already helped today
        lent[t.key] = (lent[t.key] ?: 0) + 1

        // Do the work on their tile and note what it was.
        val item: String
        val stamp: Long
        val index: Int
        when (kind) {
            HARVEST -> {
                item = p.crop!!; stamp = p.plantedAt; index = 0
                p.lastCrop = p.crop; p.crop = null; p.growMs = 0
            }
            WATER -> {
                // The stamp is read before the cut. The receiver rejects any planting whose
                // plantedAt is later than the stamp, and its own cut only lowers plantedAt, so the
                // same planting still matches.
                item = p.crop!!; stamp = p.plantedAt; index = 0
                val cut = waterCut(p, now)
                p.plantedAt -= cut            // ripeness moves up
            }
            PICK -> {
                item = p.crop!!; stamp = p.plantedAt; index = 0
                // Picking restarts the fruit timer from now.
                p.plantedAt = now
            }
            REVIVE -> {
                item = p.def.orchard!!.fruit; stamp = 0L; index = 0
                town.startFruit(p, now)
                p.picks = 0
            }
            SPEED -> {
                // the cut is sized on the soonest job and applied to every running one
                val j = p.jobs.filter { it.endAt > now }.minBy { it.endAt }
                item = j.product; stamp = j.endAt; index = 0
                val cut = speedCut(j, now)
                for (job in p.jobs) if (job.endAt > now) { job.endAt -= cut; job.startAt -= cut }
            }
            COLLECT -> {
                index = p.animals.indexOfFirst { it.ready(now) }
                item = p.def.animal!!.product; stamp = p.animals[index].readyAt
                // Zeroing fedAt and readyAt empties the slot of its ready product.
                p.animals[index].fedAt = 0; p.animals[index].readyAt = 0
            }
            else -> {
                item = ""; stamp = 0L; index = 0
            }
        }
        farm.friends.bonds.add(t.key, 2)
        farm.bump("hands")
        // Queue the assist for the friend's uid, if they have one.
        t.uid?.let { u ->
            outbox.getOrPut(u) { ArrayList() }.add(Assist(kind, p.id, item, stamp, index))
        }
        // Past today's ceiling the hand is still given, but pays nothing.
        if (paidToday >= PAID_PER_DAY) return Pair(0, 0)
        paidToday++
        val lv = farm.friends.bonds.level(t.key)
        // toInt truncates the bonus-scaled coins toward zero.
        val coins = (coins() * Bonds.bonus(lv)).toInt()
        val xp = if (lv >= 5) 3 else 2
        farm.coins += coins
        farm.addXp(xp)
        return Pair(coins, xp)
    }

    /**
     * The icon for the hand this friend could lend on the tile, or null
     * when there is none to lend.
     */
    fun icon(t: TownRef, p: Placed, now: Long): String? {
        // These are the same hand and tile checks lend makes, so an icon shows only where a lend
        // could proceed.
        if (left(t.key, now) <= 0 || helped(t.key, p, now)) return null
        return when (offer(p, now)) {
            PICK -> (p.def.orchard?.fruit)?.let { "icon_$it" }
            REVIVE -> "ui_hand"
            SPEED -> "ui_clock"
            WATER -> "ui_fx_drop"
            HARVEST -> "ui_sickle"
            COLLECT -> (p.def.animal?.product)?.let { "icon_$it" }
            else -> null
        }
    }

    /** Coins paid for a hand that no longer found anything to do. */
    fun lateCoins(): Int = 5 + farm.level / 2

    /**
     * Takes in the hands a neighbour lent on this farm, at most [PER_FRIEND]
     * a day from each. A hand that no longer applies pays [lateCoins] instead.
     */
    fun receive(from: String, name: String, face: String, acts: List<Assist>, now: Long): Thanks {
        roll(now)
        // Bonds are keyed as "u:<uid>", while received is keyed by the bare uid.
        val key = "u:$from"
        val t = Thanks(from, name, face)
        var worked = 0
        for (a in acts) {
            // received survives across calls within a day, so repeated notes from one sender still
            // stop at PER_FRIEND.
            if ((received[from] ?: 0) >= PER_FRIEND) break   // a note can't multiply the cap
            received[from] = (received[from] ?: 0) + 1
            worked++
            if (apply(a, now, t)) t.counts[a.kind] = (t.counts[a.kind] ?: 0) + 1
            else t.coins += lateCoins()
        }
        farm.coins += t.coins
        // The bond grows for every hand taken in, including late ones that only paid coins.
        farm.friends.bonds.add(key, 2 * worked)
        farm.bump("helped_by", t.total)
        return t
    }

    /** Time to take off a growing crop: a quarter of its growth, at least
     * two minutes, and never more than what is left until it ripens. */
    private fun waterCut(p: Placed, now: Long): Long {
        val total = if (p.growMs > 0) p.growMs.toLong()
        else ((p.crop?.let { Content.crops[it]?.minutes } ?: 0f) * 60_000).toLong()
        // For a 40-minute crop with no growMs, total is 2,400,000 ms, and a quarter gives 600,000
        // (ten minutes). A 4-minute crop gets 60,000 raised to the 120,000 floor. The result is
        // then capped at the time left until ripe.
        return max(total / 4, 2 * 60_000L).coerceAtMost((p.ripeAt() - now).coerceAtLeast(0))
    }

    /** A quarter of the job, but never less than five minutes, and never
     * more than the time is actually left. */
    private fun speedCut(j: Job, now: Long): Long {
        val span = j.endAt - j.startAt
        // For a 60-minute job the cut is 15 minutes. For a 12-minute job, 3 minutes is raised to
        // 5. The cut is then capped at the time remaining, and never goes below zero.
        return minOf(max(span / 4, 5 * 60_000L), (j.endAt - now).coerceAtLeast(0))
    }

    fun helped(key: String, p: Placed, now: Long): Boolean {
        roll(now)
        return "$key:${p.id}" in done
    }

    /**
     * The key names here ("got" for received, "out" for outbox, "paid") must match what read looks
     * up.
     */
    fun write(w: JsonWriter) {
        w.`object`("hands")
        w.set("day", day)
        w.set("paid", paidToday)
        w.`object`("lent"); for ((k, n) in lent) w.set(k, n); w.pop()
        w.array("done"); for (k in done) w.value(k); w.pop()
        w.`object`("got"); for ((u, n) in received) w.set(u, n); w.pop()
        w.`object`("out")
        for ((u, l) in outbox) {
            w.array(u); for (a in l) w.value(a.code()); w.pop()
        }
        w.pop()
        w.pop()
    }

    fun read(v: JsonValue?) {
        v ?: return
        day = v.getLong("day", -1L)
        paidToday = v.getInt("paid", 0)
        v.get("lent")?.let { lv -> for (e in lv) lent[e.name] = e.asInt() }
        v.get("done")?.let { dv -> for (e in dv) done.add(e.asString()) }
        v.get("got")?.let { gv -> for (e in gv) received[e.name] = e.asInt() }
        v.get("out")?.let { ov ->
            for (e in ov) {
                // Codes that Assist.parse cannot read are dropped, not kept as nulls.
                outbox[e.name] = ArrayList(e.mapNotNull { s -> Assist.parse(s.asString()) })
            }
        }
    }
}
