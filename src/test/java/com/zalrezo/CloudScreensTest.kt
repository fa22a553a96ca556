package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.Vector2
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** On the desktop: the town saved to the cloud comes back when the device has lost its save; the account is deleted. */
class CloudScreensTest {
    companion object {
        @ClassRule @JvmField val dir = TemporaryFolder()
        private lateinit var run: GameRun
        private lateinit var g: ZalreZoGame
        private lateinit var on: OnlineRun
        private lateinit var ua: String

        @BeforeClass @JvmStatic fun start() {
            on = OnlineRun(dir.root)
            val a = on.town(1L, 18, "Anna")
            ua = on.play(a, "a")
            Cloud.saved(a, Save.write(a))
            Cloud.flush()
            // no save left on the device (new prefs), so the game makes a new town; --fresh would keep the cloud off
            run = on.start()
            g = run.awaitTown()
        }

        @AfterClass @JvmStatic fun stop() = run.exit()
    }

    @Test fun aFreshStartIsOfferedTheCloudCopyAndRestoresItThenTheAccountIsDeleted() {
        run.await { g.shown(reads("cloud.restore")).isNotEmpty() }
        run.tap("cloud.restore")
        run.await { g.home.level == 18 && g.farm === g.home }
        assertEquals("Anna", run.gl { g.home.friends.name })
        // Settings offers no way in while ACCOUNT_DELETION is off, so the screen is opened directly.
        run.gl { g.hud.panels.openDeleteAccount() }
        run.tap("account.delete.next")
        val at = run.gl {
            val b = g.shown(reads("account.delete.button")).single()
            g.hud.stage.stageToScreenCoordinates(b.localToStageCoordinates(Vector2(b.width / 2, b.height / 2)))
        }
        run.gl { Gdx.input.inputProcessor.touchDown(at.x.toInt(), at.y.toInt(), 0, 0) }
        run.await { g.shown(reads("account.delete.done")).isNotEmpty() }
        run.gl { Gdx.input.inputProcessor.touchUp(at.x.toInt(), at.y.toInt(), 0, 0) }
        assertNull(run.gl { Cloud.uid })
        assertNull(on.stored("saves/$ua"))
    }
}
