/*
 * Connects the game's cloud calls to Firebase. It reads and writes Firestore documents, runs
 * queries and batches, calls HTTPS functions, and manages the signed-in user, including Google
 * linking and account deletion. Every Task completion goes through post, so callbacks run on the
 * Gdx game thread, or inline when there is no Gdx app. Outgoing maps pass through write and value,
 * which wrap ByteArray as Blob at any depth. Incoming maps pass through read and back, which undo
 * that and turn Timestamp into epoch milliseconds. start signs in anonymously when there is no
 * user, and deleteAccount builds its document paths from that user's uid.
 */
package com.zalrezo

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.JsonReader
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.Blob
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctions
import java.util.Base64
import java.util.Date

/**
 * [CloudBackend] on Firebase: Firestore documents, the rankSync function and the account (a guest,
 * or linked to Google through Credential Manager). Answers come on the game thread. Blobs come
 * back as ByteArray, timestamps as epoch milliseconds. [activity] is null on the desktop start.
 */
class FirebaseCloud(private val activity: Activity?) : CloudBackend {
    val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val functions = FirebaseFunctions.getInstance()

    override val uid: String? get() = auth.currentUser?.uid
    /**
     * An anonymous user yields null, so google is set only for a non-guest user, and even then the
     * email itself may be null.
     */
    override val google: String? get() = auth.currentUser?.takeUnless { it.isAnonymous }?.email
    /**
     * This is a sentinel that the server replaces with its own clock at write time, not a value
     * known locally.
     */
    override val serverTime: Any get() = FieldValue.serverTimestamp()

    override fun time(ms: Long): Any = Timestamp(Date(ms))

    override fun start(onAccount: (String?) -> Unit) {
        val user = auth.currentUser
        // An existing session, guest or Google, is reused without any network call.
        if (user != null) return post { onAccount(user.uid) }
        auth.signInAnonymously().addOnCompleteListener { t ->
            if (!t.isSuccessful) Gdx.app?.error("cloud", "sign in: ${t.exception?.message}")
            // A failed sign-in gives onAccount null, the same as having no user.
            post { onAccount(if (t.isSuccessful) auth.currentUser?.uid else null) }
        }
    }

    override fun fetch(path: String, onDone: (Boolean, Map<String, Any?>?) -> Unit) {
        db.document(path).get().addOnCompleteListener { t ->
            val doc = if (t.isSuccessful) t.result.data?.let(::read) else null
            // The success flag travels separately from doc, so a missing document (true, null) can
            // be told apart from a failed read (false, null).
            post { onDone(t.isSuccessful, doc) }
        }
    }

    /**
     * get drops the flag, so a missing document and a failed read both arrive as null.
     */
    override fun get(path: String, onDone: (Map<String, Any?>?) -> Unit) = fetch(path) { _, doc -> onDone(doc) }

    override fun put(path: String, data: Map<String, Any?>, merge: Boolean, onDone: ((Boolean) -> Unit)?) {
        val ref = db.document(path)
        // With merge only the given fields change and the rest of the document stays; without it
        // the whole document is replaced.
        val task = if (merge) ref.set(write(data), SetOptions.merge()) else ref.set(write(data))
        task.addOnCompleteListener { t -> done("put $path", t.isSuccessful, t.exception, onDone) }
    }

    override fun batch(writes: List<Write>, onDone: ((Boolean) -> Unit)?) {
        val b = db.batch()
        for (w in writes) {
            val ref = db.document(w.path)
            // Increment uses a merging set, so a missing document or field is created holding w.by
            // rather than failing.
            when (w) {
                is Write.Put -> if (w.merge) b.set(ref, write(w.data), SetOptions.merge()) else b.set(ref, write(w.data))
                is Write.Delete -> b.delete(ref)
                is Write.Increment -> b.set(ref, mapOf(w.field to FieldValue.increment(w.by)), SetOptions.merge())
            }
        }
        // The batch commits all writes together or none of them, and a single result is reported
        // for the whole list.
        b.commit().addOnCompleteListener { t -> done("batch", t.isSuccessful, t.exception, onDone) }
    }

    override fun delete(path: String) {
        // Nothing reports the result, and a failure is not logged.
        db.document(path).delete()
    }

    override fun query(collection: String, filters: List<Triple<String, String, Any>>, orderBy: String?,
                       descending: Boolean, limit: Int, onRows: (List<Pair<String, Map<String, Any?>>>) -> Unit) {
        var q: Query = db.collection(collection)
        for ((field, op, value) in filters) {
            // ByteArray values are wrapped the same way write() stores them, so blob fields
            // compare against stored blobs.
            val v = if (value is ByteArray) Blob.fromBytes(value) else value
            // Any operator other than these four throws IllegalArgumentException before a request
            // is made; "in" needs a List value or the cast throws.
            q = when (op) {
                "==" -> q.whereEqualTo(field, v)
                ">=" -> q.whereGreaterThanOrEqualTo(field, v)
                "<" -> q.whereLessThan(field, v)
                "in" -> q.whereIn(field, (v as List<*>).toList())
                else -> throw IllegalArgumentException("query op $op")
            }
        }
        if (orderBy != null) q = q.orderBy(orderBy, if (descending) Query.Direction.DESCENDING else Query.Direction.ASCENDING)
        q.limit(limit.toLong()).get().addOnCompleteListener { t ->
            if (!t.isSuccessful) Gdx.app?.error("cloud", "query $collection: ${t.exception?.message}")
            // Each row is the document id with its converted fields; a failure yields an empty
            // list, which looks the same as no matches apart from the log.
            val rows = if (t.isSuccessful) t.result.documents.map { it.id to read(it.data ?: emptyMap()) } else emptyList()
            post { onRows(rows) }
        }
    }

    override fun call(name: String, args: Map<String, Any?>, onDone: (Map<String, Any?>?) -> Unit) {
        // A failed call and a result that is not a map both reach onDone as null.
        functions.getHttpsCallable(name).call(args).addOnCompleteListener { t ->
            @Suppress("UNCHECKED_CAST")
            val data = if (t.isSuccessful) t.result.data as? Map<String, Any?> else null
            post { onDone(data) }
        }
    }

    /** Deletes the player's own documents, then the account. */
    override fun deleteAccount(onDone: (String) -> Unit) {
        // With no user, "offline" is reported without touching Firestore.
        val user = auth.currentUser ?: return post { onDone("offline") }
        val me = user.uid
        val b = db.batch()
        // The documents go first, so a failed batch leaves the account in place and reports
        // "offline".
        for (path in listOf("saves/$me", "players/$me", "towns/$me", "invites/$me", "push/$me")) b.delete(db.document(path))
        b.commit().addOnCompleteListener { t ->
            if (!t.isSuccessful) return@addOnCompleteListener post { onDone("offline") }
            // The result is "ok", or "error:" plus the exception's simple class name, which is
            // "null" when there is no exception.
            user.delete().addOnCompleteListener { d ->
                post { onDone(if (d.isSuccessful) "ok" else "error:${d.exception?.javaClass?.simpleName}") }
            }
        }
    }

    override fun linkGoogle(onDone: (String) -> Unit) {
        // Whatever the callback reports is posted, so onDone runs on the game thread.
        val callback = GoogleLinkCallback({ result -> post { onDone(result) } }, this)
        // Unfiltered, so any Google account on the device can be offered, not only those already
        // authorized.
        val request = GetCredentialRequest.Builder().addCredentialOption(GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false).setServerClientId(clientId()).build()).build()
        val act = activity
        if (act != null) {
            // The executor runs the callback on whichever thread delivers it; game-thread delivery
            // comes from the posting lambda above.
            CredentialManager.create(act).getCredentialAsync(act, request, null, { it.run() }, callback)
            return
        }
        // Without an activity (the desktop start) the token is read here, away from Android's
        // build checks, and handed to the same sign-in.
        CredentialManager.create(null).getCredentialAsync(null, request, null, { it.run() },
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                // On this path the raw credential data is turned into an ID token here and given
                // straight to callback.signIn.
                override fun onResult(result: GetCredentialResponse) =
                    callback.signIn(GoogleIdTokenCredential.createFrom(result.credential.data).idToken)
                override fun onError(e: GetCredentialException) = callback.onError(e)
            })
    }

    /** Drops what a guest left once the player moved to their Google account's own user. */
    fun retireGuest(guest: String) {
        // The guest's ID token names its user in its claims.
        val claims = runCatching { String(Base64.getUrlDecoder().decode(guest.split('.')[1])) }.getOrNull() ?: return
        // A payload without "user_id" returns here, so nothing is deleted.
        val id = JsonReader().parse(claims).getString("user_id", null) ?: return
        val b = db.batch()
        // Only these three documents are removed, and the commit has no listener, so its result
        // goes unreported.
        for (path in listOf("players/$id", "towns/$id", "saves/$id")) b.delete(db.document(path))
        b.commit()
    }

    /** The web client id of the Google sign-in, from the resources when the build has one. */
    private fun clientId(): String {
        // With no activity, or no such resource, the server client id is the empty string.
        val act = activity ?: return ""
        // getIdentifier gives 0 when the build has no resource by that name.
        val id = act.resources.getIdentifier("default_web_client_id", "string", act.packageName)
        return if (id != 0) act.getString(id) else ""
    }

    private fun done(what: String, ok: Boolean, error: Exception?, onDone: ((Boolean) -> Unit)?) {
        if (!ok) Gdx.app?.error("cloud", "$what: ${error?.message}")
        // Failures are logged even when onDone is null; onDone itself only ever receives the
        // success flag.
        if (onDone != null) post { onDone(ok) }
    }

    /** Runs [a] on the game thread, or inline when there is no Gdx application. */
    private fun post(a: () -> Unit) {
        val app = Gdx.app
        // Without Gdx.app the callback runs on the Task listener's own thread.
        if (app != null) app.postRunnable(a) else a()
    }

    /** What Firestore takes: ByteArray as Blob, inside maps and lists too. */
    private fun write(v: Map<String, Any?>): Map<String, Any?> = v.mapValues { (_, x) -> value(x) }

    /**
     * Nested map keys are cast to String, so a non-String key throws; for example mapOf("a" to
     * listOf(bytes)) becomes mapOf("a" to listOf(Blob)).
     */
    private fun value(x: Any?): Any? = when (x) {
        is ByteArray -> Blob.fromBytes(x)
        is Map<*, *> -> x.entries.associate { it.key as String to value(it.value) }
        is List<*> -> x.map(::value)
        else -> x
    }

    /** What the game reads: Blob as ByteArray, Timestamp as epoch milliseconds. */
    private fun read(v: Map<String, Any?>): Map<String, Any?> = v.mapValues { (_, x) -> back(x) }

    /**
     * This mirrors value, and also turns a Timestamp into a Long of milliseconds; numbers, strings
     * and booleans pass through unchanged.
     */
    private fun back(x: Any?): Any? = when (x) {
        is Blob -> x.toBytes()
        is Timestamp -> x.toDate().time
        is Map<*, *> -> x.entries.associate { it.key as String to back(it.value) }
        is List<*> -> x.map(::back)
        else -> x
    }

    companion object {
        /** Points Firestore at an emulator, "host[:port]" (8080 when no port is given). */
        fun useEmulator(host: String) {
            val (h, p) = hostPort(host, 8080)
            FirebaseFirestore.getInstance().useEmulator(h, p)
        }

        /** Points Cloud Functions at an emulator, "host[:port]" (5001 when no port is given). */
        fun useFunctionsEmulator(host: String) {
            val (h, p) = hostPort(host, 5001)
            FirebaseFunctions.getInstance().useEmulator(h, p)
        }

        private fun hostPort(s: String, port: Int): Pair<String, Int> {
            val i = s.lastIndexOf(':')
            // With i > 0, ":9000" keeps the whole string as the host and uses the default port; a
            // non-numeric suffix such as "host:abc" does the same.
            val p = if (i > 0) s.substring(i + 1).toIntOrNull() else null
            return if (p != null) s.substring(0, i) to p else s to port
        }
    }
}
