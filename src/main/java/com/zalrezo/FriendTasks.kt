/*
 * Keeps a daily set of friend tasks for a farm, each measured against one farm stat, plus a chest
 * that unlocks once every task is claimed. ensure must run first each day: it records each stat's
 * current value as the task's base, so progress counts only what happens after that. claim and
 * openChest pay into the farm, and write and read carry the tasks, day and chest flag through
 * JSON.
 */
package com.zalrezo

import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.JsonWriter
import kotlin.random.Random

class FriendTasks(private val farm: Farm) {
    var day: Long = -1L; var chestClaimed = false
    val tasks = ArrayList<PlanTask>()
    val chestCash get() = 2

    /** Rebuilds the friend tasks once per local day: two fixed tasks plus picks
     *  from a seed-shuffled pool, one per kind, up to four in total. */
    fun ensure(now: Long, friends: Int) {
        // Skips only when the day matches and tasks exist, so an empty list left by read is
        // rebuilt for the same day.
        val day = Market.localDay(now); if (day == this.day && tasks.isNotEmpty()) return
        this.day = day; tasks.clear(); chestClaimed = false
        // Seeding with the farm seed and the day gives the same shuffle on any rebuild within that
        // day.
        val r = Random(farm.seed * 13 + day)
        // At level 10 this is 65 coins; helped pays 75 and crates_friend 85.
        val coins = farm.level * 4 + 25
        tasks += PlanTask("hands", "", if (farm.level >= 15) 8 else 5, ensureStat(this, HANDS), coins)
        tasks += PlanTask("fr_visits", "", 3, ensureStat(this, VISITS), coins)
        val pool = ArrayList<PlanTask>()
        pool += PlanTask("likes", "", 3, ensureStat(this, LIKES), coins)
        pool += PlanTask("helped", "", 2, ensureStat(this, REQUESTS), farm.level * 4 + 35)
        // Gift need is capped by the friend count: with one friend the need is 1.
        if (friends > 0) { pool += PlanTask("gifts_sent", "", minOf(3, friends), ensureStat(this, GIFTS), coins)
            pool += PlanTask("gifts_sent", "", minOf(3, friends), ensureStat(this, GIFTS), coins)
            if (farm.harborReady()) pool += PlanTask("crates_friend", "", 1, ensureStat(this, CRATES), farm.level * 4 + 45) }
        pool += PlanTask("inv_share", "", 1, ensureStat(this, SHARE), coins)
        // The kind check keeps one task per kind, so the two gifts entries yield at most one task,
        // and the two fixed tasks always fill two of the four places.
        for (t in pool.shuffled(r)) if (tasks.size < 4 && tasks.none { it.kind == t.kind }) tasks += t
    }

    private fun ensureStat(t: FriendTasks, key: String) = t.farm.stats[key] ?: 0
    fun progress(t: PlanTask): Int {
        val current = farm.stats[t.kind] ?: 0
        // Example: stat 7, base 5, need 3 gives 2; a stat below base gives 0, and one far above
        // gives 3.
        return (current - t.base).coerceIn(0, t.need)
    }
    fun done(t: PlanTask) = progress(t) >= t.need
    /**
     * An empty list never readies the chest, since tasks must exist and all be claimed.
     */
    fun chestReady() = !chestClaimed && tasks.isNotEmpty() && tasks.all { it.claimed }
    /** Tasks ready to claim, plus one for the chest when it can be opened. */
    fun claimable() = tasks.count { !it.claimed && done(it) } + (if (chestReady()) 1 else 0)
    fun chestCoins(): Int = 150 + farm.level * 15

    fun claim(t: PlanTask): Result {
        // Fails without paying out if the task is already claimed or not yet done.
        if (t.claimed) return Result.Fail("ready"); if (!done(t)) return Result.Fail("waiting")
        t.claimed = true
        farm.coins += t.coins
        // At level 10 this grants 10 XP.
        farm.addXp(5 + farm.level / 2)
        farm.events.earn(Clock.now(), "task")
        Track.ev("friend_task", "kind" to t.kind); return Result.Ok
    }

    fun openChest(): String? {
        if (!chestReady()) return null; chestClaimed = true
        farm.coins += chestCoins()
        farm.earnCash(chestCash, "friend_chest")
        // Seeding with the seed and the day picks the same tool for a given day.
        val pool = Content.barnTools; val tool = pool[Random(farm.seed + day * 3).nextInt(0, pool.size)]
        farm.add(tool, 1); farm.events.earn(Clock.now(), "chest")
        Track.ev("friend_chest"); return tool
    }

    fun write(w: JsonWriter) {
        // Writes an object named ftasks holding day, chest and an array t of task objects, using
        // the short keys that read expects.
        w.`object`("ftasks"); w.set("day", day); w.set("chest", chestClaimed)
        w.array("t")
        for (t in tasks) { w.`object`(); w.set("k", t.kind); w.set("n", t.need); w.set("b", t.base); w.set("c", t.coins)
            w.set("d", t.claimed); w.pop() }
        w.pop(); w.pop()
    }

    fun read(v: JsonValue?) {
        v ?: return
        day = v.getLong("day", -1L)
        chestClaimed = v.getBoolean("chest", false)
        v.get("t")?.let { c -> var k = c.child
            while (k != null) {
                // Entries of unknown kind are dropped; the rest are appended to the current list.
                if (k.getString("k") in KINDS) tasks += PlanTask(k.getString("k"), "", k.getInt("n"), k.getInt("b"),
                    k.getInt("c"), k.getBoolean("d", false))
                k = k.next } }
    }

    companion object {
        const val HANDS = "hands"; const val VISITS = "fr_visits"; const val LIKES = "likes"
        const val GIFTS = "gifts_sent"; const val CRATES = "crates_friend"
        const val REQUESTS = "helped"; const val SHARE = "inv_share"
        val KINDS = listOf(HANDS, VISITS, LIKES, GIFTS, CRATES, REQUESTS, SHARE)
        fun icon(kind: String) = when (kind) {
            HANDS -> "ui_hand"; VISITS -> "ui_friends"; LIKES -> "icon_heart"; GIFTS -> "ui_gift_box"
            CRATES -> "boat"; REQUESTS -> "ui_people"; else -> "ui_megaphone"
        }
    }
}
