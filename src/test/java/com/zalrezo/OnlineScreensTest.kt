/*
 * Drives the game's online screens against a file-backed server kept in a class-wide temporary
 * folder. Class setup first plays a town named Bo on device "b": it enters the contest, earns and
 * sends rank points, and lists and publishes 5 of a tradable item from slot 0. Then it boots the
 * player's game on device "a", whose start arguments turn the contest and the players' market on.
 * Each test taps through screens, reads game state on the game's thread through run.gl, and checks
 * the documents the server then holds.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * The online screens: Bo entered this month's contest, earned rank points
 * and put a stall listing up for other towns on the stand-in server; then the player's game starts
 * with the contest and the players' market on, as its start arguments turn them on.
 */
class OnlineScreensTest {
    companion object {
        /**
         * One folder for the whole class holds both the server file and the game's prefs, so Bo's
         * documents are there when the game starts.
         */
        @ClassRule @JvmField val dir = TemporaryFolder()
        private lateinit var on: OnlineRun
        private lateinit var run: GameRun
        private lateinit var g: ZalreZoGame
        /**
         * Bo's account id, used to find Bo's contest entry, rank row, report and market lot.
         */
        private lateinit var ub: String
        /**
         * Bo lists this item, and the player's own listing uses it too.
         */
        private var item = ""

        @BeforeClass @JvmStatic fun start() {
            on = OnlineRun(dir.root)
            val b = on.town(2L, 30, "Bo")
            ub = on.play(b, "b")
            // Bo's game has both on; the player's game turns them on from its start arguments.
            Contest.on = true; PlayerMarket.on = true
            Contest.enter(b) {}
            repeat(3) { Rank.earn(b, "order") }
            Rank.send(b, true)
            item = b.market.catalog().first { b.market.tradable(it) }
            b.add(item, 5)
            // Slot 0, which is why the server document checked after the purchase is
            // "market/<Bo>_0".
            b.market.list(0, item, 5, b.market.fairPrice(item, 5), false, Clock.now())
            PlayerMarket.publish(b, 0)
            // Both flags are global; they are turned back off so the game sees them on only
            // through its start arguments.
            Contest.on = false; PlayerMarket.on = false
            run = on.start("--level=30", "--town_contest", "--market_players")
            g = run.awaitTown()
        }

        @AfterClass @JvmStatic fun stop() = run.exit()
    }

    @Before fun nothingOpen() { run.gl { g.hud.panels.close(true) } }

    /**
     * Read on the game's thread on each use, since the player's account belongs to the running
     * game.
     */
    private val ua get() = run.gl { Cloud.uid!! }

    // The settings screen offers the Google link (account deletion is off: ACCOUNT_DELETION).
    @Test fun theSettingsScreenLinksAGoogleAccount() {
        run.tap(g.showing("ui_gear"), "the settings button")
        assertEquals("settings", run.panel)
        run.await { g.shown(reads("cloud.link")).isNotEmpty() }
        run.tap("cloud.link")
        run.await { Cloud.google == "player@localhost" && g.shown(reads("cloud.linked")).isNotEmpty() }
    }

    // The rank boards' contest button (shown while the contest is on) opens it.
    @Test fun theContestIsEnteredAndAnotherTownVisitedAndVotedFor() {
        run.tap(g.showing("ui_trophy"), "the rank button")
        run.tap("contest")
        assertEquals("contest", run.panel)
        run.tap("contest.enter")
        // The entry must be recorded in the game before the server is asked for the month's entry
        // document.
        run.await { Contest.entered(g.home, Clock.now()) }
        val month = run.gl { Contest.month(Clock.now()) }
        assertNotNull(on.stored(Contest.entryPath(month, ua)))
        run.await { g.shown(reads("Bo")).isNotEmpty() }
        run.tap("visit")
        run.await { g.visiting }
        run.tap("contest.vote_btn")
        run.await { g.home.contest.votedFor(ub, Clock.now()) }
        assertTrue(on.rows("contestVotes").any { it["voter"] == ua && it["entry"] == ub })
        run.gl { Gdx.input.inputProcessor.keyDown(Input.Keys.ESCAPE) }
        // Escape ends the visit and returns to the contest panel, not to the town.
        run.await { !g.visiting && g.hud.panels.name == "contest" }
    }

    @Test fun theBoardsShowAnotherTownAcrossATabSwitchAndItIsReported() {
        run.tap(g.showing("ui_trophy"), "the rank button")
        assertEquals("rank", run.panel)
        run.await { g.shown(reads("Bo")).isNotEmpty() }
        run.tap("rank.board_week")
        run.await { RankUi.board == "week" && g.shown(reads("Bo")).isNotEmpty() }
        run.tap(g.showing("ui_excl"), "Bo's report flag")
        assertEquals("ask", run.panel)
        run.tap("rank.report")
        run.await { ub in g.home.rank.reported }
        // The report document is keyed reporter_reported; it is written asynchronously, so the
        // test thread polls for it.
        on.eventually { on.stored("rankReports/${ua}_$ub") != null }
    }

    @Test fun aStallListingIsPublishedAndAnotherTownsBought() {
        run.gl { g.home.add(item, 3) }
        run.tap(g.showing("ui_market"), "the market button")
        assertEquals("market", run.panel)
        run.tap("mk.put")
        assertTrue(run.sees("mk.for_towns"))
        run.tap("mk.sell")
        // The published listing is the one with a non-zero pub, whichever slot mk.sell used.
        val slot = run.gl { g.home.market.listings.indexOfFirst { it != null && it.pub != 0L } }
        on.eventually { on.stored("market/${ua}_$slot")?.get("open") == true }

        run.tap("mk.tab.towns")
        run.await { PlayerMarket.lots.any { it.seller == ub } && g.shown(reads("Bo")).isNotEmpty() }
        // Snapshots Bo's lot, the item count and the coins in one game-thread call, before the
        // purchase changes them.
        val (lot, had, coins) = run.gl { Triple(PlayerMarket.lots.single { it.seller == ub }, g.home.count(item), g.home.coins) }
        run.tap(reads(Ui.fmt(lot.price)), "Bo's lot")
        run.await { g.home.count(item) == had + 5 }
        assertEquals(coins - lot.price, run.gl { g.home.coins })
        // Bo's own listing document records the player as its buyer.
        assertEquals(ua, on.stored("market/${ub}_0")!!["buyer"])
    }
}
