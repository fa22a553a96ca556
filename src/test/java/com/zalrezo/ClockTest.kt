/*
 * Checks how Clock weighs wall time against elapsed time while playing, across a restart, and
 * against the server's time.
 */
package com.zalrezo

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** The game clock that timers run on: a device clock moved forward skips no wait. */
class ClockTest {
    private val t0 = 1_800_000_000_000L
    private val min = 60_000L

    /**
     * Clock is shared state, so each test starts from forget.
     */
    @Before fun fresh() = Clock.forget()

    @Test fun aClockMovedWhilePlayingIsTakenOffButDriftIsNot() {
        Clock.tick(t0, 1_000L)
        Clock.tick(t0 + 10 * min, 1_000L + min)
        // Wall time moved 10 minutes but elapsed time only 1, so game time is t0 plus 1 minute.
        assertEquals(t0 + min, Clock.now(t0 + 10 * min))
        Clock.tick(t0 + 11 * min + 80_000L, 1_000L + 2 * min)
        // Here wall time gains 80 s on elapsed time, and all 80 s are kept.
        assertEquals(t0 + 2 * min + 80_000L, Clock.now(t0 + 11 * min + 80_000L))
    }

    @Test fun aClockMovedWhileAwayIsTakenOffUnlessTheDeviceRebooted() {
        Clock.resume(0L, t0, 5 * min, t0 + 600 * min, 65 * min)
        assertEquals(t0 + 60 * min, Clock.now(t0 + 600 * min))
        Clock.forget()
        Clock.resume(0L, t0, 5 * min, t0 + 600 * min, min)
        // Elapsed time is below the saved 5 minutes, as after a reboot, so the wall clock's 600
        // minutes stand.
        assertEquals(t0 + 600 * min, Clock.now(t0 + 600 * min))
    }

    @Test fun theServersTimeGivesBackAJumpThatWasRealAndCapsAClockAhead() {
        Clock.resume(0L, t0, 5 * min, t0 + 600 * min, 65 * min)
        Clock.serverSaw(t0 + 600 * min, t0 + 600 * min)
        assertEquals(t0 + 600 * min, Clock.now(t0 + 600 * min))
        Clock.serverSaw(t0, t0 + 180 * min)
        // The server's time t0 caps the clock: a minute later, game time is t0 plus 1 minute.
        assertEquals(t0 + min, Clock.now(t0 + 181 * min))
    }
}
