package com.zalrezo

import kotlin.random.Random

/** Loot-wheel definition: slot weights and a weighted pick helper. */
object Wheel {

    enum class Kind { COINS, CASH, BARN_TOOL, LAND_TOOL }

    const val CHEST_WORTH = 4f

    const val METER = 10

    const val STREAK = 7

    const val JACKPOT = 7

    class Slot(val kind: Kind, val worth: Float, val weight: Int)

    // Slots by index; odds() and pick() refer to these positions.
    val SLOTS: List<Slot> = listOf(
        Slot(Kind.COINS, 3f, 18),
        Slot(Kind.CASH, 1f, 20),
        Slot(Kind.BARN_TOOL, 1f, 7),
        Slot(Kind.COINS, 1.5f, 26),
        Slot(Kind.CASH, 3f, 9),
        Slot(Kind.COINS, 6f, 9),
        Slot(Kind.LAND_TOOL, 1f, 5),
        Slot(Kind.CASH, 10f, 2)
    )

    private val total: Int = SLOTS.sumOf { it.weight }

    /**
     * Percent of total weight, e.g. slot 7: 2 * 100 / 96 ≈ 2.08.
     */
    fun odds(index: Int): Float = SLOTS[index].weight * 100f / total

    /** Weighted random slot index (0-based). */
    fun pick(rnd: Random): Int {
        // Draws in 0 until total (96), so each slot wins with chance weight/96.
        var remaining = rnd.nextInt(total)
        for (i in SLOTS.indices) {
            if (remaining < SLOTS[i].weight) return i
            remaining -= SLOTS[i].weight
        }
        // Not reached while weights sum to total.
        return SLOTS.lastIndex
    }
}
