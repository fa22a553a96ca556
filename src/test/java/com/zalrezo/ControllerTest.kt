/*
 * Runs the real game through GameRun in a temporary prefs directory at level 20. It feeds touches,
 * drags, wheel turns and keys straight to Gdx's input processor, then checks the view, the farm
 * and the HUD. Every read or change of game state goes through run.gl, while run.await and run.tap
 * wait for a condition or press a shown actor. Sleeps give long presses, walkers and trays time to
 * act. All tests share one game, so the farm changes one test makes carry over to the tests after
 * it.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.nio.file.Files

/**
 * The map's input as the game wires it: pan and wheel zoom, a field's tray, an orchard, the build
 * bar, long-press moves, the road bar, town life and a visit.
 */
class ControllerTest {
    companion object {
        private lateinit var run: GameRun
        private lateinit var g: ZalreZoGame

        @BeforeClass @JvmStatic fun start() {
            // --fresh with --level=20 starts a new town at level 20, and awaitTown returns the
            // game once the town shows.
            run = GameRun(Files.createTempDirectory("prefs").toFile(), "--fresh", "--level=20")
            g = run.awaitTown()
            // the town shows with the starter offer, which the player closes
            run.await { g.hud.panels.name == "offer" }
            run.gl { g.hud.panels.close() }
        }

        @AfterClass @JvmStatic fun stop() = run.exit()
    }

    /**
     * Read on each use, so it is whichever processor the game has installed at that moment.
     */
    private val input get() = Gdx.input.inputProcessor

    /** Where [p] shows, raised [lift], once a frame has drawn it in view, when nothing covers it there (a car, a bubble). */
    private fun clear(p: Placed, lift: Float = 0f): com.badlogic.gdx.math.Vector2? {
        run.gl { g.view.focus(p.x + 0.5f, p.y + 0.5f) }
        // Focusing and projecting run in separate gl calls, so the camera move is applied before
        // screen and pick read it.
        return run.gl {
            val at = g.view.screen(p.x + 0.5f, p.y + 0.5f, lift)
            // The point counts only when pick returns this very Placed and the point is outside
            // every hit circle; a distance below r means covered.
            at.takeIf { g.view.pick(at.x, at.y, g.hud.now()) === p && g.view.hits.none { com.badlogic.gdx.math.Vector2.dst(at.x, at.y, it.x, it.y) < it.r } }
        }
    }

    /** Taps [p] on the map where nothing covers it. */
    private fun tapMap(p: Placed, lift: Float = 0f) {
        var at = clear(p, lift)
        // Retries up to 100 times, 100 ms apart, which is about ten seconds, before checkNotNull
        // fails with the message.
        for (i in 1..100) if (at == null) { Thread.sleep(100); at = clear(p, lift) }
        checkNotNull(at) { "$p stays covered" }
        // Down and up at the same pixel make a tap, not a drag; the 400 ms pause gives the game
        // time to respond before the next step.
        run.gl { input.touchDown(at.x.toInt(), at.y.toInt(), 0, 0); input.touchUp(at.x.toInt(), at.y.toInt(), 0, 0) }
        Thread.sleep(400)
    }

    /** Taps the lowest shown actor that [test] picks: the bars sit at the bottom of the screen. */
    private fun tapLowest(test: (com.badlogic.gdx.scenes.scene2d.Actor) -> Boolean) {
        // Stage y grows upward in scene2d, so the smallest y is the lowest actor; error is raised
        // when nothing shown matches.
        val a = run.gl { g.shown(test).minByOrNull { it.localToStageCoordinates(com.badlogic.gdx.math.Vector2()).y } } ?: error("not on screen")
        run.tap({ it === a })
    }

    @Test fun aDragPansTheWheelZoomsAndEscCancelsAPlacement() {
        val (x0, zoom0) = run.gl { g.view.cam.position.x to g.view.cam.zoom }
        // An 80-pixel drag to the left must move the camera's x up.
        run.gl { input.touchDown(640, 360, 0, 0); input.touchDragged(600, 360, 0); input.touchDragged(560, 360, 0); input.touchUp(560, 360, 0, 0) }
        run.gl {
            assertTrue(g.view.cam.position.x > x0)
            // One wheel step multiplies the zoom by 1.1.
            input.scrolled(0f, 1f)
            assertEquals(zoom0 * 1.1f, g.view.cam.zoom, 1e-4f)
            g.ctl.startPlacement("cottage")
            assertEquals("cottage", g.view.ghostType)
            input.keyDown(Input.Keys.ESCAPE)
            assertNull(g.view.ghostType)
        }
    }

    @Test fun aLongPressPicksABuildingUpAndConfirmMovesIt() {
        // Takes the first movable building that is not a field; first throws if there is none.
        val p = run.gl { g.farm.placed.first { Farm.movable(it.type) && !it.def.isField } }
        // Retries until the building's centre, raised 20, picks as p, and only then presses down
        // without releasing.
        run.await {
            g.view.focus(p.x + p.def.w / 2f, p.y + p.def.d / 2f)
            val at = g.view.screen(p.x + p.def.w / 2f, p.y + p.def.d / 2f, 20f)
            (g.view.pick(at.x, at.y, g.hud.now()) === p).also { if (it) input.touchDown(at.x.toInt(), at.y.toInt(), 0, 0) }
        }
        // Holding for 1.6 s is what makes p the moving building with its own ghost before the
        // release.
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
            // Tries spots 3 to 12 tiles away in four directions, nearest first, and keeps the
            // first one that farm.fits accepts.
            val (gx, gy) = (3..12).flatMap { r -> listOf(p.x + r to p.y, p.x - r to p.y, p.x to p.y + r, p.x to p.y - r) }
                .first { (x, y) -> g.farm.fits(p.def, x, y, p) }
            // Aims at the middle tile of the footprint, using integer halves of w and d.
            val at = g.view.screen(gx + p.def.w / 2 + 0.5f, gy + p.def.d / 2 + 0.5f, 0f)
            input.touchDown(at.x.toInt(), at.y.toInt(), 0, 0)
            input.touchUp(at.x.toInt(), at.y.toInt(), 0, 0)
        }
        run.gl {
            assertTrue(g.view.ghostOk)
            g.ctl.confirmPlacement()
            assertNull(g.view.ghostType)
            // Confirming moves p itself: its corner changes and the farm finds p at the new spot.
            assertNotEquals(from, p.x to p.y)
            assertSame(p, g.farm.at(p.x, p.y))
        }
    }

    @Test fun aTappedFieldsTrayPlantsItAndItsSickleHarvests() {
        // Every field is emptied so the tray offers planting; only a field that clear finds
        // uncovered is tapped.
        val fields = run.gl { g.farm.placed.filter { it.def.isField }.onEach { it.crop = null } }
        val f = fields.first { clear(it) != null }
        tapMap(f)
        assertTrue(run.sees("hud.plant"))
        run.tap(g.showing("icon_wheat"))
        val planted = run.gl { fields.single { it.crop == "wheat" } }
        // Backdating the planting by an hour lets the next tap on the field offer the sickle.
        run.gl { planted.plantedAt -= 3_600_000L }
        val wheat = run.gl { g.farm.count("wheat") }
        tapMap(planted)
        run.tap(g.showing("ui_sickle"))
        run.gl { assertNull(planted.crop); assertTrue(g.farm.count("wheat") > wheat) }
    }

    @Test fun aGrowingFieldsVideoFinishesItOnTheDesktop() {
        // The desktop platform serves this test's video, and the last line puts back a bare
        // Platform.
        Host.platform = DesktopLauncher.platform(null)
        val f = run.gl { g.farm.placed.filter { it.def.isField }.onEach { it.crop = null } }.first { clear(it) != null }
        tapMap(f)
        run.tap(g.showing("icon_wheat"))
        tapMap(f)
        run.tap(I18n.get("ad_finish"))
        run.await { f.isRipe(g.hud.now()) }
        run.gl { assertFalse(g.hud.transientOpen) }
        Host.platform = object : Platform {}
    }

    @Test fun aRipeTreeIsPickedByATapAndAWitheredOneRevivedForCash() {
        // Starting the fruit at time 0 makes the tree pickable now, so the first tap adds apples.
        val tree = run.gl { g.building("apple_tree").also { g.farm.startFruit(it, 0L) } }
        val apples = run.gl { g.farm.count("apple") }
        tapMap(tree, 20f)
        // Clearing the crop makes the next tap show the withered tray, where cash revives the
        // tree.
        run.gl { assertTrue(g.farm.count("apple") > apples); tree.crop = null }
        tapMap(tree, 20f)
        assertTrue(run.sees("hud.withered"))
        run.tap(g.showing("icon_cash"))
        run.gl { assertTrue(!tree.withered()) }
    }

    @Test fun theBuildBarPlacesOrCancelsWhatTheMenuPicked() {
        // Opens the build menu, then the house category, then the cottage by its localized name,
        // and checks that the cottage ghost shows.
        fun pickCottage() {
            run.tap("build_menu")
            run.tap("cat.${Cat.HOUSE}")
            run.tap(run.gl { I18n.building("cottage") })
            assertEquals("cottage", run.gl { g.view.ghostType })
        }
        val owned = run.gl { g.farm.owned("cottage") }
        pickCottage()
        // The cross cancels and builds nothing; after a second pick, the check adds exactly one
        // owned cottage.
        tapLowest(g.showing("ui_cross"))
        run.gl { assertNull(g.view.ghostType); assertEquals(owned, g.farm.owned("cottage")) }
        pickCottage()
        tapLowest(g.showing("ui_check"))
        run.gl { assertNull(g.view.ghostType); assertEquals(owned + 1, g.farm.owned("cottage")) }
    }

    @Test fun theRoadBarLaysRoadsAndTakesThemUp() {
        run.tap("build_menu")
        run.tap("cat.road")
        val (x, y) = run.gl {
            assertEquals(1, g.view.roadMode)
            (25 until 47).flatMap { x -> (21 until 47).map { x to it } }.first { (x, y) -> g.farm.canLayRoad(x, y) && g.farm.canLayRoad(x + 1, y) }
        }
        // Presses on the first tile's centre and releases on the second, after focusing between
        // them.
        fun drag() = run.gl {
            g.view.focus(x + 1f, y + 0.5f)
            val a = g.view.screen(x + 0.5f, y + 0.5f, 0f); val b = g.view.screen(x + 1.5f, y + 0.5f, 0f)
            input.touchDown(a.x.toInt(), a.y.toInt(), 0, 0); input.touchDragged(b.x.toInt(), b.y.toInt(), 0); input.touchUp(b.x.toInt(), b.y.toInt(), 0, 0)
        }
        drag()
        run.gl { assertTrue(g.farm.isRoad(x, y) && g.farm.isRoad(x + 1, y)) }
        // With trash chosen, the same drag takes up both tiles, and the check then leaves road
        // mode, which is 0.
        tapLowest(g.showing("ui_trash"))
        drag()
        run.gl { assertTrue(!g.farm.isRoad(x, y) && !g.farm.isRoad(x + 1, y)) }
        tapLowest(g.showing("ui_check"))
        assertEquals(0, run.gl { g.view.roadMode })
    }

    @Test fun townsfolkWalkAndAVisitedTownIsLeftByEsc() {
        // Keeps each mover's x + y; a change in any of these sums after 1.5 s shows someone
        // walked.
        val at = run.gl { g.ambient.movers.associateWith { it.x + it.y } }
        Thread.sleep(1500)
        assertTrue(run.gl { at.any { (m, x) -> m.x + m.y != x } })
        val home = run.gl { g.farm }
        run.tap(g.showing("ui_friends"))
        run.tap("fr.tab.explore")
        // A random visit swaps g.farm for another farm, and Esc brings back the very same home
        // instance.
        run.tap("fr.random_visit")
        run.gl { assertTrue(g.visiting); assertNotEquals(home, g.farm); assertTrue(g.ambient.movers.isNotEmpty()) }
        run.gl { input.keyDown(Input.Keys.ESCAPE) }
        run.gl { assertTrue(!g.visiting); assertSame(home, g.farm) }
    }
}
