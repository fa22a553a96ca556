/*
 * Checks the Events rules on a bare Farm at level 30, with no game running, reading content.json
 * and map.json from the assets once for the class. Times come from at, in local calendar time, and
 * now falls inside Halloween, so most tests find it running. Events keeps static remote festivals,
 * remote start dates and a country, and @After resets all three so one test's settings never reach
 * the next. JUnit builds a new instance for each test, so each test gets a fresh farm.
 */
package com.zalrezo

import java.io.File
import java.util.GregorianCalendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

class EventsTest {
    /**
     * Level 30 is high enough for Halloween; the first test shows that level 4 is not.
     */
    private val farm = Farm(7L).apply { level = 30 }
    private val events = farm.events
    /** Halloween runs ten days before October 31 to three days after. */
    private val now = at(2025, 10, 31)
    /**
     * running gives a pair whose first element is the festival; !! fails the test if it is not
     * running at now.
     */
    private val halloween get() = events.running("halloween", now)!!.first

    /**
     * Casts the result; anything other than Fail throws here.
     */
    private fun fail(r: Result) = (r as Result.Fail).reason

    @After fun clear() { Events.remote = emptyList(); Events.remoteStarts = emptyMap(); Events.setCountry("") }

    // ---- festivals ----

    @Test fun aFestivalRunsByItsDates() {
        assertEquals(listOf("halloween"), events.active(now).map { it.first.id })
        // The window runs from October 21 to November 3 inclusive, and festivalEnds is midnight at
        // the start of November 4.
        assertNull(events.running("halloween", at(2025, 10, 20)))
        assertNotNull(events.running("halloween", at(2025, 10, 21)))
        assertNotNull(events.running("halloween", at(2025, 11, 3)))
        assertNull(events.running("halloween", at(2025, 11, 4)))
        assertEquals(at(2025, 11, 4, 0), events.festivalEnds(now, halloween))
        // Remote dates move it; below its level it does not run.
        Events.remoteStarts = mapOf("halloween" to listOf(Events.day(2026, 6, 1)))
        // The remote start replaces the built-in dates, so October 31 no longer runs.
        assertNull(events.running("halloween", now))
        assertNotNull(events.running("halloween", at(2026, 6, 1)))
        farm.level = 4
        assertNull(events.running("halloween", at(2026, 6, 1)))
    }

    @Test fun aServerFestivalParsesAndPaysOnlyItsDeeds() {
        Events.remote = Events.parse("""[{"id": "fair", "token": "candy", "starts": ["2025-10-31"], "before": 1, "after": 1,
            "shop": [{"kind": "cash", "id": "cash", "price": 10, "qty": 2}],
            "milestones": [{"need": 50, "cash": 3}, {"need": 10, "coins": 100}],
            "earns": ["order"], "rate": 2, "regions": ["FR"]}]""")
        val fair = Events.remote.single()
        // The milestones come back ordered by need, 10 then 50, although the JSON lists 50 first.
        assertEquals(listOf(10, 50), fair.milestones.map { it.need })
        assertNull(events.running("fair", now))
        // The festival lists only FR, so it runs only once that country is set.
        Events.setCountry("FR")
        assertNotNull(events.running("fair", now))
        // Only order is listed in earns, so a harvest pays nothing, while an order pays 8.
        events.earn(now, "harvest")
        assertEquals(0, events.tokensEarned(now, fair))
        events.earn(now, "order")
        assertEquals(8, events.tokensEarned(now, fair))
    }

    @Test fun deedsPayTokensPassPointsAndTheSeason() {
        // At Season.level, one order gives 4 candy, 15 pass points, 10 season points and one rank
        // count.
        farm.level = Season.level
        events.earn(now, "order")
        assertEquals(4, farm.count("candy"))
        assertEquals(4, events.tokensEarned(now, halloween))
        assertEquals(15, events.points)
        assertEquals(10, farm.season.points)
        assertEquals(1, farm.rank.counts["order"])
    }

    @Test fun tasksAndMilestonesAreClaimedOnce() {
        events.tick(now)
        // Task 0 needs 60 harvests: 59 is refused, 60 pays 15 candy once, and a repeat is null.
        farm.stats["harvest"] = 59
        assertEquals(59, events.taskProgress(0, now, halloween))
        assertNull(events.claimTask(0, now, halloween))
        farm.stats["harvest"] = 60
        assertEquals(15, events.claimTask(0, now, halloween))
        assertTrue(events.taskClaimed(0, now, halloween))
        assertNull(events.claimTask(0, now, halloween))
        assertEquals(15, farm.count("candy"))
        // Milestones go in order, each once its tokens are earned.
        events.earned[events.festival(now)!!.first] = 150
        assertNull(events.claimMilestone(1, now, halloween))
        assertEquals(400, events.claimMilestone(0, now, halloween)!!.coins)
        assertEquals(400, farm.coins)
        assertNull(events.claimMilestone(0, now, halloween))
        assertEquals(5, events.claimMilestone(1, now, halloween)!!.cash)
        assertNull(events.claimMilestone(2, now, halloween))
        assertEquals(2, events.milestonesDone(now, halloween))
    }

    @Test fun theTokenShopSellsForTokensWhileTheFestivalRuns() {
        val decor = halloween.shop.first { it.kind == "decor" }
        // Ten more than the price leaves 10 after the buy, and the decor becomes one free build.
        farm.add("candy", decor.price + 10)
        assertEquals(Result.Ok, events.buy(decor, now, halloween))
        assertEquals(10, farm.count("candy"))
        assertEquals(1, farm.freeBuilds[decor.id])
        // A second buy with only 10 candy fails as "inputs"; on December 1 the festival is over
        // and the buy fails as "no".
        assertEquals("inputs", fail(events.buy(decor, now, halloween)))
        farm.add("candy", decor.price)
        assertEquals("no", fail(events.buy(decor, at(2025, 12, 1), halloween)))
    }

    // ---- the pass ----

    @Test fun passTiersPayOncePerTrackAndResetWithTheMonth() {
        events.tick(now)
        events.points = 250
        // 250 points reach tier 2, which opens indexes 0 and 1, so claiming index 2 is refused.
        assertEquals(2, events.tier())
        assertEquals(2, events.passClaimable())
        assertNull(events.claimPass(2, false))
        val free = events.claimPass(0, false)!!
        assertEquals(free.coins, farm.coins)
        assertNull(events.claimPass(0, false))
        // The premium track is refused until premium is set; then index 0 pays 4 cash, leaving one
        // claim open.
        assertNull(events.claimPass(0, true))
        events.premium = true
        assertEquals(4, events.claimPass(0, true)!!.cash)
        assertEquals(1, events.passClaimable())
        events.points = 100_000
        assertEquals(Events.TIERS, events.tier())
        // The November tick resets the points, both claimed values and premium for the new month.
        events.tick(at(2025, 11, 1))
        assertEquals(listOf(0, 0L, 0L, false), listOf(events.points, events.freeClaimed, events.premiumClaimed, events.premium))
    }

    // ---- the workshop ----

    @Test fun aWorkshopBatchRunsFromStartToCollect() {
        events.tendWorkshop(now)
        assertNotNull(farm.find(Events.WORKSHOP))
        // Picks the recipe that needs only wheat; starting it with 20 wheat takes 10.
        val recipe = events.recipes(halloween).first { it.inputs.keys == setOf("wheat") }
        assertEquals("inputs", fail(events.startBatch(recipe, now)))
        farm.add("wheat", 20)
        assertEquals(Result.Ok, events.startBatch(recipe, now))
        assertEquals(10, farm.count("wheat"))
        assertTrue(events.batchRunning(now))
        assertEquals("busy", fail(events.startBatch(recipe, now)))
        assertNull(events.collectBatch(now))
        // Collecting before minutes have passed gives null; at the end it pays the tokens as candy
        // and counts them as earned.
        assertEquals(recipe.tokens, events.collectBatch(now + recipe.minutes * 60_000L))
        assertEquals(recipe.tokens, farm.count("candy"))
        assertEquals(recipe.tokens, events.tokensEarned(now, halloween))
        // An ad finishes the next batch at once; the day's batches run out.
        events.startBatch(recipe, now)
        // finishBatch makes the next batch ready at once, and the two batches used leave aDay - 2.
        assertTrue(events.finishBatch(now))
        assertTrue(events.batchReady(now))
        assertEquals(halloween.machine!!.aDay - 2, events.batchesLeft(now, halloween))
        // The workshop stays while a batch waits in it, and comes down after the festival.
        events.tendWorkshop(at(2025, 12, 1))
        // On December 1 the workshop stays while a batch waits in it; once collected, tending
        // removes it.
        assertNotNull(farm.find(Events.WORKSHOP))
        events.collectBatch(now)
        events.tendWorkshop(at(2025, 12, 1))
        assertNull(farm.find(Events.WORKSHOP))
    }

    // ---- weekend boosts ----

    @Test fun theWeekendBoostSpeedsHarvestFeedProduceAndSales() {
        val monday = at(2025, 11, 3)
        // Monday has no boost; the next one starts at midnight on November 8 and is still on on
        // November 9.
        assertNull(events.boost(monday))
        val (next, startsAt) = events.nextBoost(monday)
        assertEquals(at(2025, 11, 8, 0), startsAt)
        assertEquals(next, events.boost(at(2025, 11, 9)))
        // Each weekend has its boost in turn.
        fun weekend(b: Boost) = (0..4).map { at(2025, 11, 8 + 7 * it) }.first { events.boost(it) == b }

        val crop = Content.crops.values.first()
        fun harvest(t: Long): Int {
            val before = farm.count(crop.id)
            assertEquals(Result.Ok, farm.harvest(Placed(1, "field", 0, 0).apply { this.crop = crop.id }, t))
            return farm.count(crop.id) - before
        }
        // The harvest boost yields exactly one more item than on Monday.
        assertEquals(harvest(monday) + 1, harvest(weekend(Boost.HARVEST)))

        val pen = Content.buildings.values.first { it.animal != null }
        val animals = Placed(2, pen.id, 0, 0).apply { repeat(2) { animals += Animal() } }
        farm.add(pen.animal!!.feed, 2)
        val sat = weekend(Boost.ANIMALS)
        farm.feed(animals, 0, monday)
        farm.feed(animals, 1, sat)
        // Feeding during the animal boost halves the wait, within a 1 ms tolerance.
        assertEquals((animals.animals[0].readyAt - monday) / 2.0, (animals.animals[1].readyAt - sat).toDouble(), 1.0)

        val factory = Content.buildings.values.first { it.recipes.isNotEmpty() }
        val r = factory.recipes.minBy { it.level }
        farm.level = r.level
        val b = Placed(3, factory.id, 0, 0)
        for ((item, n) in r.inputs) farm.add(item, 2 * n)
        val fsat = weekend(Boost.FACTORY)
        farm.produce(b, r, monday)
        farm.produce(b, r, fsat)
        // During the factory boost a job takes 0.7 of its Monday time.
        assertEquals((b.jobs[0].endAt - monday) * 0.7, (b.jobs[1].endAt - fsat).toDouble(), 1.0)

        val ware = farm.market.catalog().first()
        // The market boost halves the sale minutes, with integer division.
        assertEquals(farm.market.saleMinutes(ware, 1, 1, false, monday, -1) / 2, farm.market.saleMinutes(ware, 1, 1, false, weekend(Boost.MARKET), -1))
    }

    // ---- the save ----

    @Test fun theEventsSurviveTheSave() {
        // Fills the month, the pass, the earnings, a milestone, a task, a bought pack and a
        // running batch before writing and reading the save.
        events.tick(now)
        events.points = 250
        events.premium = true
        events.claimPass(1, true)
        events.earn(now, "order")
        events.earned[events.festival(now)!!.first] = 100
        events.claimMilestone(0, now, halloween)
        farm.stats["harvest"] = 60
        events.claimTask(0, now, halloween)
        events.packsBought += "halloween@1"
        farm.add("wheat", 10)
        events.startBatch(events.recipes(halloween).first { it.inputs.keys == setOf("wheat") }, now)
        val back = Save.read(Save.write(farm)).events
        with(events) {
            assertEquals(listOf(month, points, premium, freeClaimed, premiumClaimed, earned, tasksClaimed, packsBought),
                with(back) { listOf(month, points, premium, freeClaimed, premiumClaimed, earned, tasksClaimed, packsBought) })
            assertEquals(listOf(batchKey, batchToken, batchTokens, batchFrom, batchDone),
                with(back) { listOf(batchKey, batchToken, batchTokens, batchFrom, batchDone) })
        }
        val f = back.running("halloween", now)!!.first
        assertEquals(1, back.milestonesDone(now, f))
        assertEquals(events.batchesLeft(now, halloween), back.batchesLeft(now, f))
        farm.stats["sent"] = 3
        // Task 1 reads the sent stat, and its progress must match after a second round trip.
        assertEquals(events.taskProgress(1, now, halloween), Save.read(Save.write(farm)).events.taskProgress(1, now, f))
    }

    companion object {
        /** Local time on a day, noon unless an hour is given. */
        fun at(y: Int, m: Int, d: Int, h: Int = 12): Long = GregorianCalendar(y, m - 1, d, h, 0).timeInMillis

        @BeforeClass @JvmStatic fun load() {
            // These paths are relative to the working directory the tests run from.
            Content.load(File("src/main/assets/data/content.json").readText())
            WorldMap.load(File("src/main/assets/data/map.json").readText())
        }
    }
}
