package com.zalrezo

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion

// A sprite with an anchor (ground point) given in region pixels from the
// top-left corner, scaled by k; drawing puts the anchor on the given position.
class Spr(val region: TextureRegion, px: Float, py: Float, val k: Float = 1f) {
  /**
   * The anchor is scaled by k like w and h, so all are in draw units.
   */
  val ax = px * k; val ay = py * k
  val h get() = region.regionHeight * k; val w get() = region.regionWidth * k
  val top get() = ay
  /** [a] stretches the width only; [flip] mirrors the sprite around its anchor. */
  fun draw(b: Batch, x: Float, y: Float, scale: Float = 1f, flip: Boolean = false, a: Float = 1f) {
    // a multiplies only the horizontal size.
    val s = scale * a
    // When flipped, the anchor's distance from the left edge becomes w - ax.
    val ex = if (flip) w - ax else ax
    val left = x - ex * s
    // ay is measured from the top, so for h = 40 and ay = 30 the bottom lies 10 below y.
    val bottom = y - (h - ay) * scale
    if (flip) {
      // A negative width drawn from the right edge mirrors the sprite.
      b.draw(region, left + w * s, bottom, -w * s, h * scale)
      return
    }
    b.draw(region, left, bottom, w * s, h * scale)
  }
  /** Same anchor, rotated by [degrees] degrees around it. */
  fun drawTurned(b: Batch, x: Float, y: Float, degrees: Float, scale: Float = 1f, flip: Boolean = false) {
    // The origin is the anchor, so rotation pivots on it; flip sets scaleX to -1.
    b.draw(region, x - ax * scale, y - (h - ay) * scale, ax * scale, (h - ay) * scale,
      w * scale, h * scale, if (flip) -1f else 1f, 1f, degrees)
  }
}
