package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Sound

/** One-shot sound effects for everything the farm does. Plays short cues from sfx/, loaded
 *  lazily and cached, gated by [on] so the switch silences them all.
 *
 *  Throttled on purpose. A drag scattering chicks, or a burst of sparks, would otherwise fire
 *  dozens of plays in one frame and turn into a stacked chord or a clipped mess. Animals get a
 *  longer window than the generic touch so their cues never pile up. */
object Sfx {
  // Overall volume applied to every effect.
  private const val MASTER = 0.6f
  /**
   * Holds null where a clip is missing or failed to load.
   */
  private val sounds = HashMap<String, Sound?>()
  var on = true
  /**
   * Separate stamps, so touch and animal throttles never block each other.
   */
  private var lastTouch = 0L
  private var lastAnimal = 0L

  fun click() { play("tap", 0.5f) }
  /**
   * Pitch falls between 0.92 and 1.08.
   */
  fun pop() { play("pop", 0.5f, 0.92f + Math.random().toFloat() * 0.16f) }
  fun coin() { ev("coin", 0.12f) }
  fun cash() { ev("cash") }
  fun xp() { ev("xp") }
  /**
   * Zero variation keeps fanfare cues at their exact pitch.
   */
  fun levelUp() { ev("levelup", 0.0f) }
  fun quest() { ev("quest", 0.0f) }
  fun token() { ev("token", 0.08f) }
  fun collect() { ev("collect", 0.1f) }
  fun plant() { ev("plant", 0.1f) }
  fun harvest() { ev("harvest", 0.1f) }
  fun harvestFruit() { ev("harvest_fruit", 0.08f) }
  fun build() { ev("build") }
  fun expand() { ev("expand", 0.0f) }
  fun open() { play("open", 0.45f) }
  fun close() { play("close", 0.4f) }
  fun select() { play("select", 0.5f, 0.98f + Math.random().toFloat() * 0.04f) }
  fun balloon() { ev("balloon") }
  fun crate() { ev("crate", 0.1f) }
  fun unwrap() { ev("unwrap") }
  fun horn() { ev("horn", 0.0f) }
  fun error() { play("error", 0.55f) }
  fun done() { ev("done", 0.0f) }
  fun lucky() { ev("lucky", 0.0f) }
  fun feed() { ev("feed") }
  fun factory() { ev("factory") }
  fun sell() { ev("sell", 0.04f) }
  fun reward() { ev("chest", 0.0f) }
  fun fishBite() { ev("fish_bite") }
  fun fishCatch() { ev("fish_catch") }
  fun fishPlop() { ev("fish_plop", 0.12f) }
  fun fishReel() { ev("fish_reel") }
  fun fishCast() { ev("fish_cast") }

  /** A touch cue with slight pitch variation. Calls within 250 ms of the last one are
   *  dropped, so many pieces reporting at once sound like one. */
  fun touch(name: String, gain: Float = 0.5f) {
    val now = System.currentTimeMillis()
    if (now - lastTouch < 250) return   // drop, don't queue: a slide reports from many pieces at once
    lastTouch = now
    play(name, gain, 0.96f + Math.random().toFloat() * 0.08f)
  }

  /** Per-animal: each kind has its own clip, and pitch is randomised a little. Calls within
   *  700 ms of the last one are dropped, so a crowd of animals sounds like one cue. */
  fun animal(kind: String) {
    val now = System.currentTimeMillis()
    // One stamp for all kinds: any animal's cue silences every kind for 700 ms.
    if (now - lastAnimal < 700) return
    lastAnimal = now
    play(kind, 0.85f, 0.95f + Math.random().toFloat() * 0.1f)
  }

  /** Frees every cached sound. */
  fun dispose() {
    for (s in sounds.values) s?.dispose()
    sounds.clear()
  }

  /** A one-shot with a little pitch randomisation, for repeated UI actions so a run of them
   *  never sounds like one note held on. */
  private fun ev(name: String, vary: Float = 0.06f) {
    // Centred on 1: vary 0.12 gives a pitch between 0.94 and 1.06.
    play(name, 0.85f, 1f - vary / 2 + Math.random().toFloat() * vary)
  }

  private fun play(name: String, gain: Float = 0.6f, pitch: Float = 1f) {
    if (!on) return
    // Without an audio backend every cue is silently skipped.
    val audio = Gdx.audio ?: return
    val s = sounds.getOrPut(name) {
      val f = Gdx.files.internal("sfx/$name.ogg")
      if (!f.exists()) null
      else try { audio.newSound(f) } catch (t: Throwable) { null }
    }
    // Volume is MASTER times gain, e.g. 0.6 * 0.85 = 0.51, panned centre.
    s?.play(MASTER * gain, pitch, 0f)
  }
}
