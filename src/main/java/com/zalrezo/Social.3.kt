/*
 * Keeps the player's social state in memory (friends, requests, visitors, invitees, pass flags and
 * rank bands) and rebuilds it from backend rows handed to the on...Loaded handlers. Most handlers
 * do their work inside ui, so the shared lists change on the UI thread, and each accepted row is
 * also passed to log under a key built from its kind and uid. Club points go through a read of the
 * club row, then the member row, then one batch write. Towns are zipped once when pushed and
 * unzipped in work, with the result delivered back through ui.
 */
package com.zalrezo

import kotlin.random.Random

object Social {

    /**
     * plainFriend refuses new friends once this list holds 50 entries.
     */
    private val friends = ArrayList<OnlineTown>()
    /**
     * Rebuilt in full by onRequestsLoaded, leaving out any uid that isFriend accepts.
     */
    private val requests = ArrayList<OnlineTown>()
    private val visitors = ArrayList<Visitor>()
    private val invitees = ArrayList<Invitee>()
    private var onNote: ((FriendNote) -> Unit)? = null
    /**
     * oldPoints sets this to 0 just before calling loadClub after a refreshing write.
     */
    private var lastClub = 0L
    private val passUids = HashSet<String>()
    /**
     * Maps a uid to its (week, band) pair, where band is always in 0..3; only passOf writes here
     * or to passUids.
     */
    private val bands = HashMap<String, Pair<Int, Int>>()

    // Runs on the UI thread once the invite rows have arrived.
    private fun onInvitesLoaded(rows: List<Pair<String, Map<String, Any?>>>) {
        // Clearing first makes each load replace the previous invitees instead of adding to them.
        invitees.clear()
        invitees.addAll(rows.map { (uid, m) ->
            Invitee(
                uid, str(m, "name", "?"), faceOf(uid, str(m, "face")), int(m, "level"),
                str(m, "dev"), long(m, "at")
            )
        }.sortedBy { it.at })
        // Logged in ascending at order; a row with no "at" counts as 0 and so comes first.
        for (e in invitees) log(
            "i:${e.uid}", e.at, "invite", e.uid, e.name, e.face)
    }

    private fun onNotesLoaded(uid: String, rows: List<Pair<String, Map<String, Any?>>>) {
        ui {
            var note: FriendNote? = null
            for ((id, m) in rows) {
                val from = str(m, "from")
                val say = int(m, "say")
                // Emoji index, -1 when missing or out of range
                val emo = ((m["emo"] as? Number)?.toInt() ?: -1)
                    .takeIf { it >= 0 && it < Asks.EMOJI.size } ?: -1
                // A note counts only when from is non-blank, say is a valid phrase index and log
                // returns true; only the first such row becomes the note.
                if (!from.isBlank() && say >= 0 && say < Asks.PHRASES.size &&
                    log("n:$id", long(m, "at"), "note", from, str(m, "name", "?"),
                        faceOf(from, str(m, "face")), Asks.pack(say, emo)) && note == null
                ) {
                    note = FriendNote(from, str(m, "name", "?"), say, emo)
                }
                // Every row is deleted once read, whether or not it was accepted.
                b?.delete("players/$uid/notes/$id")
            }
            // The listener fires at most once per load, even when several notes qualify.
            if (note != null) onNote?.invoke(note)
        }
    }

    private fun onRequestsLoaded(rows: List<Pair<String, Map<String, Any?>>>) {
        ui {
            requests.clear()
            requests.addAll(rows.filter { !isFriend(it.first) }.map { town(it.first, it.second) })
            for ((uid, m) in rows) if (!isFriend(uid))
                // The key includes the request time, so a request from the same uid at a new time
                // gets a new key.
                log("r:$uid:${long(m, "at")}", long(m, "at"), "request", uid,
                    str(m, "name", "?"), faceOf(uid, str(m, "face")))
        }
    }

    // Uses the cached town blob if present, else falls back to the player record.
    private fun onTownLoaded(onTown: (String?) -> Unit, backend: CloudBackend, uid: String, row: Map<String, Any?>?) {
        // The cached blob is used as is; otherwise a second fetch of players/uid supplies it, and
        // readTown receives null if that record has none either.
        val bytes = row?.get("town") as? ByteArray
        if (bytes != null) {
            readTown(bytes, onTown)
        } else {
            backend.get("players/$uid") { player -> readTown(player?.get("town") as? ByteArray, onTown) }
        }
    }

    private fun onVisitorsLoaded(rows: List<Pair<String, Map<String, Any?>>>) {
        // Only the last week counts
        val since = System.currentTimeMillis() - 604800000L
        ui {
            visitors.clear()
            visitors.addAll(rows.map { (uid, m) ->
                Visitor(
                    uid, str(m, "name", "?"), faceOf(uid, str(m, "face")), int(m, "level"),
                    long(m, "at"), m["liked"] == true, int(m, "hands")
                )
            }.filter { it.at == 0L || it.at > since })
            for ((uid, m) in rows) {
                var at = long(m, "at")
                val name = str(m, "name", "?")
                val face = faceOf(uid, str(m, "face"))
                if (at > since) log("v:$uid:$at", at, "visit", uid, name, face)
                if (m["liked"] == true) {
                    // The like uses likedAt only when it is positive; with likedAt 0 and at 5000
                    // it is logged at 5000.
                    at = long(m, "likedAt").takeIf { it > 0L } ?: at
                    if (at > since) log("l:$uid:$at", at, "like", uid, name, face)
                }
            }
        }
    }

    /**
     * A missing or non-numeric value gives 0.
     */
    private fun long(map: Map<String, Any?>, key: String): Long =
        (map[key] as? Number)?.toLong() ?: 0L

    private fun memberLine(farm: Farm, clubId: String, uid: String, backend: CloudBackend): Write {
        val friends = farm.friends
        // A new member always starts at 0 points, with joined set from backend.serverTime.
        return Write.Put(
            "clubs/$clubId/members/$uid",
            mapOf(
                "name" to friends.name,
                "face" to friends.face,
                "level" to farm.level.toLong(),
                "week" to farm.club.weekOf(System.currentTimeMillis()),
                "points" to 0L,
                "joined" to backend.serverTime,
                "pass" to farm.member(System.currentTimeMillis()),
            ),
            false
        )
    }

    private fun oldPoints(farm: Farm, clubId: String, uid: String, backend: CloudBackend, points: Int, refresh: Boolean) {
        val path = "clubs/$clubId/members/$uid"
        // The club row is read before the member row, so the member write can tell whether the
        // club's week has to be reset.
        backend.get("clubs/$clubId") { club ->
            backend.get(path) { row ->
                var week = farm.club.weekOf(System.currentTimeMillis())
                val clubWeek = (club?.get("week") as? Number)?.toLong()
                // The club may already have rolled over to the next week
                if (clubWeek != null && clubWeek == week + 1L) week = clubWeek
                var old = 0L
                // Old points are carried over only when the stored row belongs to the chosen week;
                // otherwise the total starts again from this award.
                val sameWeek = (row?.get("week") as? Number)?.toLong() == week
                if (sameWeek) {
                    old = (row?.get("points") as? Number)?.toLong() ?: 0L
                }
                // A missing or different club week resets weekPoints to this award. Example: club
                // week 9 and week 10 give Put week 10 with weekPoints = points.
                val write: Write = if (clubWeek != week) {
                    Write.Put("clubs/$clubId", mapOf("week" to week, "weekPoints" to points.toLong()))
                } else {
                    Write.Increment("clubs/$clubId", "weekPoints", points)
                }
                val line = mapOf(
                    "name" to farm.friends.name,
                    "face" to farm.friends.face,
                    "level" to farm.level.toLong(),
                    "week" to week,
                    "points" to old + points,
                    "pass" to farm.member(System.currentTimeMillis()),
                )
                // In the same week the member's points are incremented on the server rather than
                // overwritten with a total.
                val memberWrites: List<Write> = if (sameWeek) {
                    // Removing "points" from the Put keeps it from overwriting the total that the
                    // Increment then raises.
                    listOf(Write.Put(path, line - "points"), Write.Increment(path, "points", points.toLong()))
                } else {
                    listOf(Write.Put(path, line))
                }
                // The batch result is ignored; when refresh is set, the club is reloaded either
                // way.
                backend.batch(listOf(write) + memberWrites) { _ ->
                    if (refresh) {
                        ui {
                            lastClub = 0L
                            loadClub(farm)
                        }
                    }
                }
            }
        }
    }

    private fun passOf(uid: String, map: Map<String, Any?>) {
        // Pass true adds the uid, any other stored value removes it, and a missing key leaves it
        // as it was.
        if (map["pass"] == true) {
            passUids.add(uid)
        } else if (map.containsKey("pass")) {
            passUids.remove(uid)
        }
        val rk = map["rk"] as? Map<*, *>
        val week = (rk?.get("w") as? Number)?.toInt()
        val band = (rk?.get("b") as? Number)?.toInt()
        // Example: rk {w: 12, b: 2} stores (12, 2); b = 4 fails this check, so the existing entry
        // is removed.
        if (week != null && band != null && band >= 0 && band < 4) {
            bands[uid] = week to band
            return
        }
        if (map.containsKey("rk")) bands.remove(uid)
    }

    private fun plainFriend(uid: String, name: String, done: (String) -> Unit) {
        // Results are "friend", "full" or "error", always delivered through ui; an existing friend
        // returns "friend" before the size check.
        if (isFriend(uid)) {
            ui { done("friend") }
            return
        }
        if (friends.size >= 50) {
            ui { done("full") }
            return
        }
        befriend(uid, name) { ok -> ui { done(if (ok) "friend" else "error") } }
    }

    private fun pushTown(
        json: String,
        backend: CloudBackend,
        uid: String,
        name: String,
        face: String,
        level: Long,
        club: String?,
        needs: Long,
        pass: Boolean,
    ) {
        // Zipped once; the same bytes go to both players/uid and towns/uid.
        val town = Cloud.zip(json)
        backend.put(
            "players/$uid",
            mapOf(
                "name" to name,
                "face" to face,
                "level" to level,
                "code" to null,
                "club" to club,
                "seen" to backend.serverTime,
                "rnd" to Random.nextDouble(),
                "needs" to needs,
                "town" to town,
                "pass" to pass,
            )
        )
        backend.put(
            "towns/$uid",
            mapOf(
                "town" to town,
                "level" to level,
                "at" to backend.serverTime,
            ),
            false
        )
    }

    private fun readTown(bytes: ByteArray?, onTown: (String?) -> Unit) {
        // A missing blob still calls back, with null, so the caller always receives an answer.
        if (bytes == null) {
            ui { onTown(null) }
            return
        }
        // Unzipping runs in work and only the callback returns to the UI thread.
        work {
            val town = Cloud.unzip(bytes)
            ui { onTown(town) }
        }
    }
}
