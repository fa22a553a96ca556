/*
 * Builds a per-day task list whose progress is the rise in a farm.stats counter since each task
 * was created. ensure must run before display or claims, so that a new local day replaces the
 * list. claim pays each finished task, and openChest pays once after all tasks are claimed. read
 * and write keep the baselines across reloads.
 */
package com.zalrezo

import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.JsonWriter
import kotlin.random.Random

/** Daily task plan with a chest reward once every task is claimed. */
class Plan(private val farm: Farm) {
    var day = -1L
    val tasks = ArrayList<PlanTask>()
    var chestClaimed = false

    /** Create today's tasks once, using today's old stat only as a fixed baseline. */
    fun ensure(wall: Long) {
        val d = Market.localDay(wall)
        if (day == d && tasks.isNotEmpty()) return
        day = d; tasks.clear(); chestClaimed = false
        // Choices are seeded from the farm seed and the day. The local base becomes each task's
        // coin reward, so level 10 pays 60.
        val r = Random(farm.seed * 7 + d); val lv = farm.level; val base = 20 + lv * 4
        // At level 10, harvest needs 17 crops and sent needs 3 orders.
        val easy = mutableListOf(
            PlanTask("harvest", "crops", 12 + lv / 2, statCount("harvest"), base),
            PlanTask("sent", "orders", 3 + lv / 12, statCount("sent"), base)
        )
        farm.producible(wall).filter { Content.recipeOf[it] != null && Content.item(it).cat == "good" }.toList().randomOrNull(r)?.let { item ->
            easy += PlanTask("make", item, if (Content.item(item).value < 40) 4 else 2, statCount("made:$item"), base)
        }
        (farm.placed.firstOrNull { it.def.animal != null && it.active(wall) }?.def?.animal?.product)?.let {
            easy += PlanTask("make", it, 6, statCount("made:$it"), base)
        }
        if (farm.market.open()) easy += PlanTask("market", "sold", 2, statCount("market_sold"), base)
        if (farm.market.open()) easy += PlanTask("helped", "friends", 1, statCount("helped"), base)
        if (farm.harborReady()) easy += PlanTask("crates", "boat", 3, statCount("crates"), base)
        // The first two entries always stay, and two of the optional ones are drawn at random, so
        // a plan holds two to four tasks.
        tasks += easy.take(2)
        tasks += easy.drop(2).shuffled(r).take(2)
    }

    /**
     * Unknown kinds read as 0. For example, base 30, stat 41 and need 12 give 11, and a stat below
     * base gives 0.
     */
    fun progress(t: PlanTask) = ((statKey(t)?.let { farm.stats[it] } ?: 0) - t.base).coerceIn(0, t.need)
    fun chestReady() = !chestClaimed && tasks.isNotEmpty() && tasks.all { it.claimed }

    /**
     * claimed is set before the coins and the level + 5 XP are granted.
     */
    fun claim(t: PlanTask): Result =
        if (t.claimed) Result.Fail("ready")
        else if (!done(t)) Result.Fail("waiting")
        else { t.claimed = true; farm.events.earn(Clock.now(), "task"); farm.coins += t.coins; farm.addXp(farm.level + 5); Result.Ok }

    fun done(t: PlanTask) = progress(t) >= t.need
    fun claimable() = tasks.count { !it.claimed && done(it) } + if (chestReady()) 1 else 0
    fun chestCoins() = 100 + farm.level * 15
    val chestCash: Int get() = 1

    fun openChest(): String? {
        if (!chestReady()) return null
        chestClaimed = true; farm.events.earn(Clock.now(), "chest"); farm.coins += chestCoins(); farm.earnCash(chestCash, "plan_chest")
        // Seeding with the day picks the same tool all day, and barnTools must be non-empty.
        val tool = Content.barnTools[Random(day).nextInt(0, Content.barnTools.size)]
        farm.add(tool, 1)
        return tool
    }

    private fun statKey(t: PlanTask) = when (t.kind) {
        "make" -> "made:${t.target}"
        "sent" -> "sent"
        "market" -> "market_sold"
        "crates" -> "crates"
        "helped" -> "helped"
        "harvest" -> "harvest"
        else -> null
    }

    private fun statCount(key: String) = farm.stats[key] ?: 0

    fun read(j: JsonValue?) {
        if (j == null) return
        day = j.getLong("day", -1L); chestClaimed = j.getBoolean("chest", false)
        j["t"]?.let { n -> var c = n.child; while (c != null) {
            val g = c.getString("g")
            // Make tasks whose item is not in Content.items are dropped, and an emptied list makes
            // ensure rebuild that day's plan.
            if (c.getString("k") != "make" || g in Content.items)
                tasks += PlanTask(c.getString("k"), g, c.getInt("n"), c.getInt("b"), c.getInt("c"), c.getBoolean("d", false))
            c = c.next
        } }
    }

    fun write(w: JsonWriter) {
        // The two pops close the task array, then the plan object.
        w.`object`("plan"); w["day"] = day; w["chest"] = chestClaimed; w.array("t")
        tasks.forEach { t -> w.`object`(); w["k"] = t.kind; w["g"] = t.target; w["n"] = t.need
            w["b"] = t.base; w["c"] = t.coins; w["d"] = t.claimed; w.pop() }
        w.pop(); w.pop()
    }
}
