/*
 * Tests one stall listing crossing between towns through PlayerMarket. Anna lists five of a
 * tradable item at its fair price and publishes slot 0. Bo loads the lots and buys the only one. A
 * third town holding a copy of that lot is refused without paying. Anna's sync then reports Bo as
 * the buyer and leaves her nothing published.
 */
package com.zalrezo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/** On the stand-in server: a stall listing bought by another town and settled. */
class PlayerMarketTest : Online() {
    @Test fun publishBuyAndSettle() {
        PlayerMarket.on = true
        val a = town(1L, 30, "Anna")
        val b = town(2L, 30, "Bo").apply { coins = 10_000 }
        play(a, "a")
        val m = a.market
        // Takes the first catalogue item the market accepts, so the listing below returns Ok.
        val item = m.catalog().first { m.tradable(it) }
        a.add(item, 5)
        assertSame(Result.Ok, m.list(0, item, 5, m.fairPrice(item, 5), false, Clock.now()))
        PlayerMarket.publish(a, 0)
        play(b, "b")
        PlayerMarket.load(b, true)
        val lot = PlayerMarket.lots.single()
        val had = b.count(item)
        var r: Result? = null
        PlayerMarket.buy(b, lot) { r = it }
        assertSame(Result.Ok, r)
        assertEquals(had + 5, b.count(item))
        assertEquals(10_000 - lot.price, b.coins)
        // A second buyer who saw the same lot finds it sold and keeps the coins.
        val c = town(3L, 30, "Cy").apply { coins = 10_000 }
        play(c, "c")
        PlayerMarket.buy(c, PlayerLot(lot.id, lot.seller, lot.name, lot.face, lot.level, item, 5,
            lot.price, lot.mark, lot.at, false)) { r = it }
        assertEquals("sold", (r as Result.Fail).reason)
        assertEquals(10_000, c.coins)
        var buyer = ""
        // The callback keeps only its first argument, the buyer's name.
        PlayerMarket.onSold = { who, _, _, _ -> buyer = who }
        play(a, "a")
        PlayerMarket.sync(a)
        assertEquals("Bo", buyer)
        assertEquals(0, m.publishedCount())
    }
}
