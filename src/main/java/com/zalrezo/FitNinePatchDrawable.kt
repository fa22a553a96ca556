/*
 * Draws a nine-patch that is too small for its borders at width/fit by height/fit, then scales the
 * result down by fit, so the borders keep their proportions. Rotated draws, and draws where no
 * shrinking is needed, go through the normal path.
 */
package com.zalrezo

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.NinePatch
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable
import kotlin.math.abs

// 需要縮小時(fitScale < 1)，以放大後的尺寸繪製再整體縮小，避免九宮格邊框擠壓。
class FitNinePatchDrawable(patch: NinePatch) : NinePatchDrawable(patch) {

	override fun draw(batch: Batch, x: Float, y: Float, width: Float, height: Float) = patch.drawFit(batch, x, y, width, height)

	// 有旋轉或不需縮小時照常繪製
	override fun draw(batch: Batch, x: Float, y: Float, originX: Float, originY: Float, width: Float, height: Float, scaleX: Float, scaleY: Float, rotation: Float) {
		// 依 fit 換算縮放後的原點
		fun origin(fit: Float, origin: Float, scale: Float): Float {
			// Keeps the drawn corner at x by solving o(1 - s) = o'(1 - s*fit); when s*fit is 1
			// that divisor is zero, so origin/fit is used instead.
			val rest = 1f - scale * fit
			if (abs(rest) < 0.0001f) return origin / fit
			return (1f - scale) * origin / rest
		}

		val fit = patch.fitScale(width, height)
		if (fit >= 0.999f || rotation != 0f) {
			super.draw(batch, x, y, originX, originY, width, height, scaleX, scaleY, rotation)
		} else {
			val localScale = fit * scaleX
			val localScaleY = fit * scaleY
			val localOriginX = origin(fit, originX, scaleX)
			val localOriginY = origin(fit, originY, scaleY)
			patch.draw(batch, x, y, localOriginX, localOriginY, width / fit, height / fit, localScale, localScaleY, 0f)
		}
	}

}
