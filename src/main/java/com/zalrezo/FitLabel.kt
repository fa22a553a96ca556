/*
 * Keeps a single-line Label's text inside the space it has by shrinking the font, but never below
 * floor times the requested scale. The scale the caller asks for (askedX/Y) is kept apart from the
 * font data's own scale (baseX/Y), and setFontScale multiplies the two. layout() multiplies in a
 * fit factor while fitting is set, so that factor is never saved as the request. Preferred sizes
 * are reported as if the text were unshrunk, and room() may borrow empty space from neighbours.
 * Wrapped labels keep plain Label behaviour.
 */
package com.zalrezo

import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// 單行 Label：寬度不夠時自動縮小字體，最多縮到 floor 倍。
open class FitLabel(text: CharSequence?, style: Label.LabelStyle) : Label(text, style) {

	// 使用者設過的字縮版
	private var askedX = 1f
	private var askedY = 1f

	// 字型資料本身的字縮版
	private var baseX = style.font.data.scaleX
	private var baseY = style.font.data.scaleY

	/**
	 * Stays false until init runs, so overrides called during Label's own construction fall back
	 * to plain Label behaviour.
	 */
	private var ready = false

	// 原始字寬度量快取
	private val natural = GlyphLayout()

	/**
	 * The text and font of the last measurement; if either changes, the text is measured again.
	 */
	private var measured: String? = null

	private var measuredFont: BitmapFont? = null

	// 內部布局中，故不重設 askedX/Y
	private var fitting = false

	// 當前實際字縮版
	private val nowX get() = fontScaleX / baseX

	// 可否借用左右鄰近的空白寬度
	var bleed = true

	// 最小縮放比例
	var floor = FLOOR

	init {
		super.setFontScale(baseX, baseY)
		ready = true
		setSize(prefWidth, prefHeight)
	}

	// 往上層找：扣除同列其他可見元素後，到最近有背景的 Table 邊緣(留 MARGIN)可用的寬度。
	// 碰到 ScrollPane 或找不到時只用自身寬度。
	private fun room(): Float {
		if (!bleed) return width
		var left = x
		var right = x + width
		var bottom = y
		var top = y + height
		var toLeft = Float.MAX_VALUE
		var toRight = Float.MAX_VALUE
		var child: Actor = this
		var parent = parent
		while (parent != null && parent !is ScrollPane) {
			val children = parent.children
			for (i in 0 until children.size) {
				val other = children[i]
				if (other === child || !other.isVisible) continue
				// Only siblings that overlap this label's vertical span count as neighbours.
				if (other.y >= top || other.y + other.height <= bottom) continue
				when {
					// The 0.5 tolerance lets touching edges count, and only the nearest gap on
					// each side is kept.
					other.x >= right - 0.5f -> toRight = min(toRight, other.x - right)
					other.x + other.width <= left + 0.5f -> toLeft = min(toLeft, left - other.x - other.width)
				}
			}
			// 有背景的 Table 為邊界
			if (parent is Table && parent.background != null) {
				// Free space on a side is the smaller of the gap to the table edge and the gap to
				// the nearest neighbour, minus MARGIN, and never below zero. For a centred label
				// at x 100, width 50, in a 300-wide table with no neighbours, this gives 94 and
				// 144, so room is 50 + 2*94 = 238.
				val fromLeft = max(0f, min(left, toLeft) - MARGIN)
				val fromRight = max(0f, min(parent.width - right, toRight) - MARGIN)
				return width + if (labelAlign and Align.left != 0) {
					fromRight // 左對齊：只佔右邊
				} else if (labelAlign and Align.right == 0) {
					2 * min(fromLeft, fromRight) // 中對齊：兩側對稱全佔
				} else {
					fromLeft // 右對齊：只佔左邊
				}
			}
			// Converts the bounds into the parent's coordinates before the next level up is
			// checked.
			left += parent.x
			right += parent.x
			bottom += parent.y
			top += parent.y
			child = parent
			parent = parent.parent
		}
		return width
	}

	// 未縮放時的文字寬度；同一文字與字型只量一次
	private fun naturalWidth(): Float {
		val text = text.toString()
		val font = style.font
		if (text != measured || font !== measuredFont) {
			measured = text
			measuredFont = font
			natural.setText(font, text)
		}
		return natural.width * askedX
	}

	/**
	 * Lets layouts squeeze the label to floor times its preferred width, which is as far as
	 * layout() will shrink it.
	 */
	override fun getMinWidth(): Float = if (!ready || wrap) super.getMinWidth() else prefWidth * floor

	// 以使用者設定的縮放回報高度，不受自動縮小影響
	override fun getPrefHeight(): Float {
		val axis = super.getPrefHeight()
		return if (!ready || wrap || fontScaleY == 0f) axis else axis * (askedY * baseY / fontScaleY)
	}

	// 以未縮放的文字寬度加背景左右邊距回報
	override fun getPrefWidth(): Float {
		if (!ready || wrap) return super.getPrefWidth()
		val natural = naturalWidth()
		val pad = style.background?.let {
			it.leftWidth + it.rightWidth
		} ?: 0f
		return natural + pad
	}

	// 目前自動縮小的比例(1 = 未縮)
	val shrink get() = if (askedX == 0f) 1f else nowX / askedX

	// 只縮不放，最少縮到 floor
	override fun layout() {
		if (ready && !wrap && width > 0f) {
			val natural = naturalWidth()
			val room = room()
			// Natural width 200 in a room of 150 gives a fit of 0.75; in a room of 80 the fit is
			// clamped to floor 0.55, so the text still overflows.
			val fit = if (natural > room + 0.5f) max(floor, room / natural) else 1f
			// Skips the call when the current scale already matches within 0.001.
			if (abs(nowX - askedX * fit) > 0.001f) {
				fitting = true
				setFontScale(askedX * fit, askedY * fit)
				fitting = false
			}
		}
		super.layout()
	}

	// 外部設定的縮放記為使用者比例，實際乘上字型本身比例
	override fun setFontScale(fontScaleX: Float, fontScaleY: Float) {
		if (ready && !fitting) {
			askedX = fontScaleX
			askedY = fontScaleY
		}
		super.setFontScale(fontScaleX * baseX, fontScaleY * baseY)
	}

	// 文字字型變時、原使用者倍率轉算至新字型資料。
	override fun setStyle(style: Label.LabelStyle) {
		super.setStyle(style)
		if (!ready) return
		baseX = style.font.data.scaleX
		baseY = style.font.data.scaleY
		super.setFontScale(askedX * baseX, askedY * baseY)
	}

	companion object {
		// 與背景邊緣保留的間距
		private const val MARGIN = 6f
		const val FLOOR = 0.55f
	}
}
