package errors

import com.badlogic.gdx.Gdx
import com.zalrezo.Host

/** Errors the game catches and goes on from: to the log and the platform's report. */
object ErrorLogger {
    fun report(e: Throwable) {
        Gdx.app?.error("error", e.toString(), e)
        Host.platform.report("caught", e)
    }
}
