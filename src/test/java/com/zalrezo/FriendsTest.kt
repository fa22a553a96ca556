/*
 * Runs the friend features between towns on the shared store through Social calls alone, with no
 * game window. Anna and Bo are new level-20 towns for each test; play makes a town the active
 * player and returns its id, and friends() leaves the two as friends. Each check comes right after
 * its call, so the tests rely on Social's callbacks having run before the call returns. r holds
 * the last string a callback gave.
 */
package com.zalrezo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** On the stand-in server: two towns find, befriend and meet each other. */
class FriendsTest : Online() {
    private val a = town(1L, 20, "Anna")
    private val b = town(2L, 20, "Bo")
    private var r = ""

    /** B finds A and asks; A accepts. */
    private fun friends(): Pair<String, String> {
        // Each play switches Social to that town, so the order of play calls decides whose
        // requests, gifts and notes are loaded.
        val ua = play(a, "a")
        val ub = play(b, "b")
        // Explore starts at a random point below 0.9 of the towns' random order: A sits above it.
        cloud.put("players/$ua", mapOf("rnd" to 0.95))
        // true makes explore reload from scratch, so Anna's new rnd is seen.
        Social.loadExplore(b, true)
        assertTrue(Social.explore.any { it.uid == ua })
        Social.sendRequest(b, ua) { r = it }
        assertEquals("sent", r)
        assertTrue(ua in b.friends.requested)
        play(a, "a")
        var went = false
        // Anna accepts the only request from Bo, and the callback reports that it went through.
        Social.accept(a, Social.requests.single { it.uid == ub }) { went = it }
        assertTrue(went)
        assertTrue(Social.isFriend(ub))
        return ua to ub
    }

    @Test fun friendsVisitLikeGiftAndNote() {
        val (ua, ub) = friends()
        var seen: Farm? = null
        Social.loadTown(ub) { seen = it }
        assertEquals(20, seen!!.level)
        Social.recordVisit(a, ub)
        Social.like(ub)
        Social.sendGift(a, ub) { r = it }
        assertEquals("ok", r)
        // A second gift to the same friend is answered "sent" and is not sent again.
        Social.sendGift(a, ub) { r = it }
        assertEquals("sent", r)
        Social.sendNote(a, ub, 0, -1) { r = it }
        assertEquals("", r)
        var note: FriendNote? = null
        Social.onNote = { note = it }
        play(b, "b")
        assertTrue(Social.isFriend(ua))
        assertTrue(Social.visitors.single().let { it.uid == ua && it.liked })
        // Bo's stored likes count is 1 after Anna's like, and Anna shows as a visitor who liked.
        assertEquals(1L, (stored("players/$ub")!!["likes"] as Number).toLong())
        assertEquals(ua, note!!.uid)
        assertNotNull(Social.openGift(b, Social.gifts.single()))
        // Opening the gift removes it both from the list and from Bo's gift rows on the store.
        assertTrue(Social.gifts.isEmpty() && stored("players/$ub/gifts/$ua") == null)
        // Asking again from the other side is answered "friend"; oneself, "self".
        Social.sendRequest(b, ua) { r = it }
        assertEquals("friend", r)
        Social.sendRequest(b, ub) { r = it }
        assertEquals("self", r)
    }

    @Test fun askGiveAndCollectHelpAndLendHands() {
        val (ua, ub) = friends()
        val asks = a.friends.asks
        val item = asks.askable().first { !asks.isTool(it) }
        Social.askItem(a, item, 2) { r = it }
        assertEquals("ok", r)
        play(b, "b")
        val help = Social.friendHelps.single()
        b.add(item, 2)
        val coins = b.coins
        var given: Result? = null
        Social.giveHelp(b, help) { given = it }
        assertSame(Result.Ok, given)
        // Meeting the ask pays Bo coins; a second give is refused with "ready".
        assertTrue(b.coins > coins)
        Social.giveHelp(b, help) { given = it }
        assertEquals("ready", (given as Result.Fail).reason)
        // A hand lent in A's town goes out with the next flush.
        b.friends.hands.outbox.getOrPut(ua) { ArrayList() }.add(Assist("water", 1, item, 0L))
        Social.flushAssists(b)
        var got = 0
        var thanks: List<Thanks> = emptyList()
        Social.onGot = { _, _, n -> got = n }
        Social.onThanks = { thanks = it }
        val had = a.count(item)
        play(a, "a")
        assertEquals(2, got)
        // Anna's next play delivers the two asked items, a thanks from Bo and a claimed mark on
        // the help row.
        assertEquals(had + 2, a.count(item))
        assertEquals(ub, thanks.single().uid)
        assertTrue(stored("help/${help.id}")!!["claimed"] == true)
    }

    @Test fun anInviteCodeBefriendsAndWelcomes() {
        val ua = play(a, "a")
        val code = a.friends.code
        assertTrue(Invites.valid(code))
        val c = town(3L, 5, "Cy")
        val results = ArrayList<String>()
        Social.onInvite = { results += it }
        val uc = play(c, "c")
        // A code that matches no town is answered "unknown"; Anna's code welcomes Cy and makes
        // Anna Cy's friend.
        Social.incomingInvite(c, "ZZZZZ2", "link")
        Social.incomingInvite(c, code, "link")
        assertEquals(listOf("unknown", "welcome"), results)
        assertTrue(Social.isFriend(ua) && c.friends.invite.welcome)
        assertEquals(ua, c.friends.invite.by)
        // Cy publishes so that Anna's invitee list can find Cy; Anna's own welcome flag stays off.
        Social.publish(c, true)
        play(a, "a")
        Social.loadInvites(true)
        assertEquals(uc, Social.invitees.single().uid)
        assertFalse(a.friends.invite.welcome)
    }
}
