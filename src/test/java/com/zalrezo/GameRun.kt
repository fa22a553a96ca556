package com.zalrezo

import com.badlogic.gdx.Files
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import java.io.File
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * The game as DesktopLauncher starts it (lwjgl3, 1280x720), on its own thread, with its settings and
 * saves in [prefs]. [gl] runs code on the game's thread.
 */
class GameRun(prefs: File, vararg args: String) {
    val game = ZalreZoGame(args.toList())
    @Volatile private var app: Lwjgl3Application? = null
    @Volatile private var failed: Throwable? = null
    val thread = Thread {
        DesktopLauncher.start(game, Lwjgl3ApplicationConfiguration().apply {
            setWindowedMode(1280, 720)
            setPreferencesConfig(prefs.path + "/", Files.FileType.Absolute)
        })
    }.apply { setUncaughtExceptionHandler { _, e -> failed = e } }

    init {
        val before = Gdx.app
        thread.start()
        // the application sets Gdx.app first thing; runnables posted to it run once its frames do
        val until = System.currentTimeMillis() + 60_000
        while (Gdx.app === before) {
            failed?.let { throw IllegalStateException("the game did not start", it) }
            check(System.currentTimeMillis() < until) { "the game did not start" }
            Thread.sleep(20)
        }
        app = Gdx.app as Lwjgl3Application
    }

    fun <T> gl(f: () -> T): T = FutureTask(f).also { app!!.postRunnable(it) }.get(60, TimeUnit.SECONDS)

    /** Waits until the boot steps are done and the town is on screen, HUD and input in place. */
    fun awaitTown(): ZalreZoGame {
        val until = System.currentTimeMillis() + 60_000
        while (!gl { runCatching { game.hud; game.view; game.tutorial }.isSuccess }) {
            check(System.currentTimeMillis() < until) { "the town did not come up" }
            Thread.sleep(100)
        }
        // the splash holds for its minimum time
        Thread.sleep(2500)
        return game
    }

    /** Ends the run as closing the window does (pause, then dispose), and waits until lwjgl3 has let go of GLFW. */
    fun exit() {
        app!!.postRunnable { app!!.exit() }
        thread.join(120_000)
        check(!thread.isAlive) { "the game did not end" }
    }
}
