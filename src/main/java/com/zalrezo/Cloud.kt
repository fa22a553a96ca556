package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonWriter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Cloud backup of the farm save. The cloud copy is compared with the local farm when the
 * session starts and again from [saved] until that comparison has succeeded. A newer cloud
 * copy is offered to the player through [offerRestore]. Local saves are uploaded to
 * `saves/{uid}` at most every [PUSH_EVERY] ms, unless [flush] forces it.
 *
 * The platform transport lives behind the pluggable [backend].
 */
object Cloud {
    const val CHECK_AGAIN = 60_000L   // minimum gap between checks retried from [saved]
    const val PUSH_EVERY = 300_000L   // 5 minutes

    /** True once an account is settled and pushes may go to it. */
    val online: Boolean get() = uid != null

    /** The linked Google account reported by the backend, or null. */
    val google: String? get() = backend?.google

    /**
     * Offer the cloud copy on the next check even if it isn't newer. When the player then
     * keeps the local save, it takes the friends block of the cloud copy.
     */
    var mustAsk = false
        set(value) { if (field != value) { field = value; onMustAsk?.invoke(value) } }

    /** Fired after [mustAsk] changes. */
    var onMustAsk         : ((Boolean) -> Unit)? = null

    /** Fired with the farm that replaces the local one. */
    var onRestore         : ((Farm) -> Unit)? = null

    /** Asks the player about a cloud copy: gets its level, the restore action and the keep-local action. */
    var offerRestore      : ((Int, () -> Unit, () -> Unit) -> Unit)? = null

    /** Fired when an account comes online. */
    var onOnline          : (() -> Unit)? = null

    /** The account pushes go to, or null until the check has settled. */
    var uid: String? = null
        private set

    /** This device's name, sent with each upload. */
    var device = ""

    /** The platform transport. */
    var backend: CloudBackend? = null

    // ── private state ─────────────────────────────────────────────────────────
    private var asked         = false // a restore offer is waiting for the player
    private var account: String? = null       // which account we're actually on (Google after a link)
    private var checked       = false         // done comparing local vs cloud this session
    private var checking      = false         // a cloud check is in flight
    private var clocksCompared = false        // server clock already compared once
    private var lastCheck     = 0L
    private var lastPush      = 0L
    private var onlineFor: String? = null          // account [onOnline] last fired for
    private var pending: String? = null              // save JSON waiting to upload
    private var pendingFarm: Farm? = null  // the farm the pending save came from
    private var pendingInfo: Map<String, Any> = emptyMap()   // plain stats sent with the upload


    /** Resets the session and signs in; the first check runs once the backend reports an account. */
    fun start(local: Farm) {
        val be = backend ?: return
        // lastCheck at 0 lets the first retry from [saved] run without waiting [CHECK_AGAIN].
        checked = false; checking = false; asked = false; lastCheck = 0
        onlineFor = null
        uid = null
        account = null

        be.start { u ->
            ui {
                account = u
                if (u != null) {
                    Track.prop("cloud", if (be.google != null) "google" else "anonymous")
                    Track.userId(u)
                    check(local)
                }
            }
        }
    }

    /** Compares the cloud copy with [local]. Does nothing without a backend or account, or while a check or offer is pending. */
    fun check(local: Farm) {
        val be = backend ?: return
        val u = account ?: return
        // While an offer is waiting, no second fetch or offer starts.
        if (checking || asked) return        // awaiting the answer / already pending
        checking = true; lastCheck = System.currentTimeMillis()
        be.fetch("saves/$u") { ok, doc ->
            ui {
                if (u != account) return@ui  // stale: the account changed meanwhile
                checking = false
                if (ok) onCheckDone(local, doc)
            }
        }

    }

    private fun onCheckDone(local: Farm, doc: Map<String, Any?>?) {
        val data = doc?.get("data") as? ByteArray
        // No cloud copy: nothing to ask about, so pushes are allowed at once.
        if (doc == null || data == null) { mustAsk = false; allow(); return }   // empty/no cloud
        if (!mustAsk && !newer(doc, local)) { allow(); return }                // cloud isn't newer
        asked = true
        // Captured at offer time, so the keep-local action merges or not by the state when the
        // offer was made.
        val merge = mustAsk
        val restoreCloud = { restore(data) }
        val keepLocalCopy = { keepLocal(local, doc, merge, data) }
        offerRestore?.invoke((doc["level"] as? Number)?.toInt() ?: 0, restoreCloud, keepLocalCopy)
    }

    /** Player chose the cloud copy: parse it into a fresh farm and swap the whole app over. */
    private fun restore(data: ByteArray) {
        // Drops the local save that was waiting, so it isn't uploaded over the copy being
        // restored.
        asked = false; pending = null; pendingFarm = null
        runCatching { Save.read(unzip(data)) }
            .onSuccess { farm ->
                Track.ev("save_restored", "level" to farm.level)
                onRestore?.invoke(farm)
            }
            .onFailure { Track.error("cloud_restore", it) }
        mustAsk = false
        // The check counts as done even when the cloud copy fails to parse.
        checked = true; settle()
    }

    /**
     * Player kept this device's save. Its sequence moves past the cloud's; when [merge] is set,
     * the local progress takes the cloud copy's friends block and replaces the farm.
     */
    private fun keepLocal(local: Farm, doc: Map<String, Any?>, merge: Boolean, data: ByteArray) {
        asked = false
        Track.ev("save_kept", "level" to local.level)
        // The new sequence passes both copies, e.g. local 7 and cloud 9 give 10, so the kept save
        // counts as newer than the cloud copy on every device.
        val seq = maxOf(local.saveSeq, (doc["seq"] as? Number)?.toLong() ?: 0L) + 1L
        val merged = if (merge) {
            // Any failure in unzipping, merging or parsing gives null and falls back to keeping
            // the local farm unchanged.
            runCatching { withIdentity(Save.write(local), unzip(data)) }.getOrNull()
                ?.let { runCatching { Save.read(it) }.getOrNull() }
        } else null
        if (merged != null) {
            merged.saveSeq = seq
            // The merged farm keeps this device's photo rather than the one in the cloud friends
            // block.
            merged.friends.photo = local.friends.photo
            // The waiting save predates the merge, so it is dropped rather than uploaded over the
            // cloud friends block.
            pending = null; pendingFarm = null
            onRestore?.invoke(merged)
        } else {
            local.saveSeq = seq
            // The waiting upload's stats were taken before the bump; without this it would go up
            // with the old sequence.
            if (pendingFarm != null) pendingInfo = pendingInfo + ("seq" to seq)
        }
        mustAsk = false
        allow()
    }

    /**
     * Once per session, hands the server's `updatedAt` of the save and the local time the
     * push was sent to [Clock.serverSaw].
     */
    private fun compareClocks(backend: CloudBackend, u: String, sentAt: Long) {
        // Never reset here, so at most one comparison is made whatever the number of pushes.
        if (clocksCompared) return; clocksCompared = true
        backend.fetch("saves/$u") { ok, doc ->
            val stored = (doc?.get("updatedAt") as? Number)?.toLong()
            // The fetch reply may arrive off the render thread, so only the clock call is posted.
            if (stored != null && ok) ui { Clock.serverSaw(stored, sentAt) }
        }
    }

    /** Deletes the cloud account; [onDone] gets the backend's result, or "offline". */
    fun deleteAccount(onDone: (String) -> Unit) {
        val be = backend ?: return onDone("offline")
        val u = uid ?: return onDone("offline")
        // Cleared first so no push goes to the account while it is being deleted; restored if
        // deletion fails.
        uid = null
        be.deleteAccount { result -> ui { onAccountDeleted(result, u, onDone) } }
    }

    /** Links a Google account; [onDone] gets the backend's result, or "error:offline". */
    fun linkGoogle(local: Farm, onDone: (String) -> Unit) {
        val be = backend ?: return onDone("error:offline")
        be.linkGoogle { result -> ui { onGoogleLinked(result, local, be, onDone) } }
    }

    /** True when the cloud copy is ahead: higher save sequence, higher level, or same level with over 50 more xp. */
    fun newer(doc: Map<String, Any?>, local: Farm): Boolean {
        val seq   = (doc["seq"] as? Number)?.toLong() ?: 0L
        val level = (doc["level"] as? Number)?.toInt() ?: 0
        val xp    = (doc["xp"] as? Number)?.toLong() ?: 0L
        // Example: same level, cloud xp 180 against local 120 is newer (180 > 170); cloud xp 170
        // is not.
        return seq > local.saveSeq || level > local.level || (level == local.level && xp > local.xp + 50)
    }

    private fun onGoogleLinked(result: String, local: Farm, backend: CloudBackend, done: (String) -> Unit) {
        when {
            result.startsWith("existing:") -> {
                // That Google account already has a save: switch to it and let the player choose.
                account = result.substringAfter("existing:")
                uid = null            // no push under the new account until its check has settled
                checked = false; checking = false; asked = false
                mustAsk = true
                check(local)
            }
            result == "linked" -> {
                // A plain link keeps the progress; the waiting save is uploaded at once under the
                // linked uid.
                account = backend.uid; uid = account; flush()
            }
        }
        // Only the part before ':' is tracked, so the account after "existing:" is not sent.
        Track.ev("google_link", "result" to result.substringBefore(':'))

        done(result)
    }

    private fun onAccountDeleted(result: String, u: String, onDone: (String) -> Unit) {
        if (result == "ok") {
            pending = null
            pendingFarm = null
            checked = false; asked = false; account = null; onlineFor = null
        } else {
            uid = u   // deletion failed: keep the account
        }
        Track.ev("account_delete", "result" to result.substringBefore(':'))
        onDone(result)
    }

    private fun pushReply(backend: CloudBackend, u: String, sentAt: Long, data: String, ok: Boolean) {
        // A save stashed while this push was in flight is newer, so it wins over the failed one.
        if (!ok) ui { pending = pending ?: data }       // retry later
        else compareClocks(backend, u, sentAt)
    }

    /** Runs [a] on the render thread, or inline when there is no Gdx application. */
    private fun ui(a: () -> Unit) {
        val app = Gdx.app
        if (app != null) app.postRunnable { a() } else a()
    }

    /** Check done: allow pushes and upload any waiting save. */
    private fun allow() { checked = true; settle(); if (pendingFarm != null) push(force = true) }

    /** Adopts the account as [uid] and fires [onOnline] once per account. */
    private fun settle() {
        val linked = account; uid = linked
        // Firing only on a new account keeps repeated checks from re-firing [onOnline].
        if (linked != null && onlineFor != linked) { onlineFor = linked; onOnline?.invoke() }
    }

    /** The local save hit disk: stash its JSON and plain stats, then check or push when due. */
    fun saved(f: Farm, json: String?) {
        if (json != null) {
            pending = json
            pendingFarm = f
            pendingInfo = mapOf("seq" to f.saveSeq, "level" to f.level, "xp" to f.xp.toLong(),
                "coins" to f.coins.toLong(), "cash" to f.cash.toLong(),
                "buildings" to f.placed.size.toLong())
            val now = System.currentTimeMillis()
            // Until the comparison succeeds, each save retries it at most once per [CHECK_AGAIN].
            if (!checked) { if (now - lastCheck > CHECK_AGAIN) check(f) }
            else if (now - lastPush > PUSH_EVERY) push()
        }
    }

    fun flush() { if (pendingFarm != null) push(force = true) }

    /** Upload the waiting save + plain stats to saves/{uid}; without [force], at most once per [PUSH_EVERY]. */
    private fun push(force: Boolean = false) {
        val be = backend ?: return
        val u = uid ?: return
        val json = pending ?: return
        // No upload before the comparison is done, so a local save can't overwrite a newer cloud
        // copy the player hasn't decided on yet.
        if (!checked) return
        if (!force && System.currentTimeMillis() - lastPush < PUSH_EVERY) return
        // Cleared before the reply; a failed put puts it back through [pushReply].
        lastPush = System.currentTimeMillis(); pending = null
        val sentAt = System.currentTimeMillis()
        val doc = pendingInfo + mapOf("data" to zip(json), "device" to device, "v" to 3L,
            "app" to Host.platform.version, "updatedAt" to be.serverTime)
        be.put("saves/$u", doc, false) { ok -> pushReply(be, u, sentAt, json, ok) }
    }

    /** Gzip-compress a string for compact storage/transport. */
    fun zip(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        // The stream must be closed before reading `out`, or the gzip trailer is missing.
        GZIPOutputStream(out).use { it.write(text.toByteArray(Charsets.UTF_8)) }
        return out.toByteArray()
    }

    /** Decompress gzip data to UTF-8 text. */
    @Throws(IOException::class)
    fun unzip(data: ByteArray): String =
        GZIPInputStream(ByteArrayInputStream(data)).use { String(it.readBytes(), Charsets.UTF_8) }

    /** Decompress, or return null past [max] bytes (zip-bomb guard) or on a broken stream. */
    fun unzip(data: ByteArray, max: Int): String? {
        return runCatching {
            GZIPInputStream(ByteArrayInputStream(data)).use { gz ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(8192)
                var n: Int
                while (gz.read(buf).also { n = it } >= 0) {
                    out.write(buf, 0, n)
                    // Checked after each chunk, so exactly [max] bytes is accepted and the first
                    // byte past it gives null.
                    if (out.size() > max) return null
                }
                out.toString(Charsets.UTF_8.name())
            }
        }.getOrNull()
    }

    /** The [phone] save with the friends block of the [account] save; null when the latter has none. */
    fun withIdentity(phone: String, account: String): String? {
        val parser = JsonReader()
        val root = parser.parse(phone)
        // No friends block in the account save: null, and the caller keeps the local farm as it
        // is.
        val accountFriends = parser.parse(account).remove("friends") ?: return null
        // Detached from the tree it was parsed in, so adding it under the other root carries no
        // links back.
        accountFriends.next = null
        accountFriends.prev = null
        accountFriends.parent = null
        root.remove("friends")
        root.addChild("friends", accountFriends)
        return root.toJson(JsonWriter.OutputType.json)
    }
}
