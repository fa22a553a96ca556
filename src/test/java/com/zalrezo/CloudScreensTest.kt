package com.zalrezo

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Job 27 on the desktop: the town saved to the cloud comes back when the device has lost its save. */
class CloudScreensTest {
    companion object {
        @ClassRule @JvmField val dir = TemporaryFolder()
        private lateinit var run: GameRun
        private lateinit var g: ZalreZoGame

        @BeforeClass @JvmStatic fun start() {
            val on = OnlineRun(dir.root)
            val a = on.town(1L, 18, "Anna")
            on.play(a, "a")
            Cloud.saved(a, Save.write(a))
            Cloud.flush()
            // no save left on the device (new prefs), so the game makes a new town; --fresh would keep the cloud off
            run = on.start()
            g = run.awaitTown()
        }

        @AfterClass @JvmStatic fun stop() = run.exit()
    }

    @Test fun aFreshStartIsOfferedTheCloudCopyAndRestoresIt() {
        run.await { g.shown(reads("cloud.restore")).isNotEmpty() }
        run.tap("cloud.restore")
        run.await { g.home.level == 18 && g.farm === g.home }
        assertEquals("Anna", run.gl { g.home.friends.name })
    }
}
