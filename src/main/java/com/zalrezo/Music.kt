package com.zalrezo

import com.badlogic.gdx.Gdx
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Background music: a rotating day shuffle, an evening track, and an optional "m3_music" track,
 *  cross-faded between streams. */
object Music {
    /**
     * A missing or unopenable file is cached as null, so it is looked up only once.
     */
    private val tracks = hashMapOf<String, com.badlogic.gdx.audio.Music?>()

    private val day = listOf("music_day1", "music_day2", "music_day3")
    /** Track lengths in seconds; a track is cross-faded out [CROSS] seconds before its end. */
    private val length = mapOf(
        "music_day1" to 117.3f, "music_day2" to 116.2f, "music_day3" to 112.9f,
        "music_evening" to 116.7f)

    private var resumeAll = false
    /** Set false to pause the music. */
    var on = true
    /** Play "m3_music" instead of the day/evening tracks, when that file is present. */
    var fair = false
    private val hasFairTune by lazy { Gdx.files.internal("sfx/m3_music.ogg").exists() }

    private val fairTune: Boolean
        get() = fair && hasFairTune

    private fun lengthOf(s: String) = length[s] ?: 110f

    private var started = false
    /** Rotates the day shuffle; starts on a random track. */
    private var turn = (Math.random() * 3).toInt()

    /** One playing stream and its fade state. */
    class Voice(val name: String, val m: com.badlogic.gdx.audio.Music) {
        var target = 1f            // where fade should head
        var speed = 1f / 6f        // units/sec toward that target
        var level = 0f ; var played = 0f ; var sent = -1f
    }
    private val voices = ArrayList<Voice>(2)
    private const val SWITCH = 3.5f    // fade time when the track has to change at once
    private const val CROSS = 6f       // fade time at the end of a track
    private const val FULL = 0.5f      // volume at full level
    /** Countdown to the next check that all voices are still playing. */
    private var check = 1f

    /** Loads (and caches) `sfx/<s>.ogg`; null if the file is missing or cannot be opened. */
    private fun open(s: String): com.badlogic.gdx.audio.Music? = tracks.getOrPut(s) {
        val f = Gdx.files.internal("sfx/$s.ogg")
        if (!f.exists()) null else runCatching { Gdx.audio.newMusic(f) }.getOrNull()?.apply {
            isLooping = true; volume = 0f
        }
    }
    /** Fade out whatever is sounding and fade `s` in over `rate` seconds. A stream that is already
     *  open is faded back in where it is instead of being restarted. */
    private fun start(s: String, rate: Float) {
        for (v in voices) { v.target = 0f; v.speed = 1f / rate }
        val m = open(s) ?: return
        // A reused stream is moved to the end because the last voice is the current one. Resetting
        // played restarts its end-of-track countdown.
        voices.firstOrNull { it.m === m }?.let {
            voices.remove(it); voices.add(it)
            it.target = 1f; it.speed = 1f / rate; it.played = 0f
            return
        }
        m.volume = 0f; m.position = 0f; m.play()
        voices.add(Voice(s, m).apply { speed = 1f / rate })
    }

    fun dispose() {
        tracks.values.forEach { it?.dispose() }
        tracks.clear(); voices.clear(); Ambience.dispose()
    }

    fun update(dt: Float = 0f, vigil: Float = 0f) {
        if (Gdx.audio == null) return          // no audio backend: nothing to play
        if (!on) {                             // off: pause the streams once
            // Streams are paused only once. resumeAll makes the loop call play() on them when
            // music is switched back on.
            if (!resumeAll) voices.forEach { it.m.pause() }
            resumeAll = true; return
        }
        val night = vigil > 0.55f              // evening track past this point
        if (!started) { started = true; start(nextSong(night), 2.5f) }
        val cur = voices.lastOrNull()
        if (cur == null) { start(nextSong(night), 2.5f) }
        else if (cur.target > 0 && ((cur.name == "m3_music") != fairTune))
            start(nextSong(night), SWITCH)
        else if (cur.target > 0 && cur.name != "m3_music" && (cur.name == "music_evening") != night)
            start(nextSong(night), SWITCH)
        else if (cur.target > 0 && cur.played >= lengthOf(cur.name) - CROSS)
            start(nextSong(night), CROSS)
        val it = voices.iterator()
        check -= dt
        // Restart stopped streams after a pause, and once a second.
        val resume = resumeAll || check <= 0f
        if (check <= 0f) check = 1f
        resumeAll = false
        while (it.hasNext()) {
            val v = it.next()
            if (resume && !v.m.isPlaying) v.m.play()
            v.played += dt
            v.level = if (v.target > v.level) min(v.target, v.level + v.speed * dt)
                      else max(v.target, v.level - v.speed * dt)
            // The sine curve maps level 0..1 onto volume 0..FULL. Level 0.5 gives sin(π/4)·0.5 ≈
            // 0.354.
            val g = sin(v.level * PI.toFloat() / 2f) * FULL
            // Volume is sent only on a change above 0.002, but an exact 0 is always sent.
            if (abs(g - v.sent) > 0.002f || g == 0f && v.sent != 0f) { v.m.volume = g; v.sent = g }
            // A faded-out voice is stopped and dropped, and its stream stays cached in tracks.
            if (v.target == 0f && v.level <= 0f) { v.m.stop(); it.remove() }
        }
    }

    /** The next track: "m3_music" when enabled, the evening track at night, else the next day track. */
    private fun nextSong(night: Boolean): String =
        if (fairTune) "m3_music"
        else if (night) "music_evening" else day[turn++ % day.size]
}
