package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.MathUtils.random
import com.badlogic.gdx.math.Matrix4
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.hypot

/** Time of day, weather and season, derived from the phone clock — or overridden.
 *  Also renders the weather over the screen. */
object Sky {
    private val cal: Calendar = Calendar.getInstance()

    val tint: Color = Color(1f, 1f, 1f, 1f)   // world light
    var night: Float = 0f; private set         // 0 = day .. 1 = deep night
    var season: Int = 0; private set           // 0 spring, 1 summer, 2 autumn, 3 winter
    var raining: Boolean = false; private set   // current weather, derived from the clock
    var hourOverride: Float = -1f
    var seasonOverride: Int = -1
    var rainOverride: Boolean = false   // force rain on
    var dryOverride: Boolean = false    // never rain (unless rainOverride is set)

    // hour of day -> light colour keys
    private val keys = arrayOf(
        floatArrayOf(0f,    0.48f, 0.54f, 0.80f),  // midnight — deep night
        floatArrayOf(4.5f,  0.50f, 0.55f, 0.80f),
        floatArrayOf(6.0f,  0.92f, 0.82f, 0.82f),  // dawn
        floatArrayOf(8.0f,  1.00f, 1.00f, 1.00f),  // morning — full light
        floatArrayOf(16.5f, 1.00f, 1.00f, 1.00f),
        floatArrayOf(18.3f, 1.00f, 0.84f, 0.68f),  // sunset
        floatArrayOf(19.6f, 0.62f, 0.58f, 0.78f),  // dusk
        floatArrayOf(21.0f, 0.48f, 0.54f, 0.80f),  // night — not pitch black
        floatArrayOf(24.0f, 0.48f, 0.54f, 0.80f),
    )
    // per-season colour cast
    private val seasonTint = arrayOf(
        floatArrayOf(1.00f, 1.00f, 0.98f),  // spring
        floatArrayOf(1.00f, 0.99f, 0.92f),  // summer — warm
        floatArrayOf(1.00f, 0.94f, 0.84f),  // autumn — golden
        floatArrayOf(0.92f, 0.95f, 1.00f),  // winter — cool
    )
    // a soft warm radial glow sprite

    private var glowRegion: TextureRegion? = null
    fun getGlow(): TextureRegion {
        glowRegion?.let { return it }
        val s = 64
        val pm = Pixmap(s, s, Pixmap.Format.RGBA8888)
        val c = s / 2f
        for (y in 0 until s) for (x in 0 until s) {
            val d = hypot(x + 0.5f - c, y + 0.5f - c) / c   // 0 center .. 1 edge
            val a = (1f - d).coerceIn(0f, 1f)
            pm.drawPixel(x, y, Color.rgba8888(1f, 0.85f, 0.55f, a * a))
        }
        val t = TextureRegion(Texture(pm))
        pm.dispose(); glowRegion = t
        return t
    }

    private var whiteRegion: TextureRegion? = null
    private fun getWhite(): TextureRegion {
        whiteRegion?.let { return it }
        val pm = Pixmap(2, 2, Pixmap.Format.RGBA8888)
        pm.setColor(Color.WHITE); pm.fill()
        val t = TextureRegion(Texture(pm))
        pm.dispose(); whiteRegion = t
        return t
    }

    fun update(epochMillis: Long) {
        cal.timeInMillis = epochMillis
        val h = if (hourOverride >= 0f) hourOverride else cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60f

        var i = 0
        // Stops at keys.size - 2 so keys[i + 1] always exists; an hour at or past 24 stays in the
        // last segment, with t clamped to 1.
        while (i < keys.size - 2 && h >= keys[i + 1][0]) i++
        val a = keys[i]; val b = keys[i + 1]
        // Example: h = 7.0 lies between 6.0 and 8.0, so t = 0.5, halfway from dawn to full light.
        val t = ((h - a[0]) / (b[0] - a[0])).coerceIn(0f, 1f)

        val month = cal.get(Calendar.MONTH)
        // Season must be assigned before rainAt below, which reads it for the chance.
        season = when {
            seasonOverride in 0..3 -> seasonOverride
            month in 2..4 -> 0; month in 5..7 -> 1; month in 8..10 -> 2; else -> 3
        }
        val st = seasonTint[season]

        // deterministic weather from the wall-clock
        raining = if (rainOverride) true else if (dryOverride) false else rainAt(epochMillis)
        // Blue is dimmed less than red and green, so rain also cools the light.
        val dim = if (raining) 0.86f else 1f
        tint.set(
            MathUtils.lerp(a[1], b[1], t) * st[0] * dim,
            MathUtils.lerp(a[2], b[2], t) * st[1] * dim,
            MathUtils.lerp(a[3], b[3], t) * st[2] * (if (raining) 0.92f else 1f),
            1f,
        )
        val bright = (tint.r + tint.g) / 2f
        // Example: spring midnight gives bright = (0.48 + 0.54) / 2 = 0.51, so night = (1 - 0.51 -
        // 0.12) / 0.36 ≈ 1.03, clamped to 1; full daylight gives a negative value, clamped to 0.
        night = ((1f - bright - 0.12f) / (0.36f)).coerceIn(0f, 1f)
    }

    /** Deterministic rain from a hash of the local wall-clock hour; the chance depends on the season. */
    fun rainAt(epochMillis: Long): Boolean {
        // Adding the zone offset makes the bucket change on local hour boundaries; every call
        // within one hour gives the same answer.
        val bucket = (epochMillis + TimeZone.getDefault().getOffset(epochMillis)) / 3_600_000L
        // ushr leaves the top bit clear, so h is always in 0..99 even when the multiply overflows.
        val h = (bucket * 2654435761L ushr 7) % 100
        // Percent chance per hour by season: 14 spring, 12 summer, 9 autumn, 5 winter.
        return Math.abs(h) < intArrayOf(14, 12, 9, 5)[season]
    }

    /**
     * Drops the caches without disposing the textures; the next get rebuilds them.
     */
    fun forget() {
        glowRegion = null; whiteRegion = null
    }

    fun dispose() {
        glowRegion?.texture?.dispose(); whiteRegion?.texture?.dispose()
        forget()
    }

    private val screen = Matrix4()
    private val drops = FloatArray(160 * 3)
    private var dropsInit = false

    /** Screen space: multiply world light as a blend, then apply weather FX. */
    fun drawOver(b: Batch, w: Float, h: Float, delta: Float) {
        screen.setToOrtho2D(0f, 0f, w, h)
        b.projectionMatrix = screen
        b.begin()

        // world light (multiplies the screen by the tint)
        if (tint.r < 0.999f || tint.g < 0.999f || tint.b < 0.999f) {
            // Result = destination × tint, i.e. the screen is multiplied by the light.
            b.setBlendFunction(GL20.GL_DST_COLOR, GL20.GL_ZERO)
            b.color = tint
            b.draw(getWhite(), 0f, 0f, w, h)
            // Restores normal alpha blending for the rain drawn next.
            b.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        }

        if (raining) {
            if (!dropsInit) {
                for (i in 0 until drops.size / 3) {
                    drops[i * 3] = random(w); drops[i * 3 + 1] = random(h); drops[i * 3 + 2] = random(0.7f, 1.3f)
                }
                dropsInit = true
            }
            b.setColor(0.85f, 0.90f, 1f, 0.45f)
            for (i in 0 until drops.size / 3) {
                val sp = drops[i * 3 + 2]
                drops[i * 3] -= sp * 180f * delta
                drops[i * 3 + 1] -= sp * 900f * delta
                if (drops[i * 3 + 1] < -30f) {
                    drops[i * 3 + 1] = h + random(40f)
                    // Respawn spans w + 200 because drops drift left as they fall.
                    drops[i * 3] = random(w + 200f)
                }
                b.draw(getWhite(), drops[i * 3], drops[i * 3 + 1], 1f, 1f, 2.2f, sp * 26f, 1f, 1f, 11f)
            }
        }
        b.color = Color.WHITE
        b.end()
    }
}
