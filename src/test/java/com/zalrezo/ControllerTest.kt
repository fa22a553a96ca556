package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.nio.file.Files

/** The map's input as the game wires it (jobs 2, 11, 12): pan, wheel zoom, placing, long-press moves. */
class ControllerTest {
    companion object {
        private lateinit var run: GameRun
        private lateinit var g: ZalreZoGame

        @BeforeClass @JvmStatic fun start() {
            run = GameRun(Files.createTempDirectory("prefs").toFile(), "--fresh", "--level=10")
            g = run.awaitTown()
        }

        @AfterClass @JvmStatic fun stop() = run.exit()
    }

    private val input get() = Gdx.input.inputProcessor

    @Test fun aDragPansTheWheelZoomsAndEscCancelsAPlacement() {
        val (x0, zoom0) = run.gl { g.view.cam.position.x to g.view.cam.zoom }
        run.gl { input.touchDown(640, 360, 0, 0); input.touchDragged(600, 360, 0); input.touchDragged(560, 360, 0); input.touchUp(560, 360, 0, 0) }
        run.gl {
            assertTrue(g.view.cam.position.x > x0)
            input.scrolled(0f, 1f)
            assertEquals(zoom0 * 1.1f, g.view.cam.zoom, 1e-4f)
            g.ctl.startPlacement("cottage")
            assertEquals("cottage", g.view.ghostType)
            input.keyDown(Input.Keys.ESCAPE)
            assertNull(g.view.ghostType)
        }
    }

    @Test fun aLongPressPicksABuildingUpAndConfirmMovesIt() {
        val p = run.gl {
            val p = g.farm.placed.first { Farm.movable(it.type) && !it.def.isField }
            g.view.focus(p.x + p.def.w / 2f, p.y + p.def.d / 2f)
            val at = g.view.screen(p.x + p.def.w / 2f, p.y + p.def.d / 2f, 20f)
            input.touchDown(at.x.toInt(), at.y.toInt(), 0, 0)
            p
        }
        Thread.sleep(1600)
        val from = run.gl {
            assertSame(p, g.view.moving)
            assertEquals(p.type, g.view.ghostType)
            val at = g.view.screen(p.x + p.def.w / 2f, p.y + p.def.d / 2f, 20f)
            input.touchUp(at.x.toInt(), at.y.toInt(), 0, 0)
            p.x to p.y
        }
        // a tap away from the building puts the ghost there, where it fits
        run.gl {
            val (gx, gy) = (3..12).flatMap { r -> listOf(p.x + r to p.y, p.x - r to p.y, p.x to p.y + r, p.x to p.y - r) }
                .first { (x, y) -> g.farm.fits(p.def, x, y, p) }
            val at = g.view.screen(gx + p.def.w / 2 + 0.5f, gy + p.def.d / 2 + 0.5f, 0f)
            input.touchDown(at.x.toInt(), at.y.toInt(), 0, 0)
            input.touchUp(at.x.toInt(), at.y.toInt(), 0, 0)
        }
        run.gl {
            assertTrue(g.view.ghostOk)
            g.ctl.confirmPlacement()
            assertNull(g.view.ghostType)
            assertNotEquals(from, p.x to p.y)
            assertSame(p, g.farm.at(p.x, p.y))
        }
    }
}
