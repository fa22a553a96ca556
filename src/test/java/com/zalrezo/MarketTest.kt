/*
 * Exercises the farm market on one seeded Farm whose market shares the farm's barn, coins and
 * cash: stall listings that sell with time, go stale, are repriced, taken back or published to
 * other towns, then the vendor board, the trader's orders and a save round trip. JUnit builds a
 * fresh instance per test, so each test starts from the same new farm and seeds the goods or money
 * it needs. Content and WorldMap must be loaded once before any instance exists, because the field
 * initialisers already read the market's catalog.
 */
package com.zalrezo

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

class MarketTest {
    private val farm = Farm(7L)
    private val market = farm.market
    /**
     * A fixed clock in milliseconds; every time handed to the market derives from it, so no result
     * depends on the real time.
     */
    private val now = 1_700_000_000_000L
    /** A low-level item the trader also sells. */
    private val item = market.catalog().first { market.traderSells(it) }
    /**
     * The price for the five-item lots most tests list; a listing at this price gets a sale time,
     * unlike one at maxPrice, and collecting it pays exactly this amount.
     */
    private val fair = market.fairPrice(item, 5)

    /**
     * Casts to Fail, so a call that unexpectedly succeeded fails the test with a cast error
     * instead of yielding a reason.
     */
    private fun fail(r: Result) = (r as Result.Fail).reason

    /**
     * Listing 5 of 7 leaves 2 in the barn; collect before soldAt pays 0 and keeps the listing,
     * while at soldAt it pays the price once, bumps the sale stat and points, and empties the
     * slot.
     */
    @Test fun aListingSellsWithTimeAndIsCollected() {
        farm.add(item, 7)
        assertEquals(Result.Ok, market.list(0, item, 5, fair, false, now))
        assertEquals(2, farm.count(item))
        val l = market.listings[0]!!
        assertFalse(l.sold(now))
        assertEquals(0, market.collect(0, now))
        assertTrue(l.sold(l.soldAt))
        assertEquals(1, market.soldCount(l.soldAt))
        assertEquals(fair, market.collect(0, l.soldAt))
        assertEquals(fair, farm.coins)
        assertEquals(1, farm.stats["market_sold"])
        assertEquals(Events.POINTS["sale"], farm.events.points)
        assertNull(market.listings[0])
        // Refused: a slot not yet bought, more than the barn holds, a price above the maximum.
        assertEquals("no", fail(market.list(market.slots, item, 1, 1, false, now)))
        // Slot 0 is free again after the collect, but only 2 remain in the barn, so asking for 3
        // is refused as "inputs" rather than "no".
        assertEquals("inputs", fail(market.list(0, item, 3, 1, false, now)))
        assertEquals("no", fail(market.list(0, item, 1, market.maxPrice(item, 1) + 1, false, now)))
    }

    /**
     * At maxPrice the listing never sells (soldAt is NEVER) yet has a staleAt; repricing to fair
     * at that moment gives slot 0 a sale time, read again from the array afterwards.
     */
    @Test fun aSteepListingGoesStaleAndARepriceSellsIt() {
        farm.add(item, 5)
        market.list(0, item, 5, market.maxPrice(item, 5), false, now)
        val stale = market.listings[0]!!
        assertEquals(Listing.NEVER, stale.soldAt)
        assertTrue(stale.stale(stale.staleAt))
        assertEquals(1, market.staleCount(stale.staleAt))
        assertEquals(Result.Ok, market.reprice(0, fair, stale.staleAt))
        val l = market.listings[0]!!
        assertEquals(fair, l.price)
        assertTrue(l.sold(l.soldAt))
    }

    /**
     * Taking back costs exactly 1 cash: with 0 it is refused, with 1 all 5 items return and the
     * cash drops to 0.
     */
    @Test fun takingBackReturnsTheItemsForOneCash() {
        farm.add(item, 5)
        market.list(0, item, 5, fair, false, now)
        assertEquals("cash", fail(market.takeBack(0, now)))
        farm.cash = 1
        assertEquals(Result.Ok, market.takeBack(0, now))
        assertEquals(5, farm.count(item))
        assertEquals(0, farm.cash)
        assertNull(market.listings[0])
        // A sold listing is collected, not taken back.
        market.list(0, item, 5, fair, false, now)
        // At its soldAt the listing still occupies slot 0, but taking it back is refused as
        // "sold"; only collect empties it.
        assertEquals("sold", fail(market.takeBack(0, market.listings[0]!!.soldAt)))
    }

    /**
     * The coins are set to the offer's exact price, so a successful buy must leave 0 and a second
     * buy of the same offer is refused.
     */
    @Test fun theBoardSellsAndRefreshes() {
        market.ensureBoard(now)
        assertEquals(Market.BOARD_SIZE, market.offers.size)
        val o = market.offers.first { !it.barter }
        farm.coins = o.price
        assertEquals(Result.Ok, market.buy(o))
        assertTrue(o.sold)
        assertEquals(o.qty, farm.count(o.item))
        assertEquals(0, farm.coins)
        assertEquals("sold", fail(market.buy(o)))
        // The first refresh of a day is free, the next costs cash or an ad, and the board is new.
        assertEquals(0, market.refreshCash(now))
        assertEquals(Result.Ok, market.refreshBoard(now + 1))
        assertEquals(now + 1, market.boardAt)
        assertFalse(market.offers.any { it.sold })
        // After the free refresh the farm still has 0 cash, so the paid refresh at now + 2 is
        // refused; the ad refresh then succeeds and restamps boardAt.
        assertEquals("cash", fail(market.refreshBoard(now + 2)))
        assertEquals(Result.Ok, market.refreshBoardByAd(now + 3))
        assertEquals(now + 3, market.boardAt)
        // One day (86,400,000 ms) later the refresh is free again.
        assertEquals(0, market.refreshCash(now + 86_400_000L))
        // The board fills itself again once its time is up.
        market.ensureBoard(now + 3 + Market.BOARD_MS)
        assertEquals(now + 3 + Market.BOARD_MS, market.boardAt)
    }

    /**
     * The board may hold no barter, so ad refreshes repeat until one shows; buying first fails for
     * want of the asked items, then takes all giveQty of them and adds qty of the offered item.
     */
    @Test fun aBarterTakesTheAskedItems() {
        var o = market.offers.firstOrNull { it.barter }
        while (o == null) { market.refreshBoardByAd(now); o = market.offers.firstOrNull { it.barter } }
        assertEquals("inputs", fail(market.buy(o)))
        farm.add(o.give!!, o.giveQty)
        assertEquals(Result.Ok, market.buy(o))
        assertEquals(0, farm.count(o.give!!))
        assertEquals(o.qty, farm.count(o.item))
    }

    @Test fun theTraderBringsAnOrder() {
        // Coins equal to the trader's price for 3, so the order must spend them all.
        farm.coins = market.traderPrice(item, 3)
        assertEquals(Result.Ok, market.order(item, 3, now))
        assertEquals(0, farm.coins)
        val r = market.requests.single()
        assertEquals("waiting", fail(market.receive(r, now)))
        // The request stays listed until readyAt; before that receive says "waiting" and arrived
        // counts none.
        assertEquals(0, market.arrived(now))
        assertEquals(Result.Ok, market.receive(r, r.readyAt))
        assertEquals(3, farm.count(item))
        assertTrue(market.requests.isEmpty())
        // Two orders at most; a rush pays cash to have one arrive now.
        farm.coins = 1_000_000
        market.order(item, 1, now); market.order(item, 1, now)
        // Two open orders are the limit, so a third is refused as "max".
        assertEquals("max", fail(market.order(item, 1, now)))
        val first = market.requests[0]
        // rushCash gives the cash a rush costs at this moment; holding exactly that, the rush
        // spends it all and the request counts as arrived now.
        farm.cash = market.rushCash(first, now)
        assertTrue(farm.cash > 0)
        assertEquals(Result.Ok, market.rush(first, now))
        assertEquals(0, farm.cash)
        assertEquals(1, market.arrived(now))
    }

    @Test fun otherTownsSeeAPublishedListingAndBuyIt() {
        farm.add(item, 10)
        market.list(0, item, 5, fair, false, now)
        val soldAt = market.listings[0]!!.soldAt
        assertTrue(market.publish(0, 11L, now))
        // Publishing a slot that is already published returns false and keeps the first id, 11.
        assertFalse(market.publish(0, 12L, now))
        assertEquals(1, market.publishedCount())
        // Published, the listing waits for players past its sale time, then is due to come back.
        assertFalse(market.listings[0]!!.sold(soldAt))
        assertTrue(market.listings[0]!!.due(soldAt))
        // An id that does not match the published one changes nothing; only 11 unpublishes, after
        // which the listing sells at its own soldAt again.
        market.unpublish(0, 99L)
        assertEquals(11L, market.listings[0]!!.pub)
        market.unpublish(0, 11L)
        assertEquals(0, market.publishedCount())
        assertEquals(fair, market.collect(0, soldAt))
        // A player buys a published listing: it is sold to them, under their name.
        market.list(1, item, 5, fair, false, now)
        market.publish(1, 21L, now)
        // A buy naming another listing id (20 against 21) returns null and leaves the listing
        // unsold.
        assertNull(market.boughtByPlayer(1, 20L, "Ann", "face_c1", now + 5))
        val bought = market.boughtByPlayer(1, 21L, "Ann", "face_c1", now + 5)!!
        assertEquals("Ann", bought.who)
        assertTrue(market.listings[1]!!.sold(now + 5))
        assertEquals(fair, market.collect(1, now + 5))
    }

    /**
     * Fills every saved part of the market with non-default values, writes and reads the whole
     * farm, and compares field by field.
     */
    @Test fun aMarketSurvivesTheSave() {
        farm.add(item, 15)
        // Cash equal to the slot's cost, so buySlot succeeds and slots becomes START_SLOTS + 1.
        farm.cash = market.slotCost()
        assertEquals(Result.Ok, market.buySlot())
        market.list(0, item, 5, fair, true, now)
        market.list(1, item, 5, market.maxPrice(item, 5), false, now)
        market.publish(1, 31L, now)
        market.list(2, item, 5, fair, false, now)
        market.publish(2, 41L, now)
        market.boughtByPlayer(2, 41L, "Ann", "face_c1", now + 5)
        market.ensureBoard(now)
        // Marked sold by hand so a true sold flag is part of the round trip.
        market.offers[2].sold = true
        farm.coins = market.traderPrice(item, 2)
        market.order(item, 2, now)
        val back = Save.read(Save.write(farm)).market
        assertEquals(Market.START_SLOTS + 1, back.slots)
        assertEquals(market.adReadyAt, back.adReadyAt)
        // Guards that the adReadyAt comparison above covers a real time and not a default 0.
        assertNotEquals(0L, back.adReadyAt)
        for (i in 0..2) with(market.listings[i]!!) {
            val b = back.listings[i]!!
            assertEquals(listOf(item, qty, price, soldAt, ad, buyer, staleAt, pub, who, whoFace),
                listOf(b.item, b.qty, b.price, b.soldAt, b.ad, b.buyer, b.staleAt, b.pub, b.who, b.whoFace))
        }
        assertEquals(market.boardAt, back.boardAt)
        assertEquals(market.offers.map { listOf(it.vendor, it.item, it.qty, it.price, it.deal, it.give, it.giveQty, it.sold) },
            back.offers.map { listOf(it.vendor, it.item, it.qty, it.price, it.deal, it.give, it.giveQty, it.sold) })
        assertEquals(market.requests.map { listOf(it.item, it.qty, it.readyAt) },
            back.requests.map { listOf(it.item, it.qty, it.readyAt) })
    }

    companion object {
        @BeforeClass @JvmStatic fun load() {
            // Runs before any instance is built, which the field initialisers need, since they
            // read the catalog and prices from this content.
            Content.load(File("src/main/assets/data/content.json").readText())
            WorldMap.load(File("src/main/assets/data/map.json").readText())
        }
    }
}
