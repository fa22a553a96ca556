/*
 * Animates ambient creatures over the world view. Each frame, update advances a shared clock,
 * spawns bird flocks and flies on countdown timers, and moves or removes them. draw and fireflies
 * then only read that state to render it. Birds and flies persist in lists between frames, but
 * fireflies are recomputed on every call from a hashed grid around the view and the clock. The
 * bird and wing sprites are painted into pixmaps on first use, so that first use needs a live
 * graphics context.
 */
package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.MathUtils

/** Ambient wildlife drawn over the world: small flocks of birds crossing
 *  the sky by day, winged flies fluttering over flowery spots, and glowing
 *  fireflies at night. */
class SkyLife {
  /**
   * vy is a steady vertical drift to which update adds a sine bob offset by phase; size scales the
   * 30 by 15 px drawn sprite.
   */
  class Bird(var x: Float, var y: Float, val vx: Float, val vy: Float,
             val phase: Float, val size: Float)

  /**
   * ax and ay are the anchor the fly circles; seed offsets its path and wing beat; age and life
   * are seconds and drive removal and fading.
   */
  class Fly(var x: Float, var y: Float, val ax: Float, val ay: Float,
            val seed: Float, val tint: Color, var age: Float, val life: Float)

  private val birds = ArrayList<Bird>()
  private val flies = ArrayList<Fly>()
  /**
   * Seconds summed by update; drives bobbing, flapping, fluttering and firefly twinkle.
   */
  private var time = 0f
  private var nextFlock = 4f
  /**
   * Starts at zero so the first fly attempt happens on the first update, while the first flock
   * waits 4 s.
   */
  private var nextFly = 0f

  // pixel sprites drawn at runtime instead of loaded from a file
  private val birdFrames: Array<TextureRegion> by lazy {
    // polyline of the bird silhouette per flap frame (pixmap y grows downwards)
    val popts = arrayOf(
      floatArrayOf( // wings up
        2f,3f, 9f,9f, 16f,11f, 23f,9f, 30f,3f
      ),
      floatArrayOf( // wings level
        2f,8f, 9f,8f, 16f,10f, 23f,8f, 30f,8f
      ),
      floatArrayOf( // wings down
        2f,13f, 9f,10f, 16f,10f, 23f,10f, 30f,13f
      )
    )
    // Each polyline has 5 points, giving 4 segments per frame.
    Array(3) { i ->
      val p = popts[i]; val pm = Pixmap(32, 16, Pixmap.Format.RGBA8888)
      pm.setColor(1f, 1f, 1f, 1f)
      // the two segments next to the body are drawn thicker
      for (j in 0..<p.size / 2 - 1) {
        // Radius 1.7 stamps a 3 by 3 block of 9 pixels, while 1.2 stamps only a 5-pixel plus
        // shape.
        val wd = if (j == 1 || j == 2) 1.7f else 1.2f
        stroke(pm, p[j * 2], p[j * 2 + 1], p[j * 2 + 2], p[j * 2 + 3], wd)
      }
      // Body dot at the middle point where the wing segments meet.
      pm.fillCircle(16, 10, 2)
      // The pixmap is disposed once its pixels are in the texture; the region keeps the texture.
      Texture(pm).also { pm.dispose() }.let { TextureRegion(it) }
    }
  }

  /** Mirrored wing shape of two overlapping lobes with a darker rim and a
   *  dark spot, plus a dark body line down the middle. */
  private val wing: TextureRegion by lazy {
    val wm = Pixmap(24, 24, Pixmap.Format.RGBA8888)
    for (xh in 0..<24) for (yh in 0..<24) {
      // ax is the distance from the centre column 11.5, so the shape mirrors: xh 0 and 23 both
      // give 11.5.
      val ax = kotlin.math.abs(xh - (24 - 1) / 2f); val yh2 = yh.toFloat()
      // The smaller normalized distance to two circles, centred at (6.2, 8.5) radius 6.2 and (4.6,
      // 16) radius 4.4; below 1 means inside a lobe.
      val nocc = kotlin.math.min(
        kotlin.math.hypot((ax - 6.2f).toDouble(), (yh2 - 8.5f).toDouble()).toFloat() / 6.2f,
        kotlin.math.hypot((ax - 4.6f).toDouble(), (yh2 - 16f).toDouble()).toFloat() / 4.4f)
      if (nocc < 1f) {
        // The outer 22% of each lobe is darkened to 0.45, forming the rim.
        val g = if (nocc > 0.78f) 0.45f else 1f
        val cx7 = kotlin.math.abs(ax - 7f); val cy7 = yh2 - 7.5f
        // A spot of radius 1.6 around (7, 7.5) on each side; inside the rim it ends up at 0.55 ×
        // 0.45.
        val notch = kotlin.math.hypot(cx7.toDouble(), cy7.toDouble()).toFloat() < 1.6f
        val c = if (notch) 0.55f else 1f
        wm.drawPixel(xh, yh, Color.rgba8888(c * g, c * g, c * g, 1f))
      }
      // Drawn after the lobes so it overwrites them: columns 11 and 12 (ax 0.5), rows 6 to 18.
      if (ax < 0.8f && yh in 6..18) wm.drawPixel(xh, yh, Color.rgba8888(0.2f, 0.16f, 0.14f, 1f))
    }
    TextureRegion(Texture(wm).also { wm.dispose() })
  }

  /**
   * True for a field with a crop, or any type whose name contains one of the listed words.
   */
  private fun flowery(s: Placed) = (s.def.isField && s.crop != null) ||
    listOf("flower", "bed", "tulip", "lavender", "garden",
           "wildflower", "lily", "park", "hedge").any { s.type.contains(it) }

  /** Draws a thick line by stamping a disc of radius [r] along it. */
  private fun stroke(pm: Pixmap, x0: Float, y0: Float, x1: Float, y1: Float, r: Float) {
    val dx = x1 - x0
    val dy = y1 - y0
    // About two samples per pixel of length, e.g. length 7 gives n 15, so the stamps leave no
    // gaps.
    val n = (kotlin.math.hypot(dx, dy) * 2).toInt() + 1
    for (k in 0..n) {
      val t = k.toFloat() / n
      val px = dx * t + x0
      val py = t * dy + y0
      // Offsets span only ±2, so a disc is at most 5 px across whatever r is.
      for (ox in -2..2) {
        for (oy in -2..2) {
          if (kotlin.math.hypot(ox.toFloat(), oy.toFloat()) <= r) {
            pm.drawPixel((ox + px).toInt(), (oy + py).toInt())
          }
        }
      }
    }
  }

  private val tints = arrayOf(
    Color(1f, 0.86f, 0.3f, 1f), Color(1f, 0.6f, 0.25f, 1f),
    Color(0.98f, 0.97f, 0.92f, 1f), Color(0.55f, 0.75f, 1f, 1f),
    Color(1f, 0.62f, 0.78f, 1f)
  )

  fun update(farm: Farm, dt: Float, camX: Float, camY: Float, halfW: Float, halfH: Float, now: Long) {
    time += dt
    val night = Sky.night
    val day = night < 0.25f && !Sky.raining

    // ---- bird flock crossing the screen ----
    nextFlock -= dt
    // The timer resets even when nothing spawns, so a flock is tried every 14 to 30 s.
    if (nextFlock <= 0f) {
      nextFlock = MathUtils.random(14f, 30f)
      // The cap is checked before adding up to 6 birds, so as many as 17 can exist.
      if (day && birds.size < 12) {
        val fromLeft = MathUtils.randomBoolean()
        val x0 = if (fromLeft) camX - halfW - 120f else camX + halfW + 120f
        val y0 = camY + MathUtils.random(-halfH * 0.6f, halfH * 0.8f)
        val speed = MathUtils.random(110f, 150f) * (if (fromLeft) 1f else -1f)
        val wave = MathUtils.random(-18f, 22f)
        // Integer random is inclusive, giving 3 to 6 birds.
        val count = MathUtils.random(3, 6)
        for (i in 0 until count) {
          val side = if (i % 2 == 0) 1f else -1f
          // V formation: i 0 leads with rank 0; i 1 and 2 take rank 1 on opposite sides, 34 px
          // behind against the direction of travel and 20 px up or down.
          val rank = ((i + 1) / 2).toFloat()
          birds.add(Bird(
            x0 - (speed / kotlin.math.abs(speed)) * rank * 34f,
            y0 + side * rank * 20f + MathUtils.random(-4f, 4f),
            speed * MathUtils.random(0.96f, 1.04f), wave, MathUtils.random(0f, 6.3f),
            MathUtils.random(0.8f, 1.05f)))
        }
      }
    }
    val it = birds.iterator()
    while (it.hasNext()) {
      val b = it.next()
      b.x += b.vx * dt
      b.y += (b.vy + MathUtils.sin(time * 0.9f + b.phase) * 8f) * dt
      // Spawned 120 px past the edge, a bird is dropped only beyond 600 px, so it fully crosses.
      if (kotlin.math.abs(b.x - camX) > halfW + 600f) it.remove()
    }

    // ---- winged flies over flowery spots ----
    val fliesOut = day && Sky.season != 3
    nextFly -= dt
    if (nextFly <= 0f) {
      nextFly = MathUtils.random(1.5f, 4f)
      if (fliesOut && flies.size < 7) {
        // Candidates are active at now, flowery, and have their centre within 90% of the half
        // view.
        val spots = farm.placed.filter { f -> f.active(now) && flowery(f) &&
          kotlin.math.abs(Iso.sx(f.x + f.def.w / 2f, f.y + f.def.d / 2f) - camX) < halfW * 0.9f &&
          kotlin.math.abs(Iso.sy(f.x + f.def.w / 2f, f.y + f.def.d / 2f) - camY) < halfH * 0.9f }
        if (spots.isNotEmpty()) {
          val s = spots.random()
          val wx = s.x + MathUtils.random(0f, s.def.w.toFloat()); val wy = s.y + MathUtils.random(0f, s.def.d.toFloat())
          // A random point in the footprint, lifted 26 px on screen; it serves as both start and
          // anchor.
          val ox = Iso.sx(wx, wy); val oy = Iso.sy(wx, wy) + 26f
          flies.add(Fly(ox, oy, ox, oy, MathUtils.random(0f, 100f), tints.random(), 0f, MathUtils.random(9f, 18f)))
        }
      }
    }
    val ft = flies.iterator()
    while (ft.hasNext()) {
      val f = ft.next()
      f.age += dt
      if (f.age > f.life) { ft.remove(); continue }
      val ease = time * 0.7f + f.seed
      // x swings ±46 px with ±6 px jitter; y adds ±18 px, a 0 to 10 px hop and ±4 px.
      f.x = f.ax + MathUtils.sin(ease) * 46f + MathUtils.sin(ease * 5.3f) * 6f
      f.y = f.ay + MathUtils.sin(ease * 2f) * 18f + kotlin.math.abs(MathUtils.sin(ease * 3.1f)) * 10f +
        MathUtils.sin(ease * 7f) * 4f
    }

  }

  fun draw(b: Batch) {
    // Full at night 0, gone at night 1/3 or above; night 0.2 gives 0.4.
    val alpha = (1f - Sky.night * 3f).coerceIn(0f, 1f)
    for (bird in birds) {
      // flap cycle: frames 0, 1, 2, 1
      var frame = ((time * 5.5f + bird.phase) % 4f).toInt()
      if (frame == 3) frame = 1
      val region = birdFrames[frame]
      val w = bird.size * 30f; val h = bird.size * 15f
      b.setColor(0.22f, 0.2f, 0.24f, 0.8f * alpha)
      // birds flying left are drawn mirrored
      if (bird.vx < 0f) b.draw(region, bird.x + w / 2, bird.y, -w, h)
      else b.draw(region, bird.x - w / 2, bird.y, w, h)
    }
    for (f in flies) {
      // Fades in over the first second and out over the last one; age 0.5 gives 0.5.
      val a = alpha * kotlin.math.min(1f, kotlin.math.min(f.age, f.life - f.age))
      // Beat, between 0.2 and 1, narrows the wing to fake flapping.
      val beat = 0.2f + 0.8f * kotlin.math.abs(MathUtils.cos(time * 16f + f.seed))
      b.setColor(f.tint.r, f.tint.g, f.tint.b, a)
      val sz = 16f * beat
      b.draw(wing, f.x - sz / 2, f.y - 16f / 2, sz, 16f)
    }
    // Resets the tint so later batch draws are not coloured.
    b.setColor(Color.WHITE)
  }

  /** Twinkling fireflies scattered over a 260px grid around the view at
   *  night, except in season 3 or while it rains. */
  fun fireflies(b: Batch, glow: TextureRegion, camX: Float, camY: Float, halfW: Float, halfH: Float) {
    val night = Sky.night
    if (night < 0.4f || Sky.season == 3 || Sky.raining) return
    for (i in 0..<26) {
      // Columns i % 7 and rows 0 to 3 of 260 px cells, counted from the cell at the view's
      // lower-left corner.
      val ix = i % 7 + ((camX - halfW) / 260f).toInt(); val iy = i / 7 + ((camY - halfH) / 260f).toInt()
      // Hashing the cell indices gives each cell a stable s in [0, 1), so fireflies stay put while
      // the camera moves.
      val h = ((ix * 73856093) xor (iy * 19349663)) and 0x7fffffff
      val s = h % 1000 / 1000f
      val wox = ix * 260f + s * 260f + MathUtils.sin(time * 0.6f + s * 40f) * 30f
      val woy = iy * 260f + (s * 7.3f % 1f) * 260f + MathUtils.sin(time * 0.8f + s * 17f) * 20f
      // Negative sine is clipped to 0, and near-dark fireflies are skipped.
      val a = MathUtils.sin(time * (1.3f + s) + s * 30f).let { if (it < 0f) 0f else it }
      if (a < 0.05f) continue
      // A greenish 18 px halo under a pale 6 px core, both scaled by night.
      b.setColor(0.85f, 1f, 0.45f, a * 0.9f * night); b.draw(glow, wox - 9f, woy - 9f, 18f, 18f)
      b.setColor(1f, 1f, 0.8f, a * night); b.draw(glow, wox - 3f, woy - 3f, 6f, 6f)
    }
  }
}
