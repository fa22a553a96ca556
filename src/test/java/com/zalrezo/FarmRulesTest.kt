/*
 * Checks Farm rules on FarmTest's fresh farm, T0 clock and reason helper, with no game running:
 * refused builds keep their coins, a full barn refuses a harvest, videos skip a build, the boat
 * runs on a clock, XP raises the level, and the calendar wraps. Each test starts from its own
 * fresh farm. aNewXpCurveKeepsTheShareOfTheLevel changes the shared Content.xpMid and restores it
 * in finally.
 */
package com.zalrezo

import com.zalrezo.FarmTest.Companion.HOUR
import com.zalrezo.FarmTest.Companion.MIN
import com.zalrezo.FarmTest.Companion.T0
import com.zalrezo.FarmTest.Companion.fresh
import com.zalrezo.FarmTest.Companion.reason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules the jobs rest on: refusals that cost nothing, the barn's limit, ad skips, the boat's clock, levels. */
class FarmRulesTest {
    @Test fun refusedBuildsCostNothingAndFreeBuildsCostNoCoins() {
        val f = fresh()
        val coins = f.coins
        val hall = f.find("town_hall")!!
        // The hall's own spot is "blocked" and a lab is refused by "level", and neither refusal
        // costs coins.
        assertEquals("blocked", reason(f.build("cottage", hall.x, hall.y, T0)))
        assertEquals("level", reason(f.build("lab", 30, 24, T0)))
        assertEquals(coins, f.coins)
        // One free build is spent by a single build and its entry removed, with coins unchanged.
        f.freeBuilds["cottage"] = 1
        val (x, y) = f.freeSpotNear(Content.building("cottage"), 34, 28)!!
        assertEquals(Result.Ok, f.build("cottage", x, y, T0))
        assertEquals(coins, f.coins)
        assertFalse("cottage" in f.freeBuilds)
    }

    @Test fun aFullBarnLeavesTheCropInTheField() {
        val f = fresh()
        val field = f.placed.first { it.def.isField && it.crop != null }
        // Filling all free space with carrots makes the harvest fail as "barn", and the wheat
        // stays in the field.
        f.add("carrot", f.freeSpace())
        assertEquals("barn", reason(f.harvest(field, T0)))
        assertEquals("wheat", field.crop)
        // Tools are not stored goods, so they never fill the barn.
        f.add("bolt", 50)
        // Bolts leave the free space at 0; taking 2 carrots makes room for the harvest.
        assertEquals(0, f.freeSpace())
        f.take("carrot", 2)
        assertEquals(Result.Ok, f.harvest(field, T0))
    }

    @Test fun eachVideoCutsItsShareUntilTheBuildIsDone() {
        val f = fresh()
        val (x, y) = f.freeSpotNear(Content.building("cow_barn"), 34, 28)!!
        f.level = 20; f.coins = 100_000
        f.build("pig_farm", x, y, T0)
        val site = f.at(x, y)!!
        // The video count comes from the time left at T0. Every video but the last leaves the site
        // unwrapped, and a skip after the last one fails as "ready".
        val videos = f.videosToFinish(f.buildLeft(site, T0))
        assertTrue(videos > 1)
        repeat(videos - 1) { assertEquals(Result.Ok, f.adSkip("build", site, T0)) }
        assertFalse(site.wrapped)
        assertEquals(Result.Ok, f.adSkip("build", site, T0))
        assertTrue(site.wrapped)
        assertEquals("ready", reason(f.adSkip("build", site, T0)))
    }

    @Test fun anUnfilledBoatSailsEmptyAndCanBeCalledBackForCash() {
        val f = fresh()
        f.level = 5
        f.tick(T0)
        val coins = f.coins
        // Updating at the leave time sails the boat empty, with no coins and no double.
        f.update(f.boatLeaveAt)
        assertFalse(f.boatHere)
        assertEquals(coins, f.coins)
        assertEquals(0, f.boatDoubleCoins)
        val now = f.boatLeaveAt + HOUR
        // An hour after sailing, calling the boat back costs skipCash of the time still left; a
        // second call fails as "no".
        val cost = Content.skipCash(f.boatBackAt - now)
        f.cash = 100
        val cash = f.cash
        assertEquals(Result.Ok, f.callBoatNow(now))
        assertEquals(cash - cost, f.cash)
        assertTrue(f.boatHere)
        assertEquals("no", reason(f.callBoatNow(now)))
    }

    @Test fun xpPaysEveryLevelPassedAndStopsAtTheTop() {
        val f = fresh()
        val coins = f.coins
        // Reaching level 4 from level 1 is three level-ups, paying the coins listed for levels 1
        // to 3.
        f.addXp(Content.xpAt(4) - f.xp)
        assertEquals(4, f.level)
        assertEquals(3, f.pendingLevelUps)
        assertEquals(coins + (1..3).sumOf { Content.levels[it].coins }, f.coins)
        // Huge XP stops at maxLevel, and levelPackLevel rounds it down to a multiple of 10.
        f.addXp(Int.MAX_VALUE / 2)
        assertEquals(Content.maxLevel, f.level)
        assertEquals(10 * (Content.maxLevel / 10), f.levelPackLevel)
    }

    @Test fun aNewXpCurveKeepsTheShareOfTheLevel() {
        val f = fresh()
        // Halfway through level 10, rebasing on the new curve keeps level 10 and half of its XP.
        f.addXp(Content.xpAt(10) + Content.levelXp(10) / 2 - f.xp)
        Content.xpMid = 2f
        try {
            f.rebaseXp()
            assertEquals(10, f.level)
            assertEquals(Content.levelXp(10) / 2, f.xpInLevel())
        } finally {
            Content.xpMid = 1f
        }
        // A zero skip costs no cash; one minute costs 1.
        assertEquals(0, Content.skipCash(0))
        assertEquals(1, Content.skipCash(MIN))
    }

    @Test fun theCalendarStartsOverAfterThirtyDays() {
        val f = fresh()
        val day = Market.localDay(T0)
        // Thirty claims on consecutive days bring calendarDay back to 0, and day 30 can be
        // claimed.
        for (d in 0 until 30) f.claimCalendar(day + d)
        assertEquals(0, f.calendarDay)
        assertTrue(f.canClaimCalendar(day + 30))
    }
}
