package com.zalrezo

import com.badlogic.gdx.Preferences

/** Save slots: a write only becomes current after it reads back; unreadable slots are kept separately. */
class SaveStore(private val prefs: Preferences) {
    var last: String? = null
        private set
    private var lastRotate = prefs.getLong(KEY_ROTATED, 0L)
    private var stored = 0L                 // highest committed sequence
    private var issued = 0L                 // last sequence issued to a write
    var recovered = false                   // loaded from the backup slot
        private set
    /** Fires after a write commits as current. Not fired for stale or unverified writes. */
    var onStored: ((Farm, String) -> Unit)? = null

    val savedAt: Long get() = prefs.getLong(KEY_AT, 0L)  // time of last committed write

    /** Load main, else backup, else null. */
    fun load(): Farm? = prefs.getString(KEY_MAIN, null)?.let { s ->
        try { Save.read(s) }
        catch (e: Throwable) { Track.error("save_read_main", e); keepBroken(s); null }
    } ?: prefs.getString(KEY_PREV, null)?.let { s ->
        try { Save.read(s).also { recovered = true; Track.ev("save_recovered", "from" to "backup") } }
        catch (e: Throwable) { Track.error("save_read_backup", e); keepBroken(s); null }
    }

    /** Writes [f] unless unchanged; main→prev rotates at most once per [ROTATE_MS]. */
    fun store(f: Farm, now: Long = System.currentTimeMillis(), sync: Boolean = false): Boolean {
        val beforeSeq = f.saveSeq
        // Bumped before serializing so the save carries the new sequence; restored when nothing is
        // written.
        f.saveSeq += 1
        val j = try { Save.write(f) } catch (e: Throwable) { Track.error("save_write", e); f.saveSeq = beforeSeq; return false }
        // Moving counters are stripped first, or every write would differ. A sync store skips this
        // check.
        if (!sync && last?.bodyOf() == j.bodyOf()) { f.saveSeq = beforeSeq; return false }
        val level = f.level
        val buildings = f.placed.size
        // Orders writes, since background verifications can finish out of order.
        val seq = ++issued
        if (sync) {
            // Returns true once issued, even if nothing commits.
            if (readsBack(j, level, buildings)) commit(seq, j, now, level, f)
            return true
        }
        // verify off the main thread, commit back on it
        Background.off {
            val verified = readsBack(j, level, buildings)
            Background.back { if (verified) commit(seq, j, now, level, f) }
        }
        return true
    }

    private fun readsBack(j: String, level: Int, buildings: Int): Boolean {
        val verified = try { Save.read(j) } catch (_: Throwable) { null }
        // Only level and building count are checked.
        if (verified != null && verified.level == level && verified.placed.size == buildings) return true
        Track.error("save_verify", IllegalStateException("save does not read back (level $level, $buildings buildings)"))
        return false
    }

    private fun commit(seq: Long, j: String, now: Long, level: Int, f: Farm) {
        // A write finishing after a newer one has committed is dropped.
        if (seq < stored) return
        stored = seq
        // Backup lags main by at least ROTATE_MS (10 minutes), so a bad main is not copied over
        // prev straight away.
        if (now - lastRotate > ROTATE_MS) {
            // After recovering from the backup, main is only copied once this session has written it.
            if (!recovered || last != null) prefs.getString(KEY_MAIN, null)?.let { prefs.putString(KEY_PREV, it) }
            lastRotate = now; prefs.putLong(KEY_ROTATED, now)
        }
        prefs.putString(KEY_MAIN, j); prefs.putLong(KEY_AT, now); prefs.putInteger(KEY_LEVEL, level)
        prefs.flush()
        last = j
        onStored?.invoke(f, j)
    }

    /** Copies an unreadable slot under its own key for later inspection. */
    private fun keepBroken(s: String) {
        // A timestamped key keeps each broken copy instead of overwriting the last one.
        var key = "${KEY_MAIN}_broken_${System.currentTimeMillis()}"
        while (prefs.contains(key)) key += "_"
        prefs.putString(key, s)
        prefs.flush()
    }

    private fun String.bodyOf() = MOVING.replace(this, "")

    companion object {
        const val KEY_MAIN = "sav" + "e"
        const val KEY_PREV = KEY_MAIN + "_prev"
        const val KEY_ROTATED = KEY_MAIN + "_rotat" + "ed"
        const val KEY_AT = KEY_MAIN + "_a" + "t"
        const val KEY_LEVEL = KEY_MAIN + "_leve" + "l"
        const val ROTATE_MS = 600_000L          // minimum gap between main→prev rotations
        private val MOVING = Regex("\"(seq|maxSeen)\":\\d+,?")  // counters that change on every write; ignored when comparing saves
    }
}
