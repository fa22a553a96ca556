package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable

/** The shown actors on the HUD's stage that [test] picks, in drawing order (the topmost last). */
fun ZalreZoGame.shown(test: (Actor) -> Boolean): List<Actor> {
    val out = ArrayList<Actor>()
    fun walk(a: Actor) {
        if (!a.isVisible) return
        if (test(a)) out.add(a)
        if (a is Group) a.children.forEach { walk(it) }
    }
    walk(hud.stage.root)
    return out
}

/** A label that reads [text]: with no string table the screens show their keys. */
fun reads(text: String): (Actor) -> Boolean = { it is Label && it.text.toString() == text }

/** An image that shows the atlas region [name]. */
fun ZalreZoGame.showing(name: String): (Actor) -> Boolean =
    { it is Image && (it.drawable as? TextureRegionDrawable)?.region === hud.a.region(name) }

/** Whether something on screen reads [text]. */
fun GameRun.sees(text: String): Boolean = gl { game.shown(reads(text)).isNotEmpty() }

/** Taps the topmost shown actor that [test] picks through the game's input, as a finger does, then lets the frames run. */
fun GameRun.tap(test: (Actor) -> Boolean, what: String = "the actor") {
    gl {
        val a = game.shown(test).lastOrNull() ?: error("$what is not on screen")
        val at = game.hud.stage.stageToScreenCoordinates(a.localToStageCoordinates(Vector2(a.width / 2, a.height / 2)))
        Gdx.input.inputProcessor.touchDown(at.x.toInt(), at.y.toInt(), 0, 0)
        Gdx.input.inputProcessor.touchUp(at.x.toInt(), at.y.toInt(), 0, 0)
    }
    Thread.sleep(400)
}

fun GameRun.tap(text: String) = tap(reads(text), "\"$text\"")

/** Waits up to [ms] until [done] holds on the game's thread. */
fun GameRun.await(ms: Long = 30_000, done: () -> Boolean) {
    val until = System.currentTimeMillis() + ms
    while (!gl(done)) {
        check(System.currentTimeMillis() < until) { "timed out" }
        Thread.sleep(50)
    }
}

/** The town's [type], built when the town has none: on its isle's open plot, or next to the start area. */
fun ZalreZoGame.building(type: String): Placed = farm.find(type) ?: run {
    val def = Content.building(type)
    val plot = WorldMap.plots.firstOrNull { def.isle > 0 && it.isle == def.isle && it.id in farm.unlockedPlots }
    val (x, y) = (if (plot == null) farm.freeSpotNear(def, 34, 28, 20)
        else farm.freeSpotNear(def, (plot.x0 + plot.x1) / 2, (plot.y0 + plot.y1) / 2, 20))!!
    farm.place(type, x, y)
}

/** The open panel's name ("" when none is open). */
val GameRun.panel: String get() = gl { game.hud.panels.name }

/** The desktop start's platform, whose rewarded videos play to the end as a watched ad does. */
val watchedAds get() = DesktopLauncher.platform(null)
