/*
 * Takes two towns through one club against the Online base's server: A creates it, B finds it
 * among the open clubs and joins, chats, earns points for the weekly race and leaves, and a second
 * test checks two refused joins. Social holds the current club, its members, chat, open list and
 * race. Before each town acts, play is called for it, and calling it again for A makes A's view
 * show what B changed. Both tests share the ok flag, which each callback sets.
 */
package com.zalrezo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** On the stand-in server: a club made by one town and joined by another. */
class ClubTest : Online() {
    private val a = town(1L, 20, "Anna")
    private val b = town(2L, 20, "Bo")
    /**
     * The asserts right after each call expect the callback to have set this by the time the call
     * returns.
     */
    private var ok = false

    @Test fun createJoinChatEarnRaceAndLeave() {
        val ua = play(a, "a")
        Social.createClub(a, "Sunny") { ok = it }
        assertTrue(ok)
        // The club id comes from A's friends record, and later B's record and the race entry must
        // match it.
        val id = a.friends.club
        assertEquals("Sunny", Social.club!!.name)
        val ub = play(b, "b")
        Social.loadClub(b, true)
        // B takes the club from openClubs by id; single fails the test if it is missing or listed
        // twice.
        Social.joinClub(b, Social.openClubs.single { it.id == id }) { ok = it }
        assertTrue(ok)
        assertEquals(id, b.friends.club)
        assertEquals(setOf(ua, ub), Social.members.map { it.uid }.toSet())
        var said = ""
        // Here the second argument decides the outcome: 0 reports an empty string and 1 reports
        // "limit".
        Social.say(b, 0, -1) { said = it }
        assertEquals("", said)
        Social.say(b, 1, -1) { said = it }
        assertEquals("limit", said)
        // These 50 points from B show up in the club's week total, in B's member row and in the
        // race, which holds only this club.
        Social.clubPoints(b, 50, "task")
        assertEquals(50, Social.club!!.weekPoints)
        assertEquals(50, Social.members.first { it.uid == ub }.points)
        assertEquals(id, Social.race.single().id)
        play(a, "a")
        assertEquals(50, a.club.onlinePoints)
        assertEquals(ub, Social.clubChat.single().uid)
        play(b, "b")
        // After leaving, B's club is the empty string, and A's reload shows a single member.
        Social.leaveClub(b)
        assertEquals("", b.friends.club)
        play(a, "a")
        assertEquals(1, Social.club!!.members)
        assertEquals(listOf(ua), Social.members.map { it.uid })
    }

    @Test fun aFullClubOrAMemberElsewhereCannotJoin() {
        play(a, "a")
        Social.createClub(a, "Sunny") { ok = it }
        val club = Social.club!!
        play(b, "b")
        // This hand-built OnlineClub has the real id but different counts, and the join is
        // refused.
        Social.joinClub(b, OnlineClub(club.id, club.name, 0, 30, club.week, 0, club.owner, true, 15)) { ok = it }
        assertFalse(ok)
        // A town already in another club is refused even for the real club.
        b.friends.club = "elsewhere"
        Social.joinClub(b, club) { ok = it }
        assertFalse(ok)
        // The stored record still counts only the creator, so neither refusal wrote a member.
        assertEquals(1L, (stored("clubs/${club.id}")!!["members"] as Number).toLong())
    }
}
