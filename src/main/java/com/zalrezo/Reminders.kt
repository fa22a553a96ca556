package com.zalrezo

import java.util.Calendar
import kotlin.math.abs

/**
 * Plans reminder notifications for the moments farm activities complete.
 */
object Reminders {

    const val MAX = 10
    const val TIRED = 10                 // from this value of `cap` on, only TIRED_MAX reminders are planned
    const val TIRED_MAX = 3
    private const val MIN_AHEAD = 120_000L               // skip anything due within the next 2 minutes

    // notification channel per reminder id; any other id goes to "farm"
    private val KIND: Map<String, String> = mapOf(
        "rm.boat" to "orders", "rm.market" to "orders", "rm.trader" to "orders",
        "rm.plane" to "orders", "rm.trip" to "orders",
        "rm.daily" to "gifts", "rm.weekend" to "gifts",
    )

    /** Turns the farm's timed state into a de-duplicated list of reminders (possibly empty). */
    fun plan(farm: Farm, realNow: Long, cap: Int = 0): List<Note> {
        val all = mutableListOf<Triple<Long, String, String>>()          // (fireAt, id, body)
        fun add(at: Long, id: String, body: String) {
            // Both bounds are strict: more than 2 minutes ahead and less than 72 hours ahead;
            // anything else is dropped silently.
            if (at > realNow + MIN_AHEAD && at < realNow + 72 * 3_600_000L) all += Triple(at, id, body)
        }

        // crops (fields only) - one reminder for the batch ripening within HARVEST of the first
        val ripening = farm.placed.filter { it.def.isField && it.crop != null && !it.isRipe(realNow) }
            .map { it.ripeAt() }
            .sorted()
        if (ripening.isNotEmpty())
            // Ripening is sorted, so this picks the latest crop within HARVEST of the first. For
            // crops at 10:00, 10:20 and 10:45 it gives 10:20. The first element always matches, so
            // last() cannot throw.
            add(ripening.last { it <= ripening.first() + HARVEST }, "rm.crops", I18n["rm.crops.b"])
        // fruit in basket
        farm.placed.filter { it.isOrchard && it.crop != null && !it.isRipe(realNow) }
            .minOfOrNull { it.ripeAt() }
            ?.let { add(it, "rm.fruit", I18n["rm.fruit.b"]) }
        // goods from machines / bakeries - the machine whose queue empties first
        farm.placed.filter { it.def.makes && it.jobs.isNotEmpty() && it.jobs.any { j -> j.endAt > realNow } }
            .minOfOrNull { p -> p.jobs.maxOf { it.endAt } }
            ?.let { add(it, "rm.goods", I18n["rm.goods.b"]) }
        // animal products (skip hungry animals)
        farm.placed.mapNotNull { p -> p.animals.filter { !it.hungry() && !it.ready(realNow) }.maxOfOrNull { it.readyAt } }
            .maxOrNull()?.let { add(it, "rm.animals", I18n["rm.animals.b"]) }
        // buildings under construction - notify the one finishing FIRST
        farm.placed.filter { it.building(realNow) }.minByOrNull { it.buildEnd }
            ?.let { add(it.buildEnd, "rm.build", I18n.f("rm.build.b", I18n.building(it.type))) }
        // farm expansion
        if (farm.expandingPlot >= 0 && farm.expandEnd > realNow)
            add(farm.expandEnd, "rm.expand", I18n["rm.expand.b"])
        // boat
        if (!farm.boatHere && farm.harborReady() && farm.boatBackAt > realNow) add(farm.boatBackAt, "rm.boat", I18n["rm.boat.b"])
        // airport delivery
        if (farm.airBackAt > realNow) add(farm.airBackAt, "rm.plane", I18n["rm.plane.b"])
        // travel trip
        if (farm.tripEnd > realNow) add(farm.tripEnd, "rm.trip", I18n["rm.trip.b"])
        // a market listing sold
        farm.market.listings.filterNotNull().filter { it.soldAt != Long.MAX_VALUE && it.soldAt > realNow }.minOfOrNull { it.soldAt }?.let { add(it, "rm.market", I18n["rm.market.b"]) }
        // a trader order being fulfilled
        farm.market.requests.filter { it.readyAt > realNow }.minOfOrNull { it.readyAt }?.let { add(it, "rm.trader", I18n["rm.trader.b"]) }

        add(nextMorning(realNow), "rm.daily", I18n["rm.daily.b"])

        val (boost, bAt) = farm.events.nextBoost(realNow)
        // next boost, 9 h after the time it starts at
        add(bAt + 9 * 3_600_000L, "rm.weekend", I18n.f("rm.weekend.b", I18n["boost.$boost"]))

        // de-dupe, schedule earliest first, clamp into awake hours and keep >= GAP apart
        val limit = if (cap >= TIRED) TIRED_MAX else MAX
        val notes = mutableListOf<Note>()
        val seenIds = HashSet<String>()
        var lastAt = 0L
        for ((at, id, body) in all.sortedBy { it.first }) {
            // Only the earliest entry per id is kept.
            if (!seenIds.add(id)) continue
            // The input is sorted by time, but awake() can push a time later. Taking the max keeps
            // each note at least GAP after the previous one, so clamped notes stack 10 minutes
            // apart from 08:00.
            lastAt = awake(maxOf(awake(at), lastAt + GAP))
            // Ids 100..109 here, 110..112 for comeback nudges and 120..122 for Halloween, so the
            // three groups never collide.
            notes += Note(100 + notes.size, lastAt, I18n[id], body, KIND[id] ?: "farm")
            // The cut comes after sorting, so the earliest reminders survive the limit.
            if (notes.size >= limit) break
        }

        // Halloween offer on sale -> one reminder per evening until the festival ends
        Offers.halloweenOnSale(farm, realNow)?.let { (fest, _) ->
            if (Offers.sold("halloween_699")) {
                val end = farm.events.festivalEnds(realNow, fest)
                for (day in 0 until 3) {
                    val at = evening(realNow, day)
                    // Evenings are not passed through awake() or GAP and are not counted against
                    // the limit. Day 0 is skipped if 18:30 today is already past or too close.
                    if (at > realNow + MIN_AHEAD && at < end)
                        notes += Note(120 + day, at, I18n["rm.halloween"], I18n["rm.halloween.b"], "gifts")
                }
            }
        }

        // Comeback nudges; skip any that land within 12h of an already planned reminder
        if (cap < 20) {
            COME_BACK_DAYS.forEachIndexed { i, days ->
                val at = awake((days - 1) * 86_400_000L + nextMorning(realNow) + 2 * 3_600_000L)
                // This also checks nudges added in earlier iterations. With days = 2 the nudge
                // lands around 11:00 two days from today.
                if (notes.none { abs(it.at - at) < 12 * 3_600_000L })
                    notes += Note(110 + i, at, I18n["rm.back$i"], I18n["rm.back$i.b"], "gifts")
            }
        }
        // Halloween and comeback notes are appended last, so the list is not ordered by time.
        return notes
    }

    private val COME_BACK_DAYS = listOf(2, 5, 10)           // days away -> nudge back (once each)
    private const val GAP = 10 * 60_000L
    private const val HARVEST = 30 * 60_000L                // group harvests finishing within this window

    /** Moves a real-world time into the awake window 08:00-22:00 local. */
    fun awake(realMillis: Long): Long {
        val c = Calendar.getInstance().apply { timeInMillis = realMillis }
        val h = c.get(Calendar.HOUR_OF_DAY)
        if (h in 8..21) return realMillis
        // 22:00–23:59 moves to 08:00 the next day; 00:00–07:59 moves to 08:00 the same day.
        if (h >= 22) c.add(Calendar.DAY_OF_YEAR, 1)
        c.set(Calendar.HOUR_OF_DAY, 8); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0)
        return c.timeInMillis
    }

    // 09:00 local on the following day
    private fun nextMorning(real: Long): Long =
        Calendar.getInstance().apply {
            timeInMillis = real; add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
        }.timeInMillis

    // 18:30 local, `day` days after `real`
    private fun evening(real: Long, day: Int): Long =
        Calendar.getInstance().apply {
            timeInMillis = real; add(Calendar.DAY_OF_YEAR, day)
            set(Calendar.HOUR_OF_DAY, 18); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0)
        }.timeInMillis
}
