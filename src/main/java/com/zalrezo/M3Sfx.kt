/*
 * Plays match-3 sound effects through libGDX. Each public cue calls play with its own volume and
 * pitch. play loads the sound on first use, caches it by cue name and scales its volume by the
 * master factor. Loaded sounds stay until dispose releases them and empties the cache.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Sound

// match-3 sound cues. each cue looks for sfx/m3_<name>.ogg first and falls back to a sound
// of the shared bank; a missing or unloadable file is simply skipped.
internal object M3Sfx {
    private const val MASTER = 0.6f
    private val sounds = HashMap<String, Sound?>()
    private val FALLBACK = mapOf(
        "swap" to "select", "nope" to "error", "match" to "pop", "tractor" to "tractor", "bee" to "bee",
        "pumpkin" to "crate", "sunflower" to "lucky", "made" to "token", "hay" to "rustle",
        "crate" to "crate", "mud" to "splash", "fence" to "build", "grass" to "plant", "frost" to "pop",
        "duck" to "duck", "shuffle" to "unwrap", "collect" to "collect", "shovel" to "harvest",
        "win" to "levelup", "fail" to "error", "rush" to "lucky", "coin" to "coin",
        "start" to "open", "select" to "select", "chest" to "chest",
        "praise" to "quest", "life" to "xp")

    private fun play(name: String, vol: Float, pitch: Float = 1f) {
        // While sound is off or no audio backend exists, nothing is loaded or played, so the cache
        // only fills once audio is available.
        if (!Sfx.on || Gdx.audio == null) return
        val s = sounds.getOrPut(name) {
            var h = Gdx.files.internal("sfx/m3_$name.ogg")
            // A cue without a FALLBACK entry tries sfx/<name>.ogg as its second path.
            if (!h.exists()) h = Gdx.files.internal("sfx/" + (FALLBACK[name] ?: name) + ".ogg")
            if (h.exists()) runCatching { Gdx.audio.newSound(h) }.getOrNull() else null
        }
        s?.play(vol * MASTER, pitch, 0f)
    }

    /**
     * Returns a pitch spread evenly around 1, so the default 0.06 gives a value in [0.97, 1.03).
     */
    private fun vary(r: Float = 0.06f) = 1f - r / 2 + Math.random().toFloat() * r

    fun select()   { play("select", 0.45f, vary(0.04f)) }
    fun swap()     { play("swap", 0.55f, vary()) }
    fun nope()     { play("nope", 0.5f) }
    /**
     * 1.0594631 is the twelfth root of two, so chain step 3 gives 1.0594631^2 ≈ 1.12, and any step
     * past 10 stays at nine semitones.
     */
    fun match(ch: Int) { play("match", 0.7f, Math.pow(1.0594631, (ch - 1).coerceIn(0, 9).toDouble()).toFloat()) }   // a semitone up per chain step
    fun tractor()  { play("tractor", 0.75f, vary()) }
    fun bee()      { play("bee", 0.7f, vary()) }
    fun pumpkin()  { play("pumpkin", 0.8f, vary()) }
    fun sunflower(){ play("sunflower", 0.8f) }
    fun made()     { play("made", 0.7f, vary(0.04f)) }
    fun hay()      { play("hay", 0.6f, vary(0.1f)) }
    fun crate()    { play("crate", 0.6f, vary(0.1f)) }
    fun mud()      { play("mud", 0.6f, vary(0.1f)) }
    fun fence()    { play("fence", 0.6f, vary(0.1f)) }
    fun grass()    { play("grass", 0.45f, vary(0.1f)) }
    fun frost()    { play("frost", 0.55f, vary(0.1f)) }
    fun duck()     { play("duck", 0.7f, vary(0.08f)) }
    fun shuffle()  { play("shuffle", 0.6f) }
    fun collect()  { play("collect", 0.35f, vary(0.12f)) }
    fun shovel()   { play("shovel", 0.7f) }
    fun win()      { play("win", 0.85f) }
    fun fail()     { play("fail", 0.6f) }
    fun rush()     { play("rush", 0.7f, vary(0.08f)) }
    fun coin()     { play("coin", 0.6f, vary(0.12f)) }
    fun start()    { play("start", 0.6f) }
    fun praise()   { play("praise", 0.7f) }
    fun chest()    { play("chest", 0.8f) }
    fun life()     { play("life", 0.6f) }
    /**
     * Releases every loaded sound, so the next cue call loads its file again.
     */
    fun dispose()  { sounds.values.forEach { it?.dispose() }; sounds.clear() }
}
