package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.NinePatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Scaling
import kotlin.math.max
import kotlin.math.min

/** Small scene2d builders shared by the screens. */
class Ui(val a: Assets) {
	/**
	 * This is one shared layout, so each measure result is only valid until the next call.
	 */
	private val measured = GlyphLayout()

	private fun measure(font: BitmapFont, s: String): Float {
		measured.setText(font, s)
		return measured.width
	}

	/** Item icon and formatted amount in one row; the amount is red when not affordable. */
	fun price(icon: String, amount: Int, font: BitmapFont = a.font, affordable: Boolean = true, size: Float = 30f): Table = Table().apply {
		add(itemIcon(icon, size)).size(size)
		add(label(fmt(amount), font, if (affordable) Color.WHITE else RED)).padLeft(4f)
	}

	/** Like [price], in fontBody and DARK for light backgrounds. */
	fun priceDark(icon: String, amount: Int, affordable: Boolean = true, size: Float = 30f): Table = Table().apply {
		add(itemIcon(icon, size)).size(size)
		add(label(fmt(amount), a.fontBody, if (affordable) DARK else Color.valueOf("d8352a"))).padLeft(4f)
	}

	/** Optional "+" followed by the item's price row. */
	fun gives(icon: String, amount: Int, font: BitmapFont = a.font, plus: Boolean = true): Table = Table().apply {
		if (plus) add(label("+", font)).padRight(2f)
		add(price(icon, amount, font, size = 28f))
		left()
	}

	// ---- Low-level drawables ----

	private fun dark(color: Color): Boolean =
		color.r * 0.299f + color.g * 0.587f + color.b * 0.114f < 0.62f

	/** Body variant of a display font, used for dark text. */
	private fun plain(font: BitmapFont): BitmapFont = when (font) {
		a.fontBig, a.fontTitle -> a.fontBodyBig
		a.font -> a.fontBody
		a.fontSmall -> a.fontBodySmall
		else -> font
	}

	fun np(name: String): NinePatchDrawable = FitNinePatchDrawable(a.patch(name))

	/** Plain background table using the nine-patch [kind]. */
	fun card(kind: String = "card"): Table = Table().apply { background = np(kind) }

	// ---- Text ----

	fun label(text: String, font: BitmapFont = a.font, color: Color = Color.WHITE, align: Int = Align.center): FitLabel {
		// Dark text uses the body fonts.
		val face = if (dark(color)) plain(font) else font
		return FitLabel(a.drawable(face, I18n.shape(text)), Label.LabelStyle(face, color)).apply {
			setAlignment(align)
		}
	}

	/** Label whose text is re-read from [fn] every LIVE_EVERY seconds. */
	fun live(font: BitmapFont = a.font, color: Color = Color.WHITE, fn: () -> String): FitLabel {
		// Here any colour other than exact white switches to the body fonts, unlike label(), which
		// decides by luminance.
		val face = if (color == Color.WHITE) font else when (font) {
			a.fontBig, a.fontTitle -> a.fontBodyBig
			a.font -> a.fontBody
			a.fontSmall -> a.fontBodySmall
			else -> font
		}
		val initial = a.drawable(face, I18n.shape(fn()))
		return object : FitLabel(initial, Label.LabelStyle(face, color)) {
			// A random start phase spreads the refreshes of many live labels over different frames
			// instead of all on one.
			private var wait = Math.random().toFloat() * LIVE_EVERY

			override fun act(delta: Float) {
				super.act(delta); wait -= delta
				if (wait > 0) return
				wait = LIVE_EVERY
				val next = a.drawable(face, I18n.shape(fn()))
				// New text is applied only when it differs, so an unchanged value causes no
				// relayout.
				if (!textEquals(next)) setText(next)
			}
		}.apply { setAlignment(Align.center) }
	}

	/** Fixed-size, letterboxed image of a region. */
	fun img(region: TextureRegion, size: Float): Image = Image(TextureRegionDrawable(region), Scaling.fit).apply { setSize(size, size) }

	fun itemIcon(item: String, size: Float): Image = img(a.icon(item), size)

	/**
	 * Image of an atlas region by name. The region is looked up again on every draw, so the
	 * image follows when the region behind the name changes.
	 */
	fun icon(name: String, size: Float): Image = Image(object : TextureRegionDrawable(a.region(name)) {
		// The region is swapped only when a different object comes back, so an unchanged region
		// costs just the lookup.
		private fun fresh() { a.region(name).let { if (it !== region) setRegion(it) } }
		override fun draw(batch: Batch, x: Float, y: Float, width: Float, height: Float) {
			fresh(); super.draw(batch, x, y, width, height)
		}
		override fun draw(batch: Batch, x: Float, y: Float, originX: Float, originY: Float,
				width: Float, height: Float, scaleX: Float, scaleY: Float, rotation: Float) {
			fresh(); super.draw(batch, x, y, originX, originY, width, height, scaleX, scaleY, rotation)
		}
	}, Scaling.fit).apply { setSize(size, size) }

	/** Face icon with an optional pass frame and, for bands 0..3, a trophy mark at the lower left. */
	fun avatar(face: String, size: Float, framed: Boolean, band: Int = -1): Actor {
		val group = Group()
		group.setSize(size, size)
		val faceIcon = icon(face, size)
		faceIcon.setSize(size, size)
		group.addActor(faceIcon)
		val passFrame = a.passFrame
		if (framed && passFrame != null) {
			// frame art is laid out for a 320px face
			val scale = size / 320f
			val frame = Image(TextureRegionDrawable(TextureRegion(passFrame)))
			// The frame overhangs the face by 40 left, 30 below, 40 right and 70 above in 320-unit
			// art. For size 160, the scale is 0.5 and the bounds are (-20, -15, 200, 210).
			frame.setBounds(-40f * scale, -30f * scale, 400f * scale, scale * 420f)
			frame.touchable = Touchable.disabled
			group.addActor(frame)
		}
		// The default band of -1, or anything outside 0..3, draws no mark.
		if (band >= 0 && band < 4) {
			val mark = bandMark(band, 0.42f * size)
			mark.setPosition(-size * 0.12f, -size * 0.08f)
			group.addActor(mark)
		}
		return group
	}

	/** Trophy icon for a rank band, tinted when the building sprite is missing or for band 0. */
	fun bandMark(band: Int, size: Float): Image {
		// Clamping means an out-of-range band picks the nearest list entry instead of throwing.
		val k = band.coerceIn(0, 3)
		val id = listOf("trophy_silver", "trophy_gold", "trophy_silver", "trophy_bronze")[k]
		val sprite = Content.buildings[id]?.sprite
		val image = icon(sprite ?: "ui_trophy", size)
		if (sprite == null) {
			image.color.set(Rank.BAND_TINT[k])
		} else if (k == 0) {
			image.color.set(Rank.BAND_TINT[0])
		}
		image.touchable = Touchable.disabled
		return image
	}

	/** Wraps [actor] with an exclamation badge at the top-right, shown while [visible] is true. */
	fun badge(actor: Actor, visible: () -> Boolean): Actor {
		val drawable = TextureRegionDrawable(a.region("ui_excl"))
		val b = object : Image(drawable) {
			private var wait = Math.random().toFloat() * LIVE_EVERY

			override fun act(delta: Float) {
				super.act(delta)
				wait -= delta
				if (wait > 0f) return
				wait = LIVE_EVERY
				isVisible = visible()
			}
		}
		// Visibility is set once now so the first frame is right before act first runs.
		b.isVisible = visible()
		b.touchable = Touchable.disabled
		val g = object : Group() {
			override fun sizeChanged() {
				actor.setSize(width, height)
				// The badge is placed 22 from the right and 26 from the top. For a 100×80 group it
				// sits at (78, 54), overhanging the corner by 8 and 4.
				b.setPosition(width - 22f, height - 26f)
			}
		}
		g.addActor(actor)
		g.addActor(b)
		// The badge is sized before the group. g.setSize then fires sizeChanged, which stretches
		// actor and pins the badge. If actor is 0×0 the group size does not change, so sizeChanged
		// does not run and the badge stays at the origin until the group is resized.
		b.setSize(30f, 30f)
		g.setSize(actor.width, actor.height)
		return g
	}

	fun stack(vararg actors: Actor): Stack = Stack().apply { for (actor in actors) add(actor) }

	// ---- Actor wiring ----

	/** Makes [t] clickable with a press-scale animation and the click sound. */
	fun press(t: Actor, onClick: () -> Unit): Actor {
		// Groups need transform on for the scale action to show.
		if (t is Group) t.isTransform = true
		t.touchable = Touchable.enabled
		t.addListener(object : PressListener() {
			override fun clicked(event: InputEvent, x: Float, y: Float) {
				Sfx.click()
				onClick()
			}
			// Walks from the touched actor up to t. If any actor in between has its own
			// PressListener, that inner pressable owns the touch. Returning false from touchDown
			// then keeps this listener from tracking it, so t neither scales nor clicks.
			private fun inner(e: InputEvent): Boolean {
				// a pressable nested inside t handles the press itself
				var target: Actor? = e.target
				while (target != null && target !== t) { for (listener in target.listeners) if (listener is PressListener) return true; target = target.parent }
				return false
			}
			override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
				if (inner(event)) return false
				// The origin is re-centred on every press because t may have been resized since
				// the last one.
				t.setOrigin(Align.center)
				// super.touchDown must still run, because ClickListener only reports clicked for a
				// touch it tracked from touchDown.
				t.addAction(Actions.scaleTo(0.92f, 0.92f, 0.06f)); return super.touchDown(event, x, y, pointer, button)
			}
			override fun touchUp(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int) {
				// The scale springs back on any release, including one outside t, which does not
				// count as a click.
				t.addAction(Actions.scaleTo(1f, 1f, 0.12f, Interpolation.swingOut)); super.touchUp(event, x, y, pointer, button)
			}
		})
		return t
	}

	/** Any actor as a tap target with the click sound, without the press animation. */
	fun tappable(actor: Actor, onClick: () -> Unit): Actor {
		actor.touchable = Touchable.enabled
		actor.addListener(object : ClickListener() {
			override fun clicked(event: InputEvent, x: Float, y: Float) { Sfx.click(); onClick() }
		}); return actor
	}

	/** Square close button with the close sound. */
	fun closeButton(size: Float = 64f, onClose: () -> Unit): Table =
		button("sq_blue", icon("ui_x", size * 0.55f)) { Sfx.close(); onClose() }.apply {
			pad(2f, 6f, 8f, 6f)
			setSize(size, size * 0.95f)
			name = "close"
		}

	/** Close button placed over the top-right corner of [frame]. */
	fun pinClose(frame: Actor, size: Float = 52f, onClose: () -> Unit): Table =
		closeButton(size, onClose).apply {
			// With size 52 the button starts 36.4 left of the frame's right edge and 33.8 below
			// its top, overhanging by 15.6 and 18.2.
			setPosition(frame.x + frame.width - size * 0.7f, frame.y + frame.height - size * 0.65f)
		}

	/**
	 * Button on a nine-patch background, with the press animation and the click sound. With an
	 * actor: icon on the left and the label to its right.
	 */
	fun button(bg: String, icon: Actor? = null, text: String? = null, font: BitmapFont = a.fontBig, onClick: () -> Unit): Table = Table().apply {
		background = np(bg)
		touchable = Touchable.enabled
		val padLeft = 18f
		pad(6f, padLeft, 12f, padLeft)
		if (icon != null) add(icon).size(icon.width, icon.height)
		if (text != null) add(label(text, font)).padLeft(if (icon == null) 0f else 6f)
		press(this, onClick)
	}

	/** Left-aligned label for a "gives" line. */
	fun gives(text: String, font: BitmapFont = a.font): FitLabel = label(text, font).apply { setAlignment(Align.left) }

	/** Window frame with a title bar and close button; returns the group and its inner content table. */
	fun window(title: String, width: Float, height: Float, onClose: () -> Unit): Pair<Group, Table> {
		val g = Group().apply { setSize(width, height) }
		g.addActor(Table().apply { background = np("win"); setBounds(0f, 0f, width, height) })
		// 76px title strip at the top.
		val hh = 76f
		g.addActor(Table().apply { background = np("win_head"); setBounds(0f, height - hh, width, hh)
			// The title width leaves 96 on each side so it clears the close button.
			add(label(title, a.fontTitle).apply { bleed = false }).width(width - 192f).padBottom(6f) })
		g.addActor(closeButton(58f, onClose).apply { setPosition(width - 76f, height - 66f) })
		// There is an 18 margin on three sides, and the top ends 8 below the title strip. For a
		// height of 400, inner spans y 18..316 while the strip starts at 324.
		val inner = Table().apply { setBounds(18f, 18f, width - 36f, height - hh - 26f) }
		g.addActor(inner)
		return Pair(g, inner)
	}

	/**
	 * Scales the labels down in 5% steps, not below about 0.75, until their summed preferred
	 * height fits [maxHeight].
	 */
	fun shrinkToFit(maxHeight: Float, vararg labels: Label) {
		var scale = 1f
		fun tall() = labels.sumOf { it.prefHeight.toDouble() }.toFloat()
		// This takes at most five 0.05 steps (1 → 0.75). The 0.76 bound stops the loop at 0.75
		// even with float drift. Labels that already fit keep whatever font scale they had, since
		// nothing resets it to 1.
		while (tall() > maxHeight && scale > 0.76f) {
			scale -= 0.05f; labels.forEach { it.setFontScale(scale) }
		}
	}

	/**
	 * Video button: icon, live caption from [text] and an optional [plus] actor. At least
	 * TWO_LINES wide, the actor goes below the caption; narrower, beside it.
	 */
	fun video(width: Float, plus: Actor? = null, text: () -> String = { I18n.get("watch_video") }, skin: String = "btn_blue", onClick: () -> Unit): Table = Table().apply {
		background = np(skin); val big = width >= TWO_LINES
		pad(2f, 10f, 8f, 12f)
		// For example, a width of 40 is small, and the icon becomes min(36, 28) = 28.
		val isz = if (big) Math.min(52f, width - 22f) else Math.min(36f, width - 12f)
		add(icon("ui_video", isz)).size(isz).padRight(6f)
		val col = Table()
		val watchLabel = live(a.fontSmall) { text() }
		watchLabel.setAlignment(Align.left)
		if (big) { col.add(watchLabel).growX().left().row(); plus?.let { col.add(it).left().padTop(-6f) } }
		else { col.add(watchLabel).growX().left(); if (plus != null) col.add(plus).padLeft(6f) }
		add(col).growX().minWidth(0f)   // minWidth 0: the column may shrink below its content.
		press(this, onClick)
	}

	/** Watch-video caption; with more than one use it carries a "used/total" counter. */
	fun watchCount(used: Int, total: Int): String =
		if (total <= 1) I18n.get("watch_video") else "${I18n.get("watch_video")} ${Math.min(used + 1, total)}/$total"

	/** Video caption for a missing tool: the tool's name. */
	fun tool(tool: String): String = I18n.item(tool)

	/** Tap runs [onTap]; a long press calls [onHold] with true, and with false on release. */
	fun tapHold(actor: Actor, onTap: () -> Unit, onHold: (Boolean) -> Unit) {
		actor.touchable = Touchable.enabled
		// In libGDX order, these arguments are half tap square 20, tap count interval 0.4 s, long
		// press after 0.35 s, and max fling delay 0.15 s.
		actor.addListener(object : ActorGestureListener(20f, 0.4f, 0.35f, 0.15f) {
			var held = false
			// held is reset on each touch so an earlier long press cannot swallow the next tap.
			override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int) { held = false }
			override fun longPress(actor: Actor, x: Float, y: Float): Boolean { held = true; onHold(true); return true }
			override fun touchUp(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int) { if (held) onHold(false) }
			override fun tap(event: InputEvent, x: Float, y: Float, count: Int, button: Int) { if (!held) { Sfx.click(); onTap() } }
		})
	}

	/** Body-font text, wrapped to [width] when it is positive; right-to-left text is wrapped by I18n. */
	fun text(text: String, font: BitmapFont = a.fontBody, color: Color = DARK, width: Float = 0f): FitLabel {
		val face = if (font == a.fontBig || font == a.fontTitle) a.fontBodyBig else if (font == a.font) a.fontBody else if (font == a.fontSmall) a.fontBodySmall else font
		// RTL text is pre-wrapped by I18n using measure, so the label's own wrap stays off.
		if (width > 0 && I18n.isRtl(text)) {
			return FitLabel(a.drawable(face, I18n.wrapRtl(text, width) { measure(face, it) }), Label.LabelStyle(face, color)).apply { setAlignment(Align.center); setWidth(width) }
		}
		return label(text, face, color).apply { if (width > 0) { setWrap(true); setWidth(width) } }
	}

	/** Text wrapped to [width], in the body fonts. */
	fun multiline(text: String, font: BitmapFont = a.fontBody, color: Color = DARK, width: Float): FitLabel = text(text, font, color, width)

	/** One line of text that shrinks to fit [width]. */
	fun fitLabel(text: String, font: BitmapFont = a.font, color: Color = Color.WHITE, width: Float): FitLabel =
		label(text, font, color).apply { setWidth(width) }

	/** Marker type for press listeners, so nested pressables can be detected. */
	open class PressListener : ClickListener()

	companion object {
		const val LIVE_EVERY = 0.25f
		const val TWO_LINES = 64f

		/** Short amount text: "1.2M", "150K", or digits with one thousands comma. */
		fun fmt(n: Int): String {
			// Kotlin's String.format uses the default locale, so the decimal separator can be a
			// comma. For example, 1_234_567 gives "1.2M".
			if (n >= 1_000_000) return "%.1fM".format(n / 1e6f)
			// Integer division truncates, so 150_999 gives "150K". Values up to 999_999 stay in K.
			if (n >= 100_000) return "${n / 1000}K"
			val s = n.toString()
			if (s.length <= 3) return s
			// This inserts one comma only, which covers everything below 100_000, for example
			// 99_999 gives "99,999".
			return s.substring(0, s.length - 3) + "," + s.substring(s.length - 3)
		}

		fun width(font: BitmapFont, text: String): Float = GlyphLayout(font, text).width
	}
}

// Shared palette colours.
val RED = Color.valueOf("ff6b5b"); val GREEN = Color.valueOf("8ae84a")
val BROWN = Color.valueOf("7a3a16"); val DARK = Color.valueOf("5a2a0e")
val CREAM = Color.valueOf("fff6df")

/**
 * Draw this nine-patch scaled UNIFORMLY so the whole thing fits in [w]×[h]: it
 * shrinks isotropically and keeps its nine-patch proportions instead of having
 * its borders squashed when the target is smaller than they are.
 */
fun NinePatch.drawFit(batch: Batch, x: Float, y: Float, w: Float, h: Float) {
    // Scales at or above 0.999 take the plain draw path.
    val k = fitScale(w, h)
    // Draw at the unscaled size w/k × h/k and let the scale k bring it back to w×h.
    if (k >= 0.999f) draw(batch, x, y, w, h)
    else draw(batch, x, y, 0f, 0f, w / k, h / k, k, k, 0f)
}

/** The uniform scale (at most 1) at which this nine-patch's borders fit in [w]×[h]. */
fun NinePatch.fitScale(w: Float, h: Float): Float {
    val minW = leftWidth + rightWidth
    val minH = topHeight + bottomHeight
    // Zero borders count as 1 so the divisions stay finite, and the outer min keeps k at most 1.
    // Example: borders 40+40=80 and w=40 give k=0.5.
    return min(1f, min(w / max(minW, 1f), h / max(minH, 1f)))
}
