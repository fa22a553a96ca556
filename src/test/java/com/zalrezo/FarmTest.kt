/*
 * Drives the farm model through each feature against the shipped content and map tables. Every
 * test starts a new Farm at the fixed instant T0, acts on it through its public calls and checks
 * coins, cash, item counts and flags. The helpers fix the order of steps: tables load before a
 * Farm exists, and a building is placed, then time is moved past its build minutes, then it is
 * unwrapped. A refusal is checked by reading the reason from Result.Fail, and every deadline is T0
 * plus a whole number of minutes or hours.
 */
package com.zalrezo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** The model's jobs (JOBS.md 3-19 and 22), through Farm and Content loaded from the shipped data. */
class FarmTest {
    companion object {
        const val T0 = 1_749_700_000_000L  // a Thursday: no weekend boost
        /**
         * One minute in milliseconds, since the model takes epoch-millisecond times; all durations
         * below are multiples of it.
         */
        const val MIN = 60_000L
        /**
         * 3,600,000 ms, so 6 * HOUR in the boat test is 21,600,000 ms after T0.
         */
        const val HOUR = 60 * MIN

        /** The boot's first step: the shipped tables and map. */
        fun boot() {
            // The paths are relative, so the tests must run with the module root as working
            // directory; Content and WorldMap are reloaded on every call.
            Content.load(File("src/main/assets/data/content.json").readText())
            WorldMap.load(File("src/main/assets/data/map.json").readText())
        }

        /** A new town, as the game starts one. */
        fun fresh(): Farm {
            boot()
            // newGame must follow construction; later tests rely on the town it sets up, such as
            // an empty field, a cottage and a ruined airport.
            return Farm(7L).also { it.newGame(T0) }
        }

        /** Builds [type] on the first free spot near the start area's centre, finished and unwrapped. */
        fun built(f: Farm, type: String, now: Long = T0): Placed {
            val def = Content.building(type)
            // The spot is searched around (34, 28) with a reach of 14; `!!` fails the test at once
            // if nothing fits.
            val (x, y) = f.freeSpotNear(def, 34, 28, 14)!!
            assertEquals(Result.Ok, f.build(type, x, y, now))
            val p = f.at(x, y)!!
            // minutes may be fractional, so the product is cut to whole milliseconds: 1.5 minutes
            // gives now + 90,000.
            f.update(now + (def.minutes * MIN).toLong())
            // A finished building can still be wrapped; unwrapping only then keeps unwrap from
            // being called on an open building.
            if (p.wrapped) f.unwrap(p)
            return p
        }

        /**
         * An Ok result throws ClassCastException here, which fails the test.
         */
        fun reason(r: Result) = (r as Result.Fail).reason
    }

    @Test fun fieldsPlantGrowAndHarvest() {
        val f = fresh()
        val field = f.placed.first { it.def.isField && it.crop == null }
        assertEquals(Result.Ok, f.plant(field, "wheat", T0))
        // One minute after planting the wheat is unripe; at two minutes the harvest adds two
        // wheat.
        assertEquals("growing", reason(f.harvest(field, T0 + MIN)))
        val wheat = f.count("wheat")
        assertEquals(Result.Ok, f.harvest(field, T0 + 2 * MIN))
        assertEquals(wheat + 2, f.count("wheat"))
        // replantAll counts the fields it replants; only the field just emptied qualifies here.
        assertEquals(1, f.replantAll(T0 + 3 * MIN))
        assertEquals("wheat", field.crop)
    }

    @Test fun animalsFeedCollectAndBuyMore() {
        val f = fresh()
        val barn = built(f, "cow_barn")
        // Starts an hour later, after built has already moved time forward.
        val now = T0 + HOUR
        assertEquals(Result.Ok, f.feed(barn, 0, now))
        assertEquals("growing", reason(f.collectAnimal(barn, 0, now)))
        // Right after feeding, collecting is refused; twenty minutes later it yields one milk.
        assertEquals(Result.Ok, f.collectAnimal(barn, 0, now + 20 * MIN))
        assertEquals(1, f.count("milk"))
        val cash = f.cash
        // A fourth animal costs 5 cash, so a barn starts with three.
        assertEquals(Result.Ok, f.buyAnimal(barn))
        assertEquals(4, barn.animals.size)
        assertEquals(cash - 5, f.cash)
    }

    @Test fun factoryQueuesCollectsAndBuysASlot() {
        val f = fresh()
        val mill = built(f, "feed_mill")
        val recipe = mill.def.recipes.first { it.product == "cow_feed" }
        val feed = f.count("cow_feed")
        assertEquals(Result.Ok, f.produce(mill, recipe, T0 + HOUR))
        // Five minutes after queuing, collect returns three entries and the feed count rises by
        // three.
        assertEquals(3, f.collect(mill, T0 + HOUR + 5 * MIN).size)
        assertEquals(feed + 3, f.count("cow_feed"))
        assertEquals(Result.Ok, f.buySlot(mill))
        assertEquals(5, mill.slots)
    }

    @Test fun orchardsPickAndRevive() {
        val f = fresh()
        // Raises level and coins so the apple tree is open and affordable.
        f.level = 18; f.coins = 10_000
        val tree = built(f, "apple_tree")
        var now = T0
        // Four picks, each 240 minutes apart, give two apples each, for 8 in all; then the tree is
        // withered.
        repeat(4) {
            now += 240 * MIN
            assertEquals(Result.Ok, f.pick(tree, now))
        }
        assertEquals(8, f.count("apple"))
        assertTrue(tree.withered())
        assertEquals(Result.Ok, f.revive(tree, now, true))
        assertFalse(tree.withered())
    }

    @Test fun barnSellsAndUpgradesWithTools() {
        val f = fresh()
        val coins = f.coins
        assertEquals(Result.Ok, f.sell("wheat", 2))
        assertEquals(coins + 2 * Content.item("wheat").sell, f.coins)
        // Upgrading is refused until each barn tool is held barnToolsNeeded times; a successful
        // upgrade uses them all up.
        assertEquals("tools", reason(f.upgradeBarn()))
        Content.barnTools.forEach { f.add(it, f.barnToolsNeeded()) }
        val cap = f.barnCap()
        assertEquals(Result.Ok, f.upgradeBarn())
        assertEquals(cap + Content.barnStep, f.barnCap())
        assertTrue(Content.barnTools.none { f.count(it) > 0 })
    }

    @Test fun ordersFillAndDiscard() {
        val f = fresh()
        val o = f.orders.first { "wheat" in it.items }
        f.add("wheat", 10)
        val coins = f.coins
        assertEquals(Result.Ok, f.fill(o, T0))
        // Filling pays exactly orderCoins for that order at that time and removes the order from
        // the list.
        assertEquals(coins + f.orderCoins(o, T0), f.coins)
        assertFalse(o in f.orders)
        val next = f.orders.first()
        f.discard(next, T0)
        // After a discard, the first order opens three minutes later, so filling it at T0 is
        // refused with "waiting".
        assertEquals(T0 + 3 * MIN, f.orders.first().readyAt)
        assertEquals("waiting", reason(f.fill(f.orders.first(), T0)))
    }

    @Test fun boatCratesTripAndReturn() {
        val f = fresh()
        f.level = 5
        f.tick(T0)
        assertTrue(f.boatHere)
        val reward = f.boatRewardCoins
        // Iterates over a copy, so the loop is unaffected if filling a crate changes f.crates.
        for (c in f.crates.toList()) {
            f.add(c.item, c.qty)
            assertEquals(Result.Ok, f.fillCrate(c, T0))
        }
        assertFalse(f.boatHere)
        assertEquals(reward, f.boatDoubleCoins)
        // Once every crate is filled the boat leaves and returns six hours later.
        assertEquals(T0 + 6 * HOUR, f.boatBackAt)
        f.update(T0 + 6 * HOUR)
        assertTrue(f.boatHere)
    }

    @Test fun airportRestoredFillsAirCratesAndSeaplaneOrder() {
        val f = fresh()
        f.level = 20; f.coins = 50_000; f.add("iron_bar", 3)
        val airport = f.find("airport")!!
        assertTrue(airport.ruined)
        assertEquals(Result.Ok, f.restore(airport, T0))
        // Restoring takes up to an hour; the building is unwrapped before the next update, which
        // deals three air crates.
        f.update(T0 + HOUR); f.unwrap(airport)
        f.update(T0 + HOUR)
        val crates = f.airCrates.toList()
        assertEquals(3, crates.size)
        val cash = f.cash
        for (c in crates) { f.add(c.item, c.qty); assertEquals(Result.Ok, f.fillAirCrate(c, T0 + HOUR)) }
        // Filling all three air crates pays one cash in total.
        assertEquals(cash + 1, f.cash)
        assertTrue(f.airCrates.isEmpty())

        f.place("dairy", 30, 24)
        built(f, "seaplane")
        f.newPlaneOrder(T0)
        val order = f.planeOrder!!
        order.items.forEach { (k, v) -> f.add(k, v) }
        assertEquals(Result.Ok, f.fillPlane(T0))
        assertNull(f.planeOrder)
    }

    @Test fun buildWithBuildersFinishAndUnwrap() {
        val f = fresh()
        val def = Content.building("cottage")
        val (x, y) = f.freeSpotNear(def, 34, 28)!!
        val coins = f.coins
        assertEquals(Result.Ok, f.build("cottage", x, y, T0))
        assertEquals(coins - def.cost, f.coins)
        val site = f.at(x, y)!!
        // One build uses the only free builder, so a second build is refused with "builders".
        assertEquals(1, f.busyBuilders(T0))
        val (x2, y2) = f.freeSpotNear(def, 30, 24)!!
        assertEquals("builders", reason(f.build("cottage", x2, y2, T0)))
        // finishBuild completes the site at T0, and an update wraps it; unwrapping grants def.xp.
        assertEquals(Result.Ok, f.finishBuild(site, T0))
        f.update(T0)
        assertTrue(site.wrapped)
        val xp = f.xp
        assertEquals(Result.Ok, f.unwrap(site))
        assertEquals(xp + def.xp, f.xp)
    }

    @Test fun moveSellDecorAndRestore() {
        val f = fresh()
        val cottage = f.find("cottage")!!
        val (x, y) = f.freeSpotNear(cottage.def, 30, 24)!!
        assertTrue(f.move(cottage, x, y, true))
        assertEquals(cottage, f.at(x, y))
        f.coins = 10_000; f.level = 10
        val decor = built(f, Content.buildings.values.first { it.cat == Cat.DECOR && it.level <= 10 }.id)
        val coins = f.coins
        assertEquals(Result.Ok, f.sellDecor(decor))
        assertEquals(coins + decor.def.resale, f.coins)
        assertFalse(decor in f.placed)
        // Selling a building that is not decor is refused with "no".
        assertEquals("no", reason(f.sellDecor(cottage)))
    }

    @Test fun roadsLayAndTakeUp() {
        val f = fresh()
        // Scans x from 25 to 46 and y from 21 to 46 for the first cell that can take a road.
        val (x, y) = (25 until 47).flatMap { x -> (21 until 47).map { x to it } }.first { (x, y) -> f.canLayRoad(x, y) }
        val coins = f.coins
        assertEquals(Result.Ok, f.layRoad(x, y, Farm.COBBLE))
        assertTrue(f.isRoad(x, y))
        assertEquals(Farm.COBBLE, f.roadKind(x, y))
        assertEquals(coins - Farm.ROAD_COSTS[Farm.COBBLE], f.coins)
        assertEquals(Result.Ok, f.takeUpRoad(x, y))
        assertFalse(f.isRoad(x, y))
    }

    @Test fun expandBuysAPlotThatOpensAfterItsTimer() {
        val f = fresh()
        // Picks a plot that is open and whose population need is met, then gives exactly its coin
        // and tool cost.
        val plot = WorldMap.plots.first { f.plotAvailable(it) && it.pop <= f.popNow(T0) }
        f.coins = plot.coins
        Content.landTools.forEach { f.add(it, plot.tools) }
        assertEquals(Result.Ok, f.expand(plot, T0))
        // While a plot is expanding, a second expand is refused with "busy"; after the plot's
        // minutes it opens and expandingPlot goes back to -1.
        assertEquals("busy", reason(f.expand(plot, T0)))
        assertFalse(f.unlocked(plot.sx, plot.sy))
        f.update(T0 + (plot.minutes * MIN).toLong())
        assertTrue(f.unlocked(plot.sx, plot.sy))
        assertEquals(-1, f.expandingPlot)
    }

    @Test fun xpLevelsUpAndPays() {
        val f = fresh()
        val coins = f.coins
        // Exactly the XP for level 1 lifts the town to level 2 with nothing carried over, pays
        // levels[1].coins and leaves one level-up to show.
        f.addXp(Content.levelXp(1))
        assertEquals(2, f.level)
        assertEquals(1, f.pendingLevelUps)
        assertEquals(coins + Content.levels[1].coins, f.coins)
        assertEquals(0, f.xpInLevel())
        assertEquals(Content.levels[1].coins, f.doubleLevelCoins(2))
    }

    @Test fun isleBoughtAndItsStoryClaimed() {
        val f = fresh()
        f.level = 22; f.coins = 30_000
        val green = f.green
        assertEquals(Result.Ok, green.buy(T0))
        assertTrue(green.owned)
        assertEquals(1, green.plots())
        val chapter = green.claim(T0)
        assertNotNull(chapter)
        assertEquals(1, green.chapter)
    }

    @Test fun questsFillAndClaim() {
        val f = fresh()
        f.level = 5
        // A draw that finds no candidate ends a refresh; the next tick draws again.
        repeat(20) { f.tick(T0) }
        assertEquals(3, f.quests.size)
        val q = f.quests.first { it.kind != "build" }
        // A make quest counts under "made:" plus its target; other kinds count under the kind
        // itself, bumped by the amount needed.
        f.bump(when (q.kind) { "make" -> "made:${q.target}"; else -> q.kind }, q.need)
        val coins = f.coins
        assertEquals(Result.Ok, f.claimQuest(q, T0))
        assertEquals(coins + q.coins, f.coins)
        assertEquals(2, f.quests.size)
    }

    @Test fun calendarGiftsAndWheel() {
        val day = Market.localDay(T0)
        val f = fresh()
        // Each day's calendar claim works once; the next day's claim moves calendarDay to 2.
        assertNotNull(f.claimCalendar(day))
        assertNull(f.claimCalendar(day))
        assertNotNull(f.claimCalendar(day + 1))
        assertEquals(2, f.calendarDay)
        val coins = f.coins
        val gift = f.claimGift(T0)
        assertEquals(coins + gift.coins, f.coins)
        assertNotNull(f.spin(day, "free"))
        // The free spin works once a day; a video spin still works after it, so the spins stat
        // reads 2.
        assertNull(f.spin(day, "free"))
        assertNotNull(f.spin(day, "video"))
        assertEquals(2, f.stats["spins"])
    }

    @Test fun researchUpgradeTripsExchangeAndMart() {
        val f = fresh()
        f.level = 28; f.coins = 100_000; f.cash = 100
        f.place("science_center", 25, 21); f.place("lab", 29, 21)
        f.add("iron_bar", 5)
        // Research at level 28 with a science center and lab raises "orders" to level 1.
        assertEquals(Result.Ok, f.doResearch("orders", T0))
        assertEquals(1, f.researchLevel("orders"))

        val mill = f.place("feed_mill", 33, 21)
        assertEquals(Result.Ok, f.upgrade(mill, T0))
        assertEquals(2, mill.tier)

        f.add("plank", 3)
        // Clearing the ancient site uses planks; the trip then returns nothing at once and returns
        // loot after 240 minutes.
        assertEquals(Result.Ok, f.clearAncient())
        assertEquals(Result.Ok, f.startTrip(T0))
        assertTrue(f.collectTrip(T0).isEmpty())
        assertTrue(f.collectTrip(T0 + 240 * MIN).isNotEmpty())

        f.add("bolt", 2)
        // Two bolts exchange for one plank, which is the only plank left after the clearing.
        assertEquals(Result.Ok, f.exchange("bolt", "plank"))
        assertEquals(1, f.count("plank"))
        assertEquals(Result.Ok, f.martBuy("deed"))
        assertEquals(1, f.count("deed"))
    }

    @Test fun petsAdoptGiftAndFishing() {
        val f = fresh()
        f.level = 8
        f.place("pet_house", 25, 21)
        assertEquals(Result.Ok, f.pets.adopt("dog", T0))
        val pet = f.pets.pets.single()
        assertNull(f.pets.pat(pet, T0))
        // A pat gives nothing at once and a gift after Pets.GIFT_MS.
        assertNotNull(f.pets.pat(pet, T0 + Pets.GIFT_MS))
        assertNotNull(f.pets.spot)
        assertEquals(Result.Ok, f.pets.cast())
        // Landing at 0.6 returns the caught fish's item, now held once.
        val fish = f.pets.land(0.6f)!!
        assertEquals(1, f.count(fish))
    }
}
