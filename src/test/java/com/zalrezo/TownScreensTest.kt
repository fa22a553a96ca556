/*
 * UI tests that drive one shared game run through taps, as a player would. The run starts with a
 * fresh town at level 40 and the "--isles=hidden" flag. They buy the aurora isle and open its
 * buildings, list a barn item at the market stall, adopt a pet and fish. Host.platform is swapped
 * to watchedAds only for the camp's video and is reset afterwards, and again in stop.
 */
package com.zalrezo

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.nio.file.Files

/** The isle screens, the farmers' market, the pet house and fishing, opened as a tap opens them. */
class TownScreensTest {
    companion object {
        private lateinit var run: GameRun
        private lateinit var g: ZalreZoGame

        @BeforeClass @JvmStatic fun start() {
            // Started once for the class, so a town changed by one test is what the next test
            // sees.
            run = GameRun(Files.createTempDirectory("prefs").toFile(), "--fresh", "--level=40", "--isles=hidden")
            g = run.awaitTown()
        }

        @AfterClass @JvmStatic fun stop() {
            Host.platform = object : Platform {}
            run.exit()
        }
    }

    /** A tap on [type]'s bubble, as the map hands it to the Controller. */
    private fun tapBuilding(type: String) = run.gl { g.ctl.bubble(g.building(type)) }

    @Test fun anIsleIsBoughtAndItsBuildingsOpen() {
        // Opening the panel and reading coins in one block gives the balance before the purchase.
        val coins = run.gl { g.hud.panels.openIsland(g.farm.isle("aurora")); g.farm.coins }
        assertEquals("island_aurora", run.panel)
        run.tap(I18n["island.buy"])
        run.gl {
            assertTrue(g.farm.isle("aurora").owned)
            assertTrue(g.farm.coins < coins)
        }
        // the isle's story speaks up; a tap goes on
        if (run.sees(I18n.get("hud.tap"))) run.tap(I18n.get("hud.tap"))
        tapBuilding("aurora_observatory")
        assertEquals("observatory", run.panel)
        tapBuilding("sauna")
        assertEquals("sauna", run.panel)
        // the camp's video adds a dig mark on the hidden isle and goes there
        tapBuilding("explorer_camp")
        assertEquals("camp", run.panel)
        // Dig marks are counted before the video, to check it adds exactly one.
        val marks = run.gl { g.farm.isle("hidden").openMarks(g.hud.panels.now()).size }
        // Rewarded videos play to the end, so the dig.more tap earns its reward.
        Host.platform = watchedAds
        run.tap(I18n["dig.more"])
        // The reward arrives on later frames, so this polls rather than asserting at once.
        run.await { g.farm.isle("hidden").openMarks(g.hud.panels.now()).size == marks + 1 }
        assertEquals("", run.panel)
        Host.platform = object : Platform {}
    }

    @Test fun theMarketStallListsWhatTheBarnHolds() {
        run.gl { g.farm.add("wheat", 10) }
        tapBuilding("farmers_market")
        assertEquals("market", run.panel)
        run.tap(I18n.get("mk.put"))
        // MarketUi.pick holds the item that the put tap chose.
        val item = run.gl { MarketUi.pick }
        assertNotNull(item)
        val had = run.gl { g.farm.count(item!!) }
        run.tap(I18n.get("mk.sell"))
        run.gl {
            val listing = g.farm.market.listings.filterNotNull().single()
            assertEquals(item, listing.item)
            // The barn loses exactly the quantity listed.
            assertEquals(had - listing.qty, g.farm.count(item!!))
            // Closes the stall so the shared run has no panel open.
            g.hud.panels.close()
        }
    }

    @Test fun aPetIsAdoptedAndAFishIsCaught() {
        tapBuilding("pet_house")
        assertEquals("pets", run.panel)
        run.tap(I18n.get("pet.adopt"))
        assertEquals(1, run.gl { g.farm.pets.pets.size })
        // WorldView.FISH is handed to the Controller the way the map hands a building.
        run.gl { g.hud.panels.close(); g.ctl.bubble(WorldView.FISH) }
        assertEquals("fishing", run.panel)
        val casts = run.gl { g.farm.pets.casts }
        run.tap(I18n.get("fish.cast"))
        // Each cast uses one.
        assertEquals(casts - 1, run.gl { g.farm.pets.casts })
        run.await { g.shown(reads(I18n.get("fish.bite"))).isNotEmpty() }
        run.tap(I18n.get("fish.bite"))
        // Either a catch or the barn-full failure passes, since the barn may have no room.
        assertTrue(run.sees(I18n.get("fish.caught")) || run.sees(I18n.get("fail.barn")))
        run.gl { g.hud.panels.close() }
    }
}
