/*
 * Plays the club screens end to end against the server behind OnlineRun. The class setup gives
 * Bo's club 50 week points before starting the game at level 20, and the single test then steps
 * through the panels in order. run.gl runs code on the game's thread, while await and eventually
 * poll until their condition holds.
 */
package com.zalrezo

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * The club screen: Bo's club "Sunny" is on the stand-in server with points for the
 * week; the player creates a club and leaves it, joins Sunny, chats, finishes a task for the
 * club's week and sees the race.
 */
class ClubScreensTest {
    companion object {
        @ClassRule @JvmField val dir = TemporaryFolder()
        private lateinit var on: OnlineRun
        private lateinit var run: GameRun
        private lateinit var g: ZalreZoGame
        private lateinit var ub: String

        @BeforeClass @JvmStatic fun start() {
            on = OnlineRun(dir.root)
            val b = on.town(2L, 20, "Bo")
            ub = on.play(b, "b")
            Social.createClub(b, "Sunny") {}
            Social.clubPoints(b, 50, "task")
            run = on.start("--level=20")
            g = run.awaitTown()
        }

        @AfterClass @JvmStatic fun stop() = run.exit()
    }

    @Test fun aClubIsCreatedAndLeftAnotherJoinedChattedInEarnedForAndRaced() {
        run.gl { g.ctl.bubble(g.building("coop")) }
        assertEquals("club", run.panel)
        run.tap("club.join_or_create")
        run.await { Social.openClubs.any { it.name == "Sunny" } }
        run.typing("Mine", reads("club.create"))
        run.await { Social.club?.name == "Mine" }
        // The first tap asks for confirmation; the second one leaves.
        run.tap("club.leave")
        assertEquals("ask", run.panel)
        run.tap("club.leave")
        run.await { g.home.friends.club == "" && Social.club == null }

        run.gl { g.hud.panels.openClub() }
        run.await { Social.openClubs.any { it.name == "Sunny" } }
        run.tapIn("Sunny", "club.join")
        run.await { Social.club?.name == "Sunny" && Social.members.size == 2 }
        // Read on the game thread once joined; id is the club's key on the server.
        val (ua, id) = run.gl { Cloud.uid!! to g.home.friends.club }

        run.tap("club.tab.chat")
        run.tap("club.say")
        run.await { Social.clubChat.any { it.uid == ua } }
        assertTrue(on.rows("clubs/$id/chat").any { it["from"] == ua })

        run.tap("club.take")
        // Bumps the task's counter by its need so the task can be finished; made tasks are counted
        // under made:target.
        val task = run.gl { g.home.club.active!!.also { g.home.bump(if (it.kind == "made") "made:" + it.target else it.kind, it.need) } }
        run.tap("club.finish")
        // The server's total is Bo's 50 plus the task's points.
        on.eventually { (on.stored("clubs/$id")!!["weekPoints"] as Number).toInt() == 50 + task.points }
        assertEquals(task.points, (on.stored("clubs/$id/members/$ua")!!["points"] as Number).toInt())

        run.tap("club.tab.race")
        // Waits until this club is first in the race.
        run.await { Social.race.firstOrNull()?.id == id }
        assertTrue(run.sees("Sunny"))
    }
}
