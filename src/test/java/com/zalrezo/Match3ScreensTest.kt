package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.Vector2
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.nio.file.Files

/** The booth's hall, a level's board, a win and a loss, as the player taps and swipes. */
class Match3ScreensTest {
    companion object {
        private lateinit var run: GameRun
        private lateinit var g: ZalreZoGame

        @BeforeClass @JvmStatic fun start() {
            run = GameRun(Files.createTempDirectory("prefs").toFile(), "--fresh", "--level=20")
            g = run.awaitTown()
        }

        @AfterClass @JvmStatic fun stop() = run.exit()
    }

    /** From the booth's hall onto the current level's board. */
    private fun startLevel() {
        assertEquals("m3", run.panel)
        run.tap(I18n.f("m3.level", run.gl { g.farm.harvest.level }))
        run.tap(I18n.get("m3.play"))
        assertEquals("m3_board", run.panel)
        Thread.sleep(1_500)
    }

    /** Swipes a move the board allows, from one cell onto the next. */
    private fun swipe() = run.gl {
        val view = g.shown { it is M3View }.single() as M3View
        val (from, to) = view.b.allMoves().first()
        val cell = view.width / view.b.w
        fun at(i: Int) = g.hud.stage.stageToScreenCoordinates(
            view.localToStageCoordinates(Vector2((view.b.x(i) + .5f) * cell, (view.b.y(i) + .5f) * cell)))
        val a = at(from); val b = at(to)
        Gdx.input.inputProcessor.touchDown(a.x.toInt(), a.y.toInt(), 0, 0)
        Gdx.input.inputProcessor.touchDragged(b.x.toInt(), b.y.toInt(), 0)
        Gdx.input.inputProcessor.touchUp(b.x.toInt(), b.y.toInt(), 0, 0)
    }

    @Test fun aLevelIsWonThenTheNextIsLost() {
        run.gl { g.ctl.bubble(g.building("game_booth")) }
        startLevel()
        val level = run.gl { g.farm.harvest.level }
        // the goals are one move from done: the next match wins
        run.gl { M3Play.live!!.left.keys.forEach { M3Play.live!!.left[it] = 0 } }
        swipe()
        run.await { g.shown(reads(I18n.get("m3.win"))).isNotEmpty() }
        assertEquals(level + 1, run.gl { g.farm.harvest.level })
        run.tap(I18n.get("m3.home"))
        run.await { g.hud.panels.name == "m3" }

        startLevel()
        // one move left and goals no move can reach: the board is seeded by the clock, and some
        // boards' first move alone would win the level
        val lives = run.gl {
            M3Play.live!!.moves = 1; M3Play.live!!.left.keys.forEach { M3Play.live!!.left[it] = 99 }
            g.farm.harvest.livesAt(g.hud.panels.now())
        }
        swipe()
        run.await { g.shown(reads(I18n.get("m3.giveup"))).isNotEmpty() }
        run.tap(I18n.get("m3.giveup"))
        run.gl {
            assertEquals(lives - 1, g.farm.harvest.livesAt(g.hud.panels.now()))
            assertTrue(M3Play.live == null)
            g.hud.panels.close()
        }
    }

    @Test fun theBoothIntroducesItselfOnceAndItsPlayOpensTheHall() {
        run.gl { g.hud.panels.close(true); g.farm.harvest.introduced = false }
        run.await { g.hud.panels.name == "m3_intro" }
        run.tap(I18n.get("m3.play"))
        run.await { g.hud.panels.name.startsWith("m3") && g.hud.panels.name != "m3_intro" }
        assertTrue(run.gl { g.farm.harvest.introduced })
        run.gl { g.hud.panels.close(true) }
    }
}
