package com.zalrezo

import com.badlogic.gdx.Gdx
import kotlin.math.abs
import kotlin.math.min

/**
 * ambient loops that play underneath the music: a day bed and a night bed. each streams only
 * while it's audible (volume above a tiny floor); they fade in when Sfx turns on and out when
 * it turns off.
 */
object Ambience {
  private val loops = HashMap<String, com.badlogic.gdx.audio.Music?>()
  // per-track: [lastVolume, wasPlaying]
  private val sent = HashMap<String, FloatArray>()
  private var level = 0f

  private fun loop(name: String): com.badlogic.gdx.audio.Music? = loops.getOrPut(name) {
    val f = Gdx.files.internal("sfx/$name.ogg")
    if (!f.exists()) return@getOrPut null
    runCatching { Gdx.audio.newMusic(f) }.getOrNull()?.apply { isLooping = true; volume = 0f }
  }

  /** set one loop's target volume; play/pause only when the playing state changes. */
  private fun set(name: String, v: Float) {
    val m = loop(name) ?: return
    val target = v * level
    // The -1 start makes the first call always write the volume.
    val s = sent.getOrPut(name) { floatArrayOf(-1f, 0f) }
    // Volume changes of 0.002 or less are skipped.
    if (abs(target - s[0]) > 0.002f) { m.volume = target; s[0] = target }
    // play and pause are called only when the target crosses 0.005, not on every update.
    if (target > 0.005f && s[1] == 0f) { m.play(); s[1] = 1f }
    else if (target <= 0.005f && s[1] == 1f) { m.pause(); s[1] = 0f }
  }

  /** dispose every loop and forget their state; loops are re-created on next use. */
  fun dispose() {
    for (m in loops.values) m?.dispose()
    loops.clear(); sent.clear()
  }

  /** pause every loop without disposing it. */
  fun pause() {
    for (m in loops.values) m?.pause()
    // Marking the loops stopped makes the next audible set call play again.
    for (s in sent.values) s[1] = 0f
  }
  /** @param night 0..1; mixes the day loop (1 - night) against the night loop (night). */
  fun update(dt: Float, night: Float) {
    if (Gdx.audio == null) return   // no audio backend - stay silent
    // eased presence: moves toward 1 while Sfx is on, toward 0 while it's off
    val target = if (Sfx.on) 1f else 0f
    // At dt 0.016 the level closes 3.2% of the remaining gap; from dt 0.5 up it jumps straight to
    // the target.
    level += (target - level) * min(1f, dt * 2f)
    set("amb_day", (1f - night) * .16f)
    set("amb_night", night * .16f)
  }
}
