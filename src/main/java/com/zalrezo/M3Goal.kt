package com.zalrezo

// цели уровня; первые шесть — цвета фишек
enum class M3Goal {
  RED, ORANGE, YELLOW, GREEN, BLUE, PURPLE,
  HAY, CRATE, GRASS, DUCK, FENCE, FROST, MUD;
  val color get() = if (ordinal < 6) ordinal else -1
  /**
   * For i 0..5 this yields the colour goal with that index. Larger indices return later goals, and
   * anything past the last one throws.
   */
  companion object { fun ofColor(i: Int) = values()[i] }
}
