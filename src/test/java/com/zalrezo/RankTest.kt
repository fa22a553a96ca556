/*
 * Tests Rank against the server. Points are earned locally, then sent. The tests cover standings
 * with the town above, the week and level boards, a listed score, reports, a send whose reply is
 * lost, and last week's prize. Towns a (level 30) and b (level 12) are shared fields.
 */
package com.zalrezo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** On the stand-in server: rankSync, the boards, a week's prize and a report. */
class RankTest : Online() {
    private val a = town(1L, 30, "Anna")
    private val b = town(2L, 12, "Bo")

    @Test fun pointsStandingsBoardsAndReport() {
        val ua = play(a, "a")
        // Three orders come to 30 points after the send, so each order here counts 10.
        repeat(3) { Rank.earn(a, "order") }
        Rank.send(a, true)
        assertEquals(30, a.rank.pts)
        assertEquals(1, Rank.now!!.place)
        val ub = play(b, "b")
        Rank.earn(b, "sale")
        Rank.send(b, true)
        assertEquals(5, b.rank.pts)
        assertEquals(2, Rank.now!!.place)
        // Bo, at level 12, is second on the level standing behind Anna at level 30.
        assertEquals(2, Rank.level!!.place)
        assertEquals(ua, Rank.now!!.above.single().uid)
        Rank.loadBoards(true)
        assertEquals(listOf(ua, ub), Rank.weekTop.map { it.uid })
        assertEquals(listOf(ua, ub), Rank.levelTop.map { it.uid })
        Rank.loadList(b, "week", "", true)
        assertEquals(listOf(30.0, 5.0), Rank.list.map { it.score })
        var ok = false
        Rank.report(b, Rank.weekTop[0]) { ok = it }
        assertTrue(ok)
        // weekTop is (Anna, Bo), so Bo reporting his own entry gives false.
        Rank.report(b, Rank.weekTop[1]) { ok = it }
        assertFalse(ok)
    }

    @Test fun aHandWhoseReplyWasLostCountsOnce() {
        play(a, "a")
        Rank.earn(a, "order")
        // Passes each call through to the server but drops the reply, so the first send lands
        // without the client hearing back.
        Cloud.backend = object : CloudBackend by cloud {
            override fun call(name: String, args: Map<String, Any?>, onDone: (Map<String, Any?>?) -> Unit) =
                cloud.call(name, args) { }
        }
        Rank.send(a, false)
        Cloud.backend = cloud
        Rank.send(a, true)
        // Ten points, not twenty: the earn resent after the lost reply counts once, and the queue
        // empties.
        assertEquals(10, a.rank.pts)
        assertTrue(a.rank.queue.isEmpty())
    }

    @Test fun lastWeeksBandPaysOnce() {
        val ua = play(a, "a")
        val w = Rank.week(Rank.serverNow()) - 1
        server("rankWeeks/${w}_$ua", mapOf("uid" to ua, "pts" to 800L, "week" to w.toLong(), "v" to true))
        server("rankBoards/w$w", mapOf("closed" to true, "n" to 100L, "cuts" to listOf(5000L, 2000L, 1000L, 500L),
            "top" to listOf(mapOf("uid" to "x", "name" to "X", "level" to 40L, "pts" to 9000L))))
        Rank.checkPrize(a, true)
        val prize = Rank.prize!!
        // 800 points clears only the last cut, 500, which is at index 3 of the cuts.
        assertEquals(3, prize.band)
        val coins = a.coins
        assertNotNull(Rank.claim(a, prize))
        assertEquals(coins + 400, a.coins)
        // A second claim of the same prize returns null, so the 400 coins are paid once.
        assertNull(Rank.claim(a, prize))
    }
}
