/*
 * Opens the festival, pass and workshop panels of a real game started at level 30 with Halloween
 * forced, and presses their buttons through run.tap. Where a video has to play, Host.platform is
 * swapped for watchedAds, and afterwards it is set back to a bare Platform, in stop as well. The
 * first test checks that buying the pass with no store leaves both premium and membership off.
 */
package com.zalrezo

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.nio.file.Files

/** The festival, the farm pass and the event workshop, through their screens. */
class EventScreensTest {
    companion object {
        private lateinit var run: GameRun
        private lateinit var g: ZalreZoGame

        @BeforeClass @JvmStatic fun start() {
            run = GameRun(Files.createTempDirectory("prefs").toFile(), "--fresh", "--level=30", "--festival=halloween")
            g = run.awaitTown()
        }

        @AfterClass @JvmStatic fun stop() {
            Host.platform = object : Platform {}
            run.exit()
        }
    }

    @Test fun theFestivalAndThePassOpenAndThePassEndsUnpaid() {
        run.gl { g.hud.panels.openFestival() }
        assertEquals("festival", run.panel)
        run.gl { g.hud.panels.close(); g.hud.panels.openPass() }
        assertEquals("pass", run.panel)
        // The buy button is found by its formatted label, with the price taken from Store.
        run.tap(I18n.f("pass_sub_buy", Store.price("farm_pass_monthly")))
        run.gl {
            assertFalse(g.farm.events.premium)
            assertFalse(g.farm.member(g.hud.panels.now()))
            g.hud.panels.close()
        }
    }

    @Test fun theWorkshopMakesABatchAVideoFinishesItAndItsTokensAreCollected() {
        val token = run.gl {
            // Stocks the inputs so a batch can start, lets tendWorkshop place the workshop, then
            // opens its panel through the bubble.
            for ((item, n) in listOf("wheat" to 10, "corn" to 6, "carrot" to 6, "egg" to 5, "milk" to 5, "bread" to 4)) g.farm.add(item, n)
            g.farm.events.tendWorkshop(g.hud.panels.now())
            g.ctl.bubble(g.farm.find("event_workshop")!!)
            // The token the batch pays is read from the festival that is running.
            g.farm.events.workshop(g.hud.panels.now())!!.first.token
        }
        assertEquals("workshop", run.panel)
        run.tap(I18n.get("mach.make"))
        assertNotNull(run.gl { g.farm.events.batchKey })
        Host.platform = watchedAds
        run.tap(I18n.get("finish_now"))
        // The workshop's finish_now with watchedAds must leave the batch ready, which await waits
        // for.
        run.await { g.farm.events.batchReady(g.hud.panels.now()) }
        val had = run.gl { g.farm.count(token) }
        run.tap(I18n.get("claim"))
        run.gl {
            assertTrue(g.farm.count(token) > had)
            g.hud.panels.close()
        }
        Host.platform = object : Platform {}
    }
}
