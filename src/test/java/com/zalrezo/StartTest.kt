package com.zalrezo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files

/** The desktop start: the boot steps, a new town on the first run, the saved town after. */
class StartTest {
    @Test fun theFirstRunMakesANewTownAndTheNextLoadsIt() {
        val prefs = Files.createTempDirectory("prefs").toFile()
        val first = GameRun(prefs)
        val g = first.awaitTown()
        val placed = first.gl {
            // a new town: the tutorial's first step, the start area's buildings
            assertEquals(0, g.farm.tutorial)
            assertTrue(g.tutorial.active)
            assertTrue(g.farm === g.home && g.view.farm === g.farm)
            g.farm.coins = 4321
            g.farm.placed.size
        }
        // going to the background plans the reminders and counts the absence for the
        // app-open ad on return
        var planned: List<Note>? = null
        Host.platform = object : Platform { override fun schedule(notes: List<Note>) { planned = notes } }
        val leaves = Ads.INSTANCE.leaves
        first.gl { g.pause() }
        Host.platform = object : Platform {}
        assertTrue(planned!!.isNotEmpty())
        assertEquals(leaves + 1, Ads.INSTANCE.leaves)
        first.exit()

        val second = GameRun(prefs)
        val h = second.awaitTown()
        second.gl {
            assertEquals(4321, h.farm.coins)
            assertEquals(placed, h.farm.placed.size)
        }
        second.exit()
    }
}
