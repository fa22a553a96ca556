package com.zalrezo

import kotlin.random.Random

/**
 * The cloud social layer: publishing this town, friends, explore, visits,
 * gifts, helps, likes and the club. Calls quietly do nothing while there is
 * no signed-in player or no backend.
 */
object Social {
    val explore = ArrayList<OnlineTown>()
    val friends = ArrayList<OnlineTown>()

    private var journal: Journal? = null

    val gifts = ArrayList<OnlineGift>()
    val members = ArrayList<ClubMember>()
    val clubChat = ArrayList<ClubLine>()
    val passUids = hashSetOf<String>()

    /** Whether I hold a pass; refreshed on every publish. */
    private var myPass = false

    var club: OnlineClub? = null
    private val clubHelps = ArrayList<OnlineHelp>()
    /**
     * Bumped whenever the club, its members, chat, helps, gifts, friends or explore change.
     */
    private var version = 0

    /**
     * Times in ms of each load's last start; 0 means never, so the first call always runs.
     */
    private var lastAssists = 0L
    private var lastClub = 0L
    private var lastExplore = 0L
    private var lastFriends = 0L
    private var lastGifts = 0L
    private var lastHelps = 0L
    private var lastInvites = 0L
    private var lastNotes = 0L
    private var lastPublish = 0L
    private var lastRequests = 0L
    private var lastSeen = 0L
    private var lastVisitors = 0L

    fun isClubMate(uid: String): Boolean =
        club != null && uid != getMe() && members.any { it.uid == uid }

    fun isFriend(uid: String): Boolean = friends.any { it.uid == uid }

    fun isMate(uid: String): Boolean = isFriend(uid) || isClubMate(uid)

    /** Join a club with room: bumps its member count and writes my member
     *  line in one batch. */
    fun joinClub(farm: Farm, c: OnlineClub, onDone: (Boolean) -> Unit) {
        if (c.members >= 30 || !farm.friends.club.isBlank()) { onDone(false); return }
        // Unlike the other calls, this one still answers onDone with false when there is no player
        // or backend.
        val me = getMe() ?: return onDone(false)
        val b = getB() ?: return onDone(false)
        b.batch(
            listOf(
                Write.Increment("clubs/" + c.id, "members", 1L),
                memberLine(farm, c.id, me, b),
            ),
        ) { ok ->
            if (ok) {
                // Local state changes only after both writes succeed.
                farm.friends.club = c.id
                club = c
                version++
            }
            onDone(ok)
        }
    }

    fun leaveClub(farm: Farm) {
        val me = getMe() ?: return
        val id = farm.friends.club
        if (id.isBlank()) return
        Track.ev(
            "club_leave",
            "members" to (club?.members ?: 0),
            "week_tasks" to farm.club.done,
        )
        Track.prop("club", "no")
        // Local club state below is cleared whatever this batch's outcome, since no result is
        // awaited.
        getB()?.batch(
            listOf(
                Write.Delete("clubs/" + id + "/members/" + me),
                Write.Increment("clubs/" + id, "members", -1L),
            ),
        )
        // Cleared before publish, which reads f.club, so my town and player docs are written with
        // an empty club.
        farm.friends.club = ""
        club = null
        members.clear()
        clubChat.clear()
        clubHelps.clear()
        publish(farm, force = true)
        version++
    }

    /** Likes a town: bumps its like count and marks my visit there as liked. */
    fun like(uid: String) {
        val me = getMe() ?: return
        getB()?.batch(
            listOf(
                Write.Increment("players/" + uid, "likes", 1L),
                Write.Put("players/" + uid + "/visits/" + me, mapOf(
                    "liked" to true, "likedAt" to getB()!!.serverTime,
                )),
            ),
        )
    }

    /** Assists others left for me, up to 40. */
    fun loadAssists(farm: Farm, force: Boolean = false) {
        val me = getMe() ?: return
        // Stamped before the query, so a failed or empty fetch still waits 3 minutes.
        if (!force && System.currentTimeMillis() - lastAssists < 180_000) return
        lastAssists = System.currentTimeMillis()
        getB()?.query(
            "players/$me/assists", emptyList(), null, false, 40,
        ) { rows ->
            ui { farm.friends.receiveAssists(rows, me) }
        }
    }

    /** My club's doc, members and chat, plus this week's top clubs and the
     *  open ones. */
    fun loadClub(farm: Farm, force: Boolean = false) {
        if (!getOnline() || (!force && System.currentTimeMillis() - lastClub < 180_000)) return
        lastClub = System.currentTimeMillis()
        val id = farm.friends.club
        val wk = farm.club.weekOf(System.currentTimeMillis())
        if (!id.isBlank()) {
            getB()?.get("clubs/" + id) { meta ->
                ui {
                    club = meta?.let { OnlineClub.from(it) }
                    farm.club.syncWeek(id, wk)
                    version++
                }
            }
            // Rank by the server's score when the server scores, else by points.
            val serverPts = Club.serverScoring
            // Ordered highest first and capped at 30, the same as the member limit checked in
            // joinClub.
            getB()?.query(
                "clubs/$id/members", emptyList(),
                if (serverPts) "score" else "points", true, 30
            ) { rows ->
                val ms = rows.map { ClubMember.from(it) }
                ui {
                    members.clear()
                    members += ms
                    farm.club.syncRanks(ms)
                    if (serverPts) farm.club.syncClubPoints(ms, wk)
                    version++
                }
            }
            // A second read of the same club doc, used only for server week scoring.
            if (Club.serverScoring) getB()?.get("clubs/" + id) { meta ->
                ui { Club.serverWeek(meta, wk) }
            }
            getB()?.query(
                "clubs/$id/chat", emptyList(), "at", true, 30
            ) { rows ->
                ui {
                    clubChat.clear()
                    clubChat += rows.map { ClubLine.from(it) }
                    version++
                }
            }
            loadClubPrizes(farm)
        } else ui { club = null }

        // Best clubs this week.
        getB()?.query("clubs", listOf(Triple("week", "==", wk)), "weekPoints", true, 10) { rows ->
            ui { Club.topClubs = rows.map { OnlineClub.from(it) } }
        }
        // Open clubs, fullest first.
        getB()?.query(
            "clubs", listOf(Triple("open", "==", true)), "members", true, 20
        ) { rows ->
            ui { farm.club.openClubs(rows.map { OnlineClub.from(it) }) }
        }
    }

    /** My unclaimed club rewards. */
    fun loadClubPrizes(farm: Farm) {
        val me = getMe() ?: return
        getB()?.query(
            "players/$me/clubRewards",
            listOf(Triple("claimed", "==", false)),
            null, false, 10,
        ) { rows ->
            ui { farm.club.receiveRewards(rows, me) }
        }
    }

    /** Random towns to explore, minus my friends and me. */
    fun loadExplore(farm: Farm, force: Boolean = false) {
        // The throttle is skipped while the list is empty, so an empty result is retried on the
        // next call.
        if (!getOnline() || (!force && System.currentTimeMillis() - lastExplore < 180_000 && explore.isNotEmpty())) return
        lastExplore = System.currentTimeMillis()
        // Don't roll into someone already known.
        val me = getMe()
        val known = friends.map { it.uid }.toSet() + (if (me != null) setOf(me) else emptySet())
        // Starting at a random point in [0, 0.9) leaves room above it for up to 12 rows in
        // ascending "rnd" order; a start of 0.42 returns the first 12 towns with rnd of 0.42 or
        // more.
        getB()?.query(
            "players", listOf(Triple("rnd", ">=", Random.nextDouble() * 0.9)),
            "rnd", false, 12,
        ) { rows ->
            ui {
                explore.clear()
                explore += rows.map { OnlineTown.from(it) }.filter { it.uid !in known }
                version++
            }
        }
    }

    /** My friends list, up to 50. */
    fun loadFriends(force: Boolean = false) {
        val me = getMe() ?: return
        if (!force && System.currentTimeMillis() - lastFriends < 180_000) return
        lastFriends = System.currentTimeMillis()
        getB()?.query(
            "players/$me/friends", emptyList(), null, false, 50,
        ) { rows ->
            ui {
                friends.clear()
                friends += rows.map { OnlineTown.from(it) }
                version++
            }
        }
    }

    /** Gifts waiting for me, up to 50. */
    fun loadGifts(force: Boolean = false) {
        val me = getMe() ?: return
        if (!force && System.currentTimeMillis() - lastGifts < 180_000) return
        lastGifts = System.currentTimeMillis()
        getB()?.query(
            "players/$me/gifts", emptyList(), null, false, 50,
        ) { rows ->
            ui {
                gifts.clear()
                gifts += rows.map { OnlineGift.from(it) }
                version++
            }
        }
    }

    /** Open help requests of friends and club mates (30 of each at most, as
     *  "in" filters), plus my own. */
    fun loadHelps(farm: Farm, force: Boolean = false) {
        val me = getMe() ?: return
        if (!force && System.currentTimeMillis() - lastHelps < 180_000) return
        lastHelps = System.currentTimeMillis()

        // Friends past the first 30 are not queried.
        val ids = friends.map { it.uid }.take(30)
        if (ids.isNotEmpty()) {
            getB()?.query(
                "help", listOf(Triple("owner", "in", ids), Triple("done", "==", false)),
                null, false, 20
            ) { rows ->
                ui { Inbox.friendHelps(rows) }
            }
        }
        // Leaves out me and anyone already covered by the friends query, so no owner is asked for
        // twice; each "in" list holds at most 30 ids.
        val tmates = members.map { it.uid }.filter { it != me && it !in ids }.take(30)
        if (tmates.isNotEmpty()) {
            getB()?.query(
                "help", listOf(Triple("owner", "in", tmates), Triple("done", "==", false)),
                null, false, 20
            ) { rows ->
                ui {
                    clubHelps.clear()
                    clubHelps += rows.map { OnlineHelp.from(it) }
                    version++
                }
            }
        } else ui {
            clubHelps.clear()
            version++
        }
        getB()?.query(
            "help", listOf(Triple("owner", "==", me)), null, false, 10
        ) { rows ->
            ui { farm.friends.syncHelps(rows) }
        }
    }

    /** Invites where I am the inviter. */
    fun loadInvites(force: Boolean = false) {
        val me = getMe() ?: return
        if (!force && System.currentTimeMillis() - lastInvites < 180_000) return
        lastInvites = System.currentTimeMillis()
        getB()?.query(
            "invites", listOf(Triple("inviter", "==", me)), null, false, 60,
        ) { rows ->
            ui { Inbox.invites(rows) }
        }
    }

    /** My notes, newest first. */
    fun loadNotes(force: Boolean = false) {
        val me = getMe() ?: return
        if (!force && System.currentTimeMillis() - lastNotes < 180_000) return
        lastNotes = System.currentTimeMillis()
        getB()?.query(
            "players/$me/notes", emptyList(), "at", true, 30
        ) { rows ->
            ui { Inbox.notes(me, rows) }
        }
    }

    /** Refreshes requests and notes at most every 10 minutes. */
    fun pollRequests() {
        // Both run forced once 10 minutes (600_000 ms) have passed since their last load.
        if (getOnline() && System.currentTimeMillis() - lastRequests >= 600_000) loadRequests(true)
        if (getOnline() && System.currentTimeMillis() - lastNotes >= 600_000) loadNotes(force = true)
    }

    /** Requests sent to me. */
    fun loadRequests(force: Boolean = false) {
        val me = getMe() ?: return
        if (!force && System.currentTimeMillis() - lastRequests < 180_000) return
        lastRequests = System.currentTimeMillis()
        getB()?.query(
            "players/$me/requests", emptyList(), null, false, 30
        ) { rows ->
            ui { Inbox.requests(rows) }
        }
    }

    /** Fetches one town; onDone gets null when there is no backend. */
    fun loadTown(uid: String, onDone: (String?) -> Unit) {
        val b = getB() ?: return onDone(null)
        b.get("towns/" + uid) { town -> onDone(town?.get("save") as? String) }
    }

    /** Recent visitors, newest first. */
    fun loadVisitors(force: Boolean = false) {
        val me = getMe() ?: return
        if (!force && System.currentTimeMillis() - lastVisitors < 180_000) return
        lastVisitors = System.currentTimeMillis()
        getB()?.query(
            "players/$me/visits", emptyList(), "at", true, 12
        ) { rows ->
            ui { Inbox.visits(rows) }
        }
    }

    /** Adds an entry to the journal; never for myself. A time of 0 or less
     *  means now. */
    internal fun log(key: String, at: Long, kind: String, uid: String, name: String, face: String, count: Int): Boolean {
        val journal = journal ?: return false
        if (uid == getMe()) return false
        // Returns whatever journal.add returns; false when there is no journal or the entry is
        // mine.
        return journal.add(key, JournalEntry(if (at <= 0L) System.currentTimeMillis() else at, kind, uid, name, face, count))
    }

    internal fun markPass(uid: String?, on: Boolean) {
        // A null uid, or my own, sets my pass; others go in or out of passUids.
        if (uid == null || uid == getMe()) { myPass = on; return }
        if (on) passUids += uid else passUids -= uid
    }

    /** Placed things that could use a hand now: ripe fields, ripe or
     *  withered orchards, and pens with a ready animal. */
    fun needs(farm: Farm, now: Long): Int {
        var n = 0
        for (p in farm.placed) {
            if (!p.active(now)) continue
            // Each placed thing counts once, even when it meets more than one condition.
            if ((p.def.isField && p.isRipe(now))
                || (p.isOrchard() && (p.withered() || p.isRipe(now)))
                || (p.def.animal != null && p.animals.any { a -> a.ready(now) })) n += 1
        }
        return n
    }

    /** Seen within the last 7 minutes. */
    fun onlineNow(t: OnlineTown, now: Long): Boolean =
        t.seen > 0 && now - t.seen < 7 * 60_000

    fun openGift(farm: Farm, g: OnlineGift): Farm.Prize? {
        val me = getMe()
        // Gift docs are keyed by sender uid, while the opened check is keyed by sender and day.
        if (farm.friends.giftOpened.contains(g.from + ":" + g.day)) {
            // Already opened: just clear it out.
            if (me != null) getB()?.delete("players/" + me + "/gifts/" + g.from)
            gifts.remove(g)
            version++
            return null
        }
        // When nothing can be opened, the gift stays both in the list and on the backend.
        val p = farm.friends.openGiftFrom(g.from, g.day, System.currentTimeMillis()) ?: return null
        if (me != null) getB()?.delete("players/" + me + "/gifts/" + g.from)
        gifts.remove(g)
        version++
        Track.ev(
            "gift_opened",
            "kind" to (if (p.cash > 0) "cash" else if (p.item != null) Content.item(p.item).cat else "coins"),
        )
        return p
    }

    /** Reloads my club at most every 30 minutes while I'm in one. */
    fun pollClub(farm: Farm) {
        // Runs only while in a club, at most every 30 minutes (1_800_000 ms).
        if (getOnline() && !farm.friends.club.isBlank()
            && System.currentTimeMillis() - lastClub >= 30 * 60_000) loadClub(farm, true)
    }

    /** Republishes my town and, when I'm in a club, updates my name and face
     *  on my member line. */
    fun profileChanged(farm: Farm) {
        val f = farm.friends
        publish(farm, force = true)

        val id = f.club.takeUnless { it.isBlank() } ?: return
        val me = getMe()
        if (me != null) {
            getB()?.put(
                "clubs/$id/members/$me",
                mapOf("name" to f.name, "face" to f.face),
            )
        }
        version++
    }

    /** Writes my town snapshot and profile in the background, at most once
     *  per [every] ms unless forced, then tells my inviter. */
    fun publish(farm: Farm, force: Boolean, every: Long = 180_000L) {
        val me = getMe()
        // lastPublish is stamped before the write, so a failed write still waits [every] ms unless
        // forced.
        if (me != null && (force || System.currentTimeMillis() - lastPublish >= every)) {
            lastPublish = System.currentTimeMillis()
            val f = farm.friends
            lastSeen = lastPublish
            val save = TownSnapshot.write(farm)
            val name = f.name
            val face = f.face
            val level = farm.level.toLong()
            val club = if (f.club.isBlank()) null else f.club
            val waiting = needs(farm, System.currentTimeMillis()).toLong()
            // Kept so markPass and later reads see the same pass as the one written.
            myPass = farm.member(System.currentTimeMillis())
            val pass = myPass
            val b = getB()
            if (b != null) {
                // Every value is read into a local above before going to the background, so the
                // block uses only those copies and b.
                Background.off {
                    b.batch(
                        listOf(
                            Write.Put("towns/$me", mapOf(
                                "name" to name, "face" to face, "level" to level,
                                "club" to (club ?: ""), "needs" to waiting,
                                "pass" to pass, "save" to save,
                            )),
                            Write.Put("players/$me", mapOf(
                                "name" to name, "face" to face,
                                "club" to (club ?: ""), "at" to b.serverTime,
                            )),
                        ),
                    )
                }
                // Runs as soon as the batch is handed off, without waiting for it to finish, and
                // only when there is a backend.
                tellInviter(farm)
            }
        }
    }
}
