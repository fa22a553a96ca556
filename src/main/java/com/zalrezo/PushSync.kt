package com.zalrezo

import android.content.Context
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.util.TimeZone

/**
 * Mirrors the push settings, the FCM token and the planned notes to
 * `push/{uid}` in Firestore, and reads the bundled i18n tables.
 */
object PushSync {
    /** Notification kinds sent along with every update of the doc. */
    val KINDS = listOf(
        "note", "gave", "club", "contest", "rank_passed", "rank_week"
    )

    private const val PREFS = "push"

    private const val TAG = "push"

    /** Far-future `next` used when no note is planned. */
    private const val NEVER = 9000000000000L

    // Bundled i18n tables: English once, and the last language read.
    private var en: JSONObject? = null
    private var cache: Pair<String, JSONObject?>? = null

    @Volatile var foreground: Boolean = false

    private fun doc() = FirebaseAuth.getInstance().currentUser?.uid?.let {
        FirebaseFirestore.getInstance().document("push/$it")
    }

    fun register(c: Context, lang: String, on: Boolean) {
        c.getSharedPreferences(PREFS, 0)
            .edit().putString("lang", lang).putBoolean("on", on).apply()
        runCatching {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { write(c, mapOf("token" to it)) }
        }.exceptionOrNull()?.let { Log.w(TAG, "token: $it") }
        // Written at once so settings land even if the token fetch fails or is late.
        write(c, emptyMap())
    }

    fun token(c: Context, t: String) = write(c, mapOf("token" to t))

    /** The strings for the saved language; the last language read is cached. */
    fun words(c: Context): JSONObject? {
        val lng = c.getSharedPreferences(PREFS, 0).getString("lang", "en") ?: "en"
        // Null results are cached too; a missing asset is retried only after a language change.
        cache?.takeIf { it.first == lng }?.let { return it.second }
        val o = read(c, lng)
        cache = lng to o
        return o
    }

    /** The bundled strings for one language, or null when the asset is missing or unreadable. */
    private fun read(c: Context, lng: String): JSONObject? =
        try {
            JSONObject(c.getAssets().open("i18n/$lng.json").bufferedReader().use { it.readText() })
        } catch (fault: Throwable) {
            null
        }

    /** The English strings, read once. */
    fun english(c: Context): JSONObject? = en ?: read(c, "en").also { en = it }

    /** Uploads the planned notes and the earliest of their times as `next`. */
    fun plan(c: Context, notes: List<Note>) {
        val planned = notes.map { n ->
            mapOf("id" to n.id, "at" to n.at, "t" to n.title, "b" to n.body, "k" to n.kind)
        }
        // With no notes, next stays numeric but far in the future.
        val next = notes.minOfOrNull { it.at } ?: NEVER
        write(c, mapOf("notes" to planned, "next" to next))
    }

    private fun write(c: Context, fields: Map<String, Any?>) {
        // No signed-in user means nothing is written.
        val h = doc() ?: return
        val p = c.getSharedPreferences(PREFS, 0)
        // Copied so the caller's map is untouched; settings below overwrite same-named keys.
        val m = HashMap<String, Any?>(fields)
        m["lang"] = p.getString("lang", "en")
        m["on"] = p.getBoolean("on", true)
        // Offset in minutes now, daylight saving included: UTC+5:30 gives 330.
        m["tz"] = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000
        m["kinds"] = KINDS
        m["updated"] = FieldValue.serverTimestamp()
        // Failures are only logged; a failed write is not retried here.
        runCatching {
            // Merge keeps fields absent from this map, so an earlier token survives plan updates.
            h.set(m, SetOptions.merge()).addOnFailureListener { Log.w(TAG, "push doc: ${it.message}") }
        }
    }
}
