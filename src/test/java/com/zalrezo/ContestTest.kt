/*
 * Runs one month of the town contest against the server helpers of Online. A enters, and B loads
 * the ballot and can vote only after A's uid is in visited; a second vote is refused. The test
 * then writes last month's closed results and an unclaimed prize into the server, loads them, and
 * A claims the prize once. Contest.on is switched on first. The prize id p1 links the stored
 * record to the claim.
 */
package com.zalrezo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** On the stand-in server: enter, visit and vote, the winners and a prize. */
class ContestTest : Online() {
    @Test fun enterVisitVoteWinnersAndPrize() {
        Contest.on = true
        val a = town(1L, 25, "Anna")
        val b = town(2L, 25, "Bo")
        val ua = play(a, "a")
        var ok = false
        Contest.enter(a) { ok = it }
        // entered and month both read Clock.now, so the entry and the month line up.
        assertTrue(ok && Contest.entered(a, Clock.now()))
        play(b, "b")
        Contest.loadBallot(b)
        val entry = Contest.ballot.single()
        var r = ""
        Contest.vote(b, entry) { r = it }
        // The vote's result moves from "visit" before the uid is in visited, to "ok", then to
        // "voted" on a repeat.
        assertEquals("visit", r)
        val month = Contest.month(Clock.now())
        var seen: Farm? = null
        Contest.loadTown(month, ua) { seen = it }
        assertEquals(25, seen!!.level)
        Contest.visited.add(ua)
        Contest.vote(b, entry) { r = it }
        assertEquals("ok", r)
        Contest.vote(b, entry) { r = it }
        assertEquals("voted", r)
        // The server closes last month and awards A.
        server("contest/${month - 1}", mapOf("closed" to true,
            "top" to listOf(mapOf("uid" to ua, "name" to "Anna", "face" to "face_c1", "level" to 25L, "votes" to 7L))))
        // This is a prize for month - 1, rank 1 of 2, with 7 votes and 30 cash, not yet claimed.
        // Claiming it adds exactly those 30 cash.
        server("players/$ua/contestPrizes/p1", mapOf("month" to month - 1L, "rank" to 1L, "of" to 2L,
            "votes" to 7L, "cash" to 30L, "claimed" to false))
        Contest.loadResults(true)
        assertEquals(7, Contest.winners.single().votes)
        play(a, "a")
        Contest.pollPrizes(a, true)
        val cash = a.cash
        assertTrue(Contest.claim(a, Contest.prizes.single()))
        assertEquals(cash + 30, a.cash)
        // After the claim, polling lists no prizes, and a hand-built ContestPrize with the same id
        // p1 is refused.
        Contest.pollPrizes(a, true)
        assertTrue(Contest.prizes.isEmpty())
        assertFalse(Contest.claim(a, ContestPrize("p1", month - 1, 1, 2, 7, 30, null)))
    }
}
