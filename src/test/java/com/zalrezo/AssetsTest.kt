package com.zalrezo

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Assets on a real GL context (lwjgl3; under Xvfb on a machine without a screen). */
class AssetsTest {
    /** Runs [check] on the render thread once the alpha maps are in, and hands back its result. */
    private fun <T> withAssets(check: (Assets) -> T): T {
        var result: kotlin.Result<T>? = null
        val app = Thread {
            Lwjgl3Application(object : ApplicationAdapter() {
                lateinit var a: Assets
                val until = System.currentTimeMillis() + 30_000
                override fun create() {
                    WorldMap.load(Gdx.files.internal("data/map.json").readString("UTF-8"))
                    a = Assets(1f)
                }
                override fun render() {
                    if (a.solidAt("barn", 0f, 0f, false) == null && System.currentTimeMillis() < until) return
                    result = runCatching { check(a) }
                    a.dispose(); Gdx.app.exit()
                }
            }, Lwjgl3ApplicationConfiguration().apply { setWindowedMode(320, 240); disableAudio(true) })
        }
        app.start(); app.join(60_000)
        return result!!.getOrThrow()
    }

    @Test fun hitTestsFollowTheSpriteAndTextKeepsOnlyGlyphsTheFontHas() = withAssets { a ->
        // The barn (3 x 2 tiles) is solid at its anchor, empty far off, and a flipped barn is its mirror image.
        assertEquals(true, a.solidAt("barn", 0f, 10f, false))
        assertEquals(false, a.solidAt("barn", 0f, 500f, false))
        for (dx in listOf(-160f, -120f, 120f, 160f)) for (dy in listOf(-30f, 0f, 30f, 90f))
            assertEquals(a.solidAt("barn", dx, dy, false), a.solidAt("barn", -dx, dy, true))
        assertEquals(true, (-170..170 step 10).any { a.solidAt("barn", it.toFloat(), 20f, false) != a.solidAt("barn", it.toFloat(), 20f, true) })
        assertNull(a.solidAt("ui_gear", 0f, 0f, false))
        // The default font has no euro sign and no narrow no-break space.
        assertEquals("5 EUR", a.drawable(a.font, "5\u20ac"))
        assertEquals("1 000", a.drawable(a.font, "1\u202f000"))
    }
}
