/*
 * Tests WorldView under a real Lwjgl3 window (1280 by 720, no audio) run on its own thread. start
 * loads content and the map and builds one Assets and one SpriteBatch inside create. It then waits
 * on a latch until they exist. Every test body runs on the GL thread through gl. The tests check
 * the screen/ground mapping and camera clamping, picking and bubble hits, and the road cursor
 * colour read back from the framebuffer.
 */
package com.zalrezo

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.viewport.ScreenViewport
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/** The town view under the desktop backend (run under Xvfb): camera, picking, bubbles, the draw. */
class WorldViewTest {
    companion object {
        /**
         * Every Farm, pick and draw here uses this fixed clock, so results do not depend on the
         * real time.
         */
        private const val NOW = 1_700_000_000_000L
        private lateinit var app: Thread
        private lateinit var assets: Assets
        private lateinit var batch: SpriteBatch

        /** Runs [f] on the GL thread; its failure is the test's. */
        private fun <T> gl(f: () -> T): T = try {
            // Posts a FutureTask to the GL thread and waits up to 60 s. An ExecutionException is
            // unwrapped so a failed assertion shows as itself.
            FutureTask(f).also { Gdx.app.postRunnable(it) }.get(60, TimeUnit.SECONDS)
        } catch (e: ExecutionException) { throw e.cause!! }

        /** A view of [farm] over a 1280x720 screen, looking at the town centre. */
        private fun view(farm: Farm) = WorldView(assets, farm, Ambient(farm)).apply { resize(1280, 720); focus(36f, 34f) }

        @BeforeClass @JvmStatic fun start() {
            val up = CountDownLatch(1)
            // Lwjgl3Application blocks until exit, so it gets its own thread.
            app = Thread {
                Lwjgl3Application(object : ApplicationAdapter() {
                    override fun create() {
                        Content.load(Gdx.files.internal("data/content.json").readString("UTF-8"))
                        WorldMap.load(Gdx.files.internal("data/map.json").readString("UTF-8"))
                        assets = Assets(1f); batch = SpriteBatch()
                        // Counts down only after content, map, assets and batch exist, releasing
                        // start.
                        up.countDown()
                    }
                }, Lwjgl3ApplicationConfiguration().apply { setWindowedMode(1280, 720); disableAudio(true) })
            }
            app.start()
            // Fails the class if the window is not up within 60 s.
            assertTrue(up.await(60, TimeUnit.SECONDS))
        }

        @AfterClass @JvmStatic fun stop() {
            // Exits the application, then waits up to 10 s for its thread to end.
            Gdx.app.exit(); app.join(10_000)
        }
    }

    @Test fun screenAndGroundAreInverseAndTheCameraStaysOverTheMap() = gl {
        val v = view(Farm(NOW))
        val sp = v.screen(30f, 40f, 0f)
        // ground undoes screen at height 0: (30, 40) comes back within 0.01.
        val g = v.ground(sp.x, sp.y)
        assertEquals(30f, g.x, 0.01f); assertEquals(40f, g.y, 0.01f)
        // zoomed out past the limit and dragged off the map's corner
        v.cam.zoom = v.baseZoom * 100f; v.cam.position.set(-1e6f, 1e6f, 0f); v.clamp()
        // A zoom of 100 times base is cut to baseZoom times maxZoom.
        assertEquals(v.baseZoom * WorldView.maxZoom, v.cam.zoom, 1e-4f)
        val hi = WorldMap.size - 4f
        // The camera is held at a 4-tile margin: x at the screen x of tile (4, 4), y at that of
        // tile (4, size - 4).
        assertEquals(Iso.sx(4f, 4f), v.cam.position.x, 0.01f); assertEquals(Iso.sy(4f, hi), v.cam.position.y, 0.01f)
        v.cam.zoom = 0f; v.clamp()
        // A zoom of 0 is raised to half the base zoom.
        assertEquals(v.baseZoom * 0.5f, v.cam.zoom, 1e-4f)
    }

    @Test fun aTapPicksTheBuildingUnderItAndABubbleHandsItOn() = gl {
        val farm = Farm(NOW).apply { newGame(NOW) }
        val v = view(farm)
        // The first active building that is not a field, so it has a body to pick.
        val p = farm.placed.first { !it.def.isField && it.active(NOW) }
        val cx = p.x + p.def.w / 2f; val cy = p.y + p.def.d / 2f
        v.focus(cx, cy)
        // Aims 20 above the ground at the building's centre, onto the building rather than the
        // tile beneath it.
        val at = v.screen(cx, cy, 20f)
        assertSame(p, v.pick(at.x, at.y, NOW))
        // a finished building waits wrapped, with a bubble over it
        p.wrapped = true
        val vp = ScreenViewport().apply { update(1280, 720, true) }
        // Drawing the overlay fills v.hits, one per bubble drawn.
        v.renderOverlay(batch, vp, NOW)
        val tapped = ArrayList<Any>()
        v.onBubble = { tapped.add(it) }
        // Runs every hit's action directly instead of tapping at a screen point.
        v.hits.forEach { it.action() }
        assertTrue(p in tapped)
    }

    @Test fun theRoadCursorShowsWhetherTheToolCanActOnTheTile() = gl {
        val v = view(Farm(NOW))
        // (36, 30) is a road of the map; (37, 31) is free land in the start area
        assertTrue(v.farm.isRoad(36, 30) && v.farm.canLayRoad(37, 31))
        val kind = v.farm.roadKind(36, 30)
        fun green(x: Int, y: Int, mode: Int, roadKind: Int): Boolean {
            v.roadMode = mode; v.roadKind = roadKind; v.roadCursorX = x; v.roadCursorY = y
            v.focus(x + 0.5f, y + 0.5f)
            // Clears to black so a green-dominant pixel can only come from the cursor.
            Gdx.gl.glClearColor(0f, 0f, 0f, 1f); Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
            v.render(batch, 0f, NOW)
            val sp = v.screen(x + 0.5f, y + 0.5f, 0f)
            // Flips y between the screen point and the framebuffer row before reading one pixel.
            val px = Pixmap.createFromFrameBuffer(sp.x.toInt(), 720 - sp.y.toInt(), 1, 1)
            val c = Color(px.getPixel(0, 0)); px.dispose()
            return c.g > c.r
        }
        // laying takes free land or a road of another kind; taking up takes only a road
        val other = (kind + 1) % Farm.ROAD_SPRITES.size
        assertTrue(green(37, 31, 1, kind)); assertTrue(green(36, 30, 1, other)); assertTrue(!green(36, 30, 1, kind))
        assertTrue(green(36, 30, 3, kind)); assertTrue(!green(37, 31, 3, kind))
    }
}
