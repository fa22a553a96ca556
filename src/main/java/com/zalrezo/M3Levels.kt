/*
 * Parses the level list from JSON on the first get call and serves levels by number. get turns the
 * 1-based number into a list index, and numbers beyond the list wrap into its tail.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.JsonReader

// the match-3 levels, loaded from data/match3.json on first use.
internal object M3Levels {
    private val all = ArrayList<M3Level>()

    // anything past the last level repeats the last 20 levels, renumbered.
    fun get(level: Int): M3Level {
        if (all.isEmpty()) load(Gdx.files.internal("data/match3.json").readString("UTF-8"))
        var src = level - 1
        // With 50 levels, level 53 gives 30 + (53 - 50 - 1) % 20 = 32, the 33rd entry; the divisor
        // is 20, or the list size if that is smaller.
        if (level > all.size) src = (all.size - 20).coerceAtLeast(0) +
            (level - all.size - 1) % 20.coerceAtMost(all.size)
        val l = all[src]
        return if (l.n == level) l else M3Level(level, l.moves, l.colors, l.grid, l.goals, l.hard, l.ducks)
    }

    val count get() = all.size
    val loaded get() = all.isNotEmpty()

    fun load(text: String) {
        all.clear()
        for (l in JsonReader().parse(text).get("levels")) {
            val goals = LinkedHashMap<M3Goal, Int>()
            // Each goal key must name an M3Goal constant, or valueOf throws.
            l.get("goals")?.forEach { g -> goals[M3Goal.valueOf(g.name)] = g.asInt() }
            all.add(M3Level(
                l.getInt("n"), l.getInt("moves"), l.getInt("colors"),
                l.get("grid").asStringArray().asList(), goals,
                l.getInt("hard", 0), l.getInt("ducks", 0)))
        }
    }
}
