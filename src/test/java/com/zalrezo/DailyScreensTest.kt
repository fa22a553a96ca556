package com.zalrezo

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.nio.file.Files

/** The wheel, deals and the Halloween pack, the profile and a photo of the town, through their screens. */
class DailyScreensTest {
    companion object {
        private lateinit var run: GameRun
        private lateinit var g: ZalreZoGame

        @BeforeClass @JvmStatic fun start() {
            run = GameRun(Files.createTempDirectory("prefs").toFile(), "--fresh", "--level=10", "--festival=halloween")
            g = run.awaitTown()
        }

        @AfterClass @JvmStatic fun stop() {
            Host.platform = object : Platform {}
            run.exit()
        }
    }

    @Test fun theWheelSpinsFreeOnceADayThenForVideos() {
        val meter = run.gl { g.farm.wheelMeter.also { g.hud.panels.openWheel() } }
        assertEquals("wheel", run.panel)
        run.tap(I18n.get("spin_free"))
        run.await { g.farm.wheelLastFree == g.today() }
        assertEquals((meter + 1) % 10, run.gl { g.farm.wheelMeter })
        // once the turn has landed the free button gives way to the video spin
        run.await { g.shown(reads(I18n.get("gives.spin"))).isNotEmpty() }
        Host.platform = watchedAds
        val videos = run.gl { g.farm.spinVideos }
        // a second ad waits out the quiet second after the first
        repeat(videos) { run.tap(I18n.get("gives.spin")); Thread.sleep(1_100) }
        run.await { g.farm.wheelMeter == (meter + 2) % 10 }
        // the wheel's "i" does nothing while the turn runs; once it ends, it opens the odds page, which
        // goes back to the wheel when closed
        val until = System.currentTimeMillis() + 30_000
        while (run.panel != "wheel_odds" && System.currentTimeMillis() < until) run.tap("i")
        assertEquals("wheel_odds", run.panel)
        run.gl { g.hud.panels.close() }
        assertEquals("wheel", run.panel)
        run.gl { g.hud.panels.close() }
    }

    @Test fun aPackBoughtWithNoStoreEndsUnpaid() {
        Host.platform = object : Platform {}
        val before = run.gl { g.hud.panels.openDeals(); Triple(g.farm.cash, g.farm.coins, g.farm.bought.toSet()) }
        assertEquals("deals", run.panel)
        val pack = run.gl { Offers.current(g.farm, g.hud.panels.now()).first { it.kind != "halloween" } }
        run.tap(Store.price(pack.id))
        run.gl {
            assertEquals(before, Triple(g.farm.cash, g.farm.coins, g.farm.bought.toSet()))
            assertTrue(Offers.current(g.farm, g.hud.panels.now()).any { it.id == pack.id })
        }
        // the Halloween pack is its own paywall while the festival runs, and ends unpaid the same way
        run.gl { g.hud.panels.openValuePack("halloween") }
        assertEquals("halloween", run.panel)
        val halloween = run.gl { Offers.current(g.farm, g.hud.panels.now()).first { it.kind == "halloween" } }
        run.tap(Store.price(halloween.id))
        run.gl {
            assertEquals(before, Triple(g.farm.cash, g.farm.coins, g.farm.bought.toSet()))
            assertFalse(g.farm.events.packsBought.any { it.endsWith(Offers.HALLOWEEN_KEY) })
            g.hud.panels.close()
        }
    }

    @Test fun theProfileTakesANewFace() {
        run.gl { g.hud.panels.openProfile() }
        assertEquals("profile", run.panel)
        val face = run.gl { Profile.FACES.first { it != g.farm.friends.face } }
        run.tap(g.showing(face), face)
        run.gl {
            assertEquals(face, g.farm.friends.face)
            assertFalse(g.farm.friends.photo)
            g.hud.panels.close()
        }
    }

    @Test fun theCameraButtonHandsTheTownsFrameToThePlatformAsAPng() {
        var saved: ByteArray? = null
        Host.platform = object : Platform {
            override fun savePhoto(png: ByteArray, done: (Boolean) -> Unit) { saved = png; done(true) }
        }
        run.gl { g.hud.panels.close(true) }
        run.tap(g.showing("ui_camera"), "the camera button")
        run.await { g.shown(reads("photo_saved")).isNotEmpty() }
        Host.platform = object : Platform {}
        assertEquals(listOf(0x89, 'P'.code, 'N'.code, 'G'.code), saved!!.take(4).map { it.toInt() and 0xff })
    }
}
