package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Disposable
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min

/**
 * The loading screen: the same art and logo as the platform's launch cover (AndroidLauncher),
 * with a progress bar, the step's label and the version. Where the platform showed no cover
 * ([platformSplash]), it fades in.
 */
class Splash(private val version: String, private val platformSplash: Boolean, art: String) : Disposable {
	private val picture = load(art)
	private val logo = load("gfx/logo.png")
	private val white = Texture(Pixmap(1, 1, Pixmap.Format.RGBA8888).apply { setColor(Color.WHITE); fill() })
	private val font = BitmapFont().apply { data.setScale(1.6f); setUseIntegerPositions(false) }
	private val layout = GlyphLayout()
	private var time = 0f

	private fun load(path: String): Texture? = runCatching {
		Texture(Gdx.files.internal(path)).apply { setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) }
	}.getOrNull()

	fun draw(batch: SpriteBatch, dt: Float, progress: Float, label: String) {
		time += dt
		val w = Gdx.graphics.width.toFloat(); val h = Gdx.graphics.height.toFloat()
		Gdx.gl.glClearColor(BACK.r, BACK.g, BACK.b, 1f)
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
		batch.projectionMatrix.setToOrtho2D(0f, 0f, w, h)
		batch.begin()
		batch.setColor(1f, 1f, 1f, if (platformSplash) min(1f, time / FADE) else 1f)
		picture?.let {
			// Covers the screen, centred and standing on the bottom edge.
			val s = max(w / it.width, h / it.height)
			batch.draw(it, (w - it.width * s) / 2f, 0f, it.width * s, it.height * s)
		}
		logo?.let {
			// Centred at the top; its width bounded by both screen sides.
			val lw = min(0.50f * w, 1.05f * h); val lh = lw * it.height / it.width
			batch.draw(it, (w - lw) / 2f, h * 0.985f - lh, lw, lh)
		}
		val bw = min(0.6f * w, 720f); val bx = (w - bw) / 2f; val by = h * 0.08f
		batch.setColor(0f, 0f, 0f, 0.45f); batch.draw(white, bx - 4f, by - 4f, bw + 8f, 28f)
		batch.setColor(BAR); batch.draw(white, bx, by, bw * progress.coerceIn(0f, 1f), 20f)
		batch.setColor(Color.WHITE)
		layout.setText(font, label, Color.WHITE, bw, Align.center, false)
		font.draw(batch, layout, bx, by + 60f)
		font.draw(batch, version, 12f, 12f + font.capHeight)
		batch.end()
	}

	override fun dispose() {
		picture?.dispose(); logo?.dispose(); white.dispose(); font.dispose()
	}

	companion object {
		/** The fill behind the art, as on the launch cover. */
		private val BACK = Color.valueOf("79c8df")
		private val BAR = Color.valueOf("8ae84a")
		private const val FADE = 0.3f
		const val DEFAULT = "gfx/splash_bg.jpg"

		/** Whether the asset [path] ships with the game. */
		fun assetExists(path: String): Boolean = Gdx.files.internal(path).exists()

		/**
		 * The splash art: a festival's own art when it has some, [festival] or the one running on
		 * the date [now]; else the default art.
		 */
		fun art(now: Long, festival: String?, exists: (String) -> Boolean = { assetExists(it) }): String {
			val id = festival ?: festivalOn(now) ?: return DEFAULT
			val path = "gfx/splash_bg_$id.jpg"
			return if (exists(path)) path else DEFAULT
		}

		/** Halloween runs from October 17 to 31, local time. */
		fun festivalOn(now: Long): String? {
			val c = Calendar.getInstance().apply { timeInMillis = now }
			return if (c.get(Calendar.MONTH) == Calendar.OCTOBER && c.get(Calendar.DAY_OF_MONTH) >= 17) "halloween" else null
		}
	}
}
