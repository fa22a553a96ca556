package com.zalrezo

import kotlin.math.PI

// один сегмент маршрута: кривая move, повёрнутая на dir и перенесённая в центр клетки tx,ty
class Leg(val move: Move, val code: String,
          val tx: Int, val ty: Int, val dir: Int,
          val exitX: Int, val exitY: Int, val exitDir: Int,
          val end: Float = move.len) {
  var keys: Array<IntArray>? = null
  var setback = 0f        // отступ от move.gate
  var stopAt = -1f        // -1 — не задано
  /**
   * When arrive is true, gate returns end and setback is ignored.
   */
  val arrive get() = end < move.len  // сегмент обрывается раньше конца move

  // где кончается сегмент: end, если он обрывается раньше, иначе move.gate минус setback
  val gate get() = if (arrive) end else move.gate - setback

  private val originX = tx + .5f
  private val originY = ty + .5f
  /**
   * dir must be 0..3 or DX/DY throws. For example, dir=1 gives cos 0 and sin 1, so local (1,0)
   * lands at (tx+.5, ty+1.5).
   */
  private val cos = DX[dir].toFloat()
  private val sin = DY[dir].toFloat()

  // локальная поза move → мир: поворот на dir·90° и сдвиг в центр клетки; курс out[2] поворачивается так же
  fun pose(t: Float, out: FloatArray) {
    move.at(t, out)
    val x = out[0]
    val y = out[1]
    out[0] = originX + cos * x - sin * y
    out[1] = originY + sin * x + cos * y
    // The heading gains dir·π/2 and is not wrapped into any range.
    out[2] += dir * (PI / 2).toFloat()
  }
  // тот же перевод локальных координат в мир, по одной оси
  fun wx(x: Float, y: Float) = originX + cos * x - sin * y
  fun wy(x: Float, y: Float) = originY + sin * x + cos * y

  companion object {
    // направления: 0=в +x, 1=в +y, 2=в -x, 3=в -y
    val DX = intArrayOf(1, 0, -1, 0)
    val DY = intArrayOf(0, 1, 0, -1)
  }
}
