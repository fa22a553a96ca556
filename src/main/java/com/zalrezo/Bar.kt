package com.zalrezo

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.NinePatch
import com.badlogic.gdx.scenes.scene2d.Actor

/**
 * A progress bar. `value` supplies the fill fraction, 0..1, read on every draw.
 */
class Bar(private val bg: NinePatch, private val fill: NinePatch, private val value: () -> Float) : Actor() {

    override fun draw(batch: Batch, parentAlpha: Float) {
        batch.setColor(1f, 1f, 1f, parentAlpha)
        bg.drawFit(batch, x, y, width, height)
        // Clamped to 0..1; a visible fill is never narrower than the bar is high.
        val v = value().coerceIn(0f, 1f)
        if (v > 0f) {
            val w = width * v
            // Sets a minimum width. For example, with width 200, height 20 and v 0.05, the fill is
            // drawn 20 wide, not 10.
            fill.drawFit(batch, x, y, if (w < height) height else w, height)
        }
    }

}
