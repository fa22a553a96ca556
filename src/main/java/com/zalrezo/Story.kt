/*
 * Tracks a farmer's progress through an ordered list of story chapters and tiered achievements,
 * and pays their rewards into the Farm. A chapter's progress is read live from the farm according
 * to its kind and capped at its need. claim() advances the chapter counter, which is also the
 * index into CHAPTERS. Achievements compare a farm stat with the next unpaid tier, and the tiers
 * paid so far are kept in achieved. Both the counter and that map round-trip through a nested
 * "story" JSON object.
 */
package com.zalrezo

import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.JsonWriter
import kotlin.math.min

class Story(private val farm: Farm) {
    /**
     * Also the index of the chapter in progress; once it reaches CHAPTERS.size, current() returns
     * null.
     */
    var chapter = 0                                  // claimed count
    val achieved = HashMap<String, Int>()            // achievement id → tiers claimed

    /** The chapter the farmer is working on, null past the last. */
    fun current(): Chapter? = CHAPTERS.getOrElse(chapter) { null }

    /**
     * The yes/no kinds give 1 or 0, so their need is 1. An unknown kind always gives 0.
     */
    fun value(c: Chapter, now: Long): Int = when (c.kind) {
        "pop" -> farm.popNow(now)
        "stat" -> farm.stats[c.target] ?: 0
        "built" -> if (farm.placed.any { it.type == c.target && it.active(now) }) 1 else 0
        "beauty" -> farm.beautyStars(now)
        "restored" -> if (farm.find(c.target)?.ruined == false) 1 else 0
        "zone" -> farm.ancientZone
        else -> 0
    }
    /**
     * Capped so progress never overshoots: a pop chapter needing 100 with 140 people reports 100.
     */
    fun progress(c: Chapter, now: Long): Int = min(c.need, value(c, now))
    fun ready(now: Long): Boolean { val c = current() ?: return false; return progress(c, now) >= c.need }

    /** Pay the current chapter, open the next, add its free decor if any.
     *  Returns the paid chapter. */
    fun claim(now: Long): Chapter? {
        val c = current() ?: return null
        if (progress(c, now) < c.need) return null
        // Incremented before the event and the XP, so both see the new count: the first claim logs
        // chapter 1 and adds 50 + 1*25 = 75 XP.
        chapter++
        farm.coins += c.coins
        farm.earnCash(c.cash, "story")
        Track.ev("chapter_done", "chapter" to chapter, "level" to farm.level)
        // Stacks with free builds of the same id already held.
        c.decor?.let { farm.freeBuilds[it] = (farm.freeBuilds[it] ?: 0) + 1 }
        farm.addXp(50 + chapter * 25)
        return c
    }

    // -- achievements ---------------------------------------------------
    fun count(a: Achievement): Int = farm.stats[a.stat] ?: 0
    fun claimed(a: Achievement): Int = achieved[a.id] ?: 0   // tiers already paid
    fun claimable(a: Achievement): Boolean {
        // The size check keeps tiers[n] in range once all tiers are paid. Example: harvest with
        // one tier paid and 1200 harvested gives n = 1, and 1200 >= 1000 is true.
        val n = claimed(a); return n < a.tiers.size && count(a) >= a.tiers[n]
    }
    /** Pay the next tier; returns the cash paid, 0 if not yet earned. */
    fun claimAchievement(a: Achievement): Int {
        if (!claimable(a)) return 0
        // Pays one tier per call, so a count past several thresholds needs several calls. cash is
        // indexed by tier position, so each cash array must be at least as long as its tiers.
        val n = claimed(a)
        achieved[a.id] = n + 1
        farm.earnCash(a.cash[n], "achievement")
        Track.ev("achievement", "id" to a.id, "tier" to n + 1)
        return a.cash[n]
    }
    /** Claimable achievements, plus one if the story chapter is ready. */
    fun pendingCount(now: Long): Int =
        ACHIEVEMENTS.count { claimable(it) } + (if (ready(now)) 1 else 0)

    // -- persistence ----------------------------------------------------
    fun write(w: JsonWriter) {
        w.`object`("story"); w.set("chapter", chapter)
        w.`object`("ach")
        for ((id, n) in achieved) w.set(id, n)
        // Closes "ach", then "story".
        w.pop(); w.pop()
    }
    fun read(v: JsonValue?) {
        // A missing section leaves the counter and the map as they were.
        if (v == null) return
        chapter = v.getInt("chapter", 0)
        // Walks the children as a linked list. Ids that are absent from the file keep their
        // current values.
        v.get("ach")?.let { c -> var ch = c.child; while (ch != null) { achieved[ch.name] = ch.asInt(); ch = ch.next } }
    }

    /**
     * A saved chapter counter indexes into CHAPTERS, so inserting or reordering entries changes
     * which goal a saved farm resumes at.
     */
    companion object {
        /** Achievement id → icon name. */
        val ICONS = mapOf(
            "harvest" to "icon_wheat", "orders" to "ui_balloon", "market" to "ui_market",
            "fish" to "icon_carp", "crates" to "boat", "help" to "ui_friends",
            "land" to "icon_shovel", "builder" to "ui_toolbox", "pets" to "pet_dog_sit0",
        )

        /** Goals with tiered thresholds; each tier is paid once. */
        val ACHIEVEMENTS = listOf(
            Achievement("harvest", "harvest", intArrayOf(100, 1000, 5000), intArrayOf(2, 5, 10)),
            Achievement("orders", "sent", intArrayOf(25, 250, 1000), intArrayOf(2, 5, 10)),
            Achievement("market", "market_sold", intArrayOf(10, 100, 500), intArrayOf(2, 5, 10)),
            Achievement("fish", "fish", intArrayOf(10, 100, 500), intArrayOf(2, 5, 10)),
            Achievement("crates", "crates", intArrayOf(20, 200, 1000), intArrayOf(2, 5, 10)),
            Achievement("help", "helped", intArrayOf(5, 50, 200), intArrayOf(2, 5, 10)),
            Achievement("land", "expand", intArrayOf(3, 10, 25), intArrayOf(3, 6, 12)),
            Achievement("builder", "built", intArrayOf(10, 50, 150), intArrayOf(2, 5, 10)),
            Achievement("pets", "pet_finds", intArrayOf(10, 100, 400), intArrayOf(2, 5, 10)),
        )

        /** Story chapters in order: each a goal with a coin and cash prize,
         *  some with a free decor build. */
        val CHAPTERS = listOf(
            Chapter("rosa", "pop", "", 100, 300, 3),
            Chapter("mia", "stat", "market_sold", 3, 400, 2),
            Chapter("leo", "stat", "crates", 10, 500, 3),
            Chapter("rosa", "beauty", "", 3, 600, 5),
            Chapter("tom", "zone", "", 1, 800, 5),
            Chapter("mia", "stat", "helped", 5, 700, 4),
            Chapter("rosa", "restored", "airport", 1, 1200, 8),
            Chapter("rosa", "pop", "", 1000, 2500, 15, decor = "golden_statue"),
            Chapter("leo", "built", "lighthouse", 1, 3000, 5),
            Chapter("tom", "built", "pig_farm", 1, 3500, 5),
            Chapter("mia", "stat", "sent", 300, 4000, 6),
            Chapter("rosa", "pop", "", 2000, 5000, 6),
            Chapter("leo", "stat", "fish", 100, 5500, 8),
            Chapter("mia", "built", "tea_house", 1, 6000, 8),
            Chapter("rosa", "beauty", "", 4, 7000, 10),
            Chapter("tom", "built", "planetarium", 1, 8000, 10),
            Chapter("mia", "built", "cheese_cellar", 1, 10000, 12),
            Chapter("rosa", "built", "resort", 1, 12000, 12),
            Chapter("leo", "built", "aquarium", 1, 15000, 15),
            Chapter("tom", "built", "grand_station", 1, 20000, 20, decor = "crystal_fountain"),
        )
    }
}
