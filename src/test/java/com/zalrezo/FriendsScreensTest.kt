/*
 * Plays the desktop game against the shared cloud store while other towns act through Social
 * first. The companion creates five towns, each played under its own short id, to set up a
 * friendship, a help ask, a gift, a note, an incoming request and an explore entry. It then starts
 * the game at level 20 with Ed's invite link, waits for the town to show and closes the starter
 * offer. Both tests share this single run, so the second starts from the screen the setup leaves.
 * The tests tap UI keys, wait for Social or home state, and check rows written to the store.
 */
package com.zalrezo

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * The friends screens: other towns play on the stand-in server first (Bo befriends
 * the player, asks for help, sends a gift and a note; Cy asks to be friends; Di is out there), then
 * the player finds, befriends, gifts, writes to, helps, visits and likes them.
 */
class FriendsScreensTest {
    companion object {
        /**
         * A temporary folder made for this class holds the run's data and is deleted afterwards.
         */
        @ClassRule @JvmField val dir = TemporaryFolder()
        private lateinit var on: OnlineRun
        private lateinit var run: GameRun
        private lateinit var g: ZalreZoGame
        private lateinit var ua: String
        private lateinit var ub: String
        private lateinit var uc: String
        private lateinit var ud: String
        private lateinit var ue: String
        /**
         * The non-tool item Bo asks for; the help test later adds two to the player's town so the
         * ask can be met.
         */
        private var item = ""

        @BeforeClass @JvmStatic fun start() {
            on = OnlineRun(dir.root)
            val a = on.town(1L, 20, "Anna")
            ua = on.play(a, "a")
            val b = on.town(2L, 20, "Bo")
            ub = on.play(b, "b")
            Social.sendRequest(b, ua) {}
            // The player plays again so Social picks up Bo's request before the player accepts its
            // only entry.
            on.play(a, "a")
            Social.accept(a, Social.requests.single()) {}
            on.play(b, "b")
            item = b.friends.asks.askable().first { !b.friends.asks.isTool(it) }
            Social.askItem(b, item, 2) {}
            Social.sendGift(b, ua) {}
            Social.sendNote(b, ua, 0, -1) {}
            val c = on.town(3L, 20, "Cy")
            uc = on.play(c, "c")
            Social.sendRequest(c, ua) {}
            ud = on.play(on.town(4L, 20, "Di"), "d")
            // A high rnd puts Di where the player's explore list finds it, as in FriendsTest.
            on.cloud.put("players/$ud", mapOf("rnd" to 0.95))
            val e = on.town(5L, 20, "Ed")
            ue = on.play(e, "e")
            // The invite is passed as a launch argument, the same way a link would open the game.
            run = on.start("--level=20", "--invite=${Invites.link(e.friends.code)}")
            g = run.awaitTown()
            // the town shows with the starter offer, which the player closes
            run.await { g.hud.panels.name == "offer" }
            run.gl { g.hud.panels.close() }
        }

        /**
         * Closes the game after all tests so its thread and window end.
         */
        @AfterClass @JvmStatic fun stop() = run.exit()
    }

    // On the desktop: the invite the game starts with reaches Social, which befriends its owner.
    @Test fun anInviteLinkTheGameOpensWithMakesItsOwnerAFriend() {
        run.await { Social.isFriend(ue) }
    }

    @Test fun aTownIsFoundBefriendedGiftedWrittenToHelpedVisitedAndLiked() {
        run.tap(g.showing("ui_friends"), "the friends button")
        assertEquals("friends", run.panel)
        // Bo's friendship and Cy's request reach the screen only after Social loads, so the test
        // waits for both.
        run.await { Social.isFriend(ub) && Social.requests.any { it.uid == uc } }
        run.tapIn("Cy", "fr.req_accept")
        run.await { Social.isFriend(uc) }

        run.tap("fr.tab.explore")
        run.await { Social.explore.any { it.uid == ud } }
        run.tapIn("Di", "fr.add")
        run.await { ud in g.home.friends.requested }
        assertNotNull(on.stored("players/$ud/requests/$ua"))

        run.tap("fr.tab.friends")
        run.tapIn("Bo", "fr.gift_send")
        // Once a gift is sent, canGift turns false, and a gift row from the player appears under
        // Bo.
        run.await { !g.home.friends.canGift(ub, System.currentTimeMillis()) }
        assertNotNull(on.stored("players/$ub/gifts/$ua"))
        run.tapIn("Bo", "fr.note")
        assertEquals("note", run.panel)
        run.tap("say.thanks")
        run.tap("fr.note_send")
        assertEquals("friends", run.panel)
        // The thanks phrase is stored in the note row as say = 1.
        assertTrue(on.rows("players/$ub/notes").any { it["from"] == ua && (it["say"] as Number).toInt() == 1 })

        run.tap("fr.tab.help")
        run.await { Social.gifts.any { it.from == ub } && Social.friendHelps.any { it.owner == ub } }
        // Runs on the game thread so adding the items and reading the help entry do not race the
        // game's frames.
        val help = run.gl { g.home.add(item, 2); Social.friendHelps.single { it.owner == ub } }
        run.tapIn("Bo", "fr.give")
        run.await { help.done }
        assertEquals(true, on.stored("help/${help.id}")!!["done"])
        run.tapIn("Bo", "fr.gift_open")
        run.await { Social.gifts.isEmpty() }
        // Opening Bo's gift removes it from the player's gift rows on the store.
        assertNull(on.stored("players/$ua/gifts/$ub"))

        run.tap("fr.tab.friends")
        run.tapIn("Bo", "visit")
        run.await { g.visiting }
        run.tap("like")
        run.await { "u:$ub" in g.home.friends.liked }
        // Bo's like count becomes 1, and the visit is recorded under Bo.
        assertEquals(1, (on.stored("players/$ub")!!["likes"] as Number).toInt())
        assertNotNull(on.stored("players/$ub/visits/$ua"))
    }
}
