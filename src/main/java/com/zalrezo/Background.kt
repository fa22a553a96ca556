package com.zalrezo

import com.badlogic.gdx.Gdx
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs work off the render thread on a single daemon worker. Without Gdx.app
 * (headless) blocks run inline.
 */
object Background {
    /** Created on first use. */
    private val pool: ExecutorService by lazy {
        // With a single thread, blocks run one at a time in the order they were submitted. The
        // daemon flag keeps this thread from holding the JVM open at exit.
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "hhv-background").also { it.isDaemon = true }
        }
    }

    /** Runs on the background worker (or inline when headless). Errors go to Track. */
    fun off(block: () -> Unit) {
        if (Gdx.app == null) {
            block()
            return
        }
        pool.execute {
            // Failures are reported to Track instead of escaping the worker.
            runCatching(block).onFailure { Track.error("background", it) }
        }
    }

    /** Posts to the render thread, or runs inline when headless. */
    fun back(block: () -> Unit) {
        val app = Gdx.app
        if (app == null) {
            block()
            return
        }
        app.postRunnable(block)
    }

}
