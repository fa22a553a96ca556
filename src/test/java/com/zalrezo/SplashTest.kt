/*
 * Checks that Splash.art picks splash art by date or festival name. A candidate counts only if its
 * file exists under src/main/assets; otherwise Splash.DEFAULT is used.
 */
package com.zalrezo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.Calendar

class SplashTest {
    private val shipped = { path: String -> File("src/main/assets", path).exists() }
    /**
     * Noon local time in 2025; month takes the zero-based Calendar constants.
     */
    private fun day(month: Int, day: Int) = Calendar.getInstance().apply { set(2025, month, day, 12, 0) }.timeInMillis

    @Test fun festivalArtByDateOrByNameElseTheDefault() {
        val halloween = "gfx/splash_bg_halloween.jpg"
        assertEquals(halloween, Splash.art(day(Calendar.OCTOBER, 20), null, shipped))
        assertEquals(Splash.DEFAULT, Splash.art(day(Calendar.OCTOBER, 10), null, shipped))
        // The halloween art covers 20 October but not 10 October or 1 November.
        assertEquals(Splash.DEFAULT, Splash.art(day(Calendar.NOVEMBER, 1), null, shipped))
        // A festival name wins over the date: June with "halloween" still gives its art.
        assertEquals(halloween, Splash.art(day(Calendar.JUNE, 1), "halloween", shipped))
        // A festival without its own art keeps the default.
        assertEquals(Splash.DEFAULT, Splash.art(day(Calendar.OCTOBER, 20), "lunar", shipped))
        assertTrue(shipped(Splash.DEFAULT) && shipped("gfx/logo.png"))
    }
}
