/*
 * Social keeps one player's social state in memory (friends, requests, club, helps, gifts, chat
 * and related lists) and sends changes through b to paths such as "help/...", "clubs/..." and
 * "players/...". attach must run first so the journal and farm are set. Each action method checks
 * that me and b are present, returns early with a reason string, false or a Fail when a check
 * fails, and reports the write's outcome through a callback. The getters hand out the backing
 * lists themselves, so callers see later changes made here.
 */
package com.zalrezo

import callbacks.DoneCallback
import java.util.regex.Pattern
import kotlin.random.Random

object Social {
    fun getClub(): OnlineClub? {
        return club
    }

    /**
     * Returns the live list, not a copy, so changes by the caller show up here too.
     */
    fun getClubChat(): ArrayList<ClubLine> {
        return clubChat
    }

    fun getClubHelps(): ArrayList<OnlineHelp> {
        return clubHelps
    }

    fun getClubPrizes(): ArrayList<ClubPrize> {
        return clubPrizes
    }

    fun getExplore(): ArrayList<OnlineTown> {
        return explore
    }

    fun getFriendHelps(): ArrayList<OnlineHelp> {
        return friendHelps
    }

    fun getFriends(): ArrayList<OnlineTown> {
        return friends
    }

    fun getGifts(): ArrayList<OnlineGift> {
        return gifts
    }

    fun getInvitees(): ArrayList<Invitee> {
        return invitees
    }

    fun getJournal(): Journal? {
        return journal
    }

    fun getLeague(): ArrayList<OnlineClub> {
        return league
    }

    fun getMembers(): ArrayList<ClubMember> {
        return members
    }

    fun getMyHelps(): ArrayList<OnlineHelp> {
        return myHelps
    }

    fun getMyPass(): Boolean {
        return myPass
    }

    fun getOnGot(): ((String, Int) -> Unit)? {
        return onGot
    }

    fun getOnHelped(): ((String, Int) -> Unit)? {
        return onHelped
    }

    fun getOnInvite(): ((String) -> Unit)? {
        return onInvite
    }

    fun getOnNote(): ((String) -> Unit)? {
        return onNote
    }

    fun getOnPush(): ((String) -> Unit)? {
        return onPush
    }

    fun getOnThanks(): ((String) -> Unit)? {
        return onThanks
    }

    fun getOpenClubs(): ArrayList<OnlineClub> {
        return openClubs
    }

    fun getRace(): ArrayList<OnlineClub> {
        return race
    }

    fun getRequests(): ArrayList<OnlineTown> {
        return requests
    }

    /**
     * The counter is incremented by decline after a local list change, so a viewer can compare it
     * to spot updates.
     */
    fun getVersion(): Int {
        return version
    }

    fun getVisitors(): ArrayList<Visitor> {
        return visitors
    }

    val online: Boolean
        get() = Cloud.online

    /**
     * Must run before journal is read, because journal is only taken from the farm here.
     */
    fun attach(farm: Farm) {
        Social.journal = farm.friends.journal
        home = farm
    }

    /**
     * The checks run in a fixed order, and each failure calls onDone with a reason: no me gives
     * "offline"; no friends and no other club member gives "nofriends"; asks.check can give its
     * own reason; three open asks give "full"; no b gives "offline".
     */
    fun askItem(farm: Farm, item: String, qty: Int, onDone: (String) -> Unit) {
        val from = me
        if (from == null) {
            onDone.invoke("offline")
            return
        }
        // all() is true for an empty list, so a player with no friends and no club also gets
        // "nofriends".
        if (friends.isEmpty() && members.all { it.uid == from }) {
            onDone.invoke("nofriends")
            return
        }
        val now = System.currentTimeMillis()
        val asks = farm.friends.asks
        val check = asks.check(item, qty, now)
        if (check is Result.Fail) {
            onDone.invoke(check.reason)
            return
        }
        // Only asks that are neither crate helps nor claimed count here. For example, two open
        // asks plus one claimed ask gives mine = 2, so the new ask is allowed; a third open ask
        // would give "full".
        var mine = 0
        for (h in myHelps) {
            if (!h.crateHelp && !h.claimed) {
                mine++
            }
        }
        if (mine >= 3) {
            onDone.invoke("full")
            return
        }
        val b = b
        if (b == null) {
            onDone.invoke("offline")
            return
        }
        asks.asked(item, now)
        val fr = farm.friends
        val kind = if (asks.isTool(item)) "tool" else "item"
        // The key joins the owner and the current millisecond, giving a path such as
        // help/<owner>_a<millis>.
        val id = "a" + now
        b.put(
            "help/" + from + "_" + id,
            mapOf(
                Pair("owner", from),
                Pair("name", fr.name),
                Pair("face", fr.face),
                Pair("kind", kind),
                Pair("item", item),
                Pair("qty", qty.toLong()),
                Pair("coins", asks.helperCoins(item, qty).toLong()),
                Pair("xp", asks.helperXp(item, qty).toLong()),
                Pair("crate", -1L),
                Pair("trip", 0L),
                Pair("done", false),
                Pair("claimed", false),
                Pair("created", b.serverTime)
            ),
            false
        ) { ok ->
            if (ok) {
                // The farm is saved and the event tracked only after the write succeeds, before
                // "ok" is reported.
                Guard.save(farm)
                Track.ev("help_asked", Pair("kind", kind), Pair("item", item))
                onDone.invoke("ok")
            } else {
                onDone.invoke("offline")
            }
        }
    }

    /**
     * Returns -1 for a null or unknown uid. For other players a stored band counts only if it was
     * recorded for the week just before the current server week: in week 20, a stored (19, 3)
     * gives 3 and (18, 3) gives -1.
     */
    fun bandOf(uid: String?): Int {
        if (uid == null) {
            return -1
        }
        if (uid == me) {
            return Rank.myBand()
        }
        val last = bands[uid] ?: return -1
        if (last.first == Rank.week(Rank.serverNow()) - 1) {
            return last.second
        }
        return -1
    }

    /**
     * A new local day resets the count to 0. A message is allowed while fewer than 15 were said
     * that day and more than 8000 ms have passed since saidAt; with saidAt 10000 and at 17000 the
     * gap is 7000, so the result is false. The day reset happens even when the result is false.
     */
    fun canSay(at: Long): Boolean {
        val day = Market.localDay(at)
        if (day != saidDay) {
            saidDay = day
            said = 0
        }
        return said < 15 && at - saidAt > 8000L
    }

    /**
     * Removes control characters, angle, curly and square brackets and backslashes. It then trims
     * and cuts the text to 18 characters. Finally each BLOCKED entry is matched as a
     * case-insensitive regex and replaced by as many stars as the entry has characters.
     */
    fun clean(raw: String): String {
        val control = Pattern.compile("[\\p{Cntrl}<>{}\\[\\]\\\\]")
        var s = control.matcher(raw).replaceAll("")
        s = s.trim().take(18)
        for (bad in BLOCKED) {
            s = Pattern.compile(bad, Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
                .matcher(s)
                .replaceAll("*".repeat(bad.length))
        }
        return s
    }

    /**
     * Returns silently when there is no me, no club id or no b. With server scoring, the score key
     * joins uid, week and farm.club.done, so repeated calls in the same week with the same done
     * value write to the same path.
     */
    fun clubPoints(farm: Farm, points: Int, kind: String) {
        val me = me ?: return
        val club = farm.friends.club
        if (club.isBlank()) {
            return
        }
        val b = b ?: return
        if (Club.serverScoring) {
            val week = farm.club.weekOf(System.currentTimeMillis())
            b.put(
                "clubScores/" + me + "_" + week + "_" + farm.club.done,
                mapOf(
                    Pair("uid", me),
                    Pair("cid", club),
                    Pair("week", week),
                    Pair("points", points.toLong()),
                    Pair("kind", kind.take(40)),
                    Pair("at", b.serverTime)
                ),
                false, FarmCallback(farm, 1)
            )
            oldPoints(farm, club, me, b, points, false)
        } else {
            oldPoints(farm, club, me, b, points, true)
        }
    }

    /**
     * Fails with false when me or b is missing. A name that cleans to blank falls back to the
     * farm's own name, which is not cleaned again.
     */
    fun createClub(farm: Farm, name: String, onDone: (Boolean) -> Unit) {
        val me = me
        if (me == null) {
            onDone.invoke(false)
            return
        }
        val b = b
        if (b == null) {
            onDone.invoke(false)
            return
        }
        var clean = clean(name)
        if (clean.isBlank()) {
            clean = farm.friends.name
        }

        // The id is "c" plus the base-36 current millis plus a random number from 0 to 999.
        val id = "c" + System.currentTimeMillis().toString(36) + Random.nextInt(1000)
        val week = farm.club.weekOf(System.currentTimeMillis())
        // The club record and the creator's member line go in one batch, and DoneCallback reports
        // the outcome.
        b.batch(
            listOf(
                Write.Put(
                    "clubs/" + id, mapOf(
                        Pair("name", clean),
                        Pair("badge", Random.nextInt(8).toLong()),
                        Pair("owner", me),
                        Pair("members", 1L),
                        Pair("open", true),
                        Pair("minLevel", 15L),
                        Pair("week", week),
                        Pair("weekPoints", 0L),
                        Pair("created", b.serverTime)
                    ), false
                ),
                memberLine(farm, id, me, b)
            ),
            DoneCallback(farm, id, onDone, 9)
        )
    }

    /**
     * The remote delete is not awaited; the local list is changed at once and version bumped.
     */
    fun decline(t: OnlineTown) {
        val me = me ?: return
        b?.delete("players/" + me + "/requests/" + t.uid)
        requests.removeAll(TownMapper(t, 0))
        version++
    }

    /**
     * Keeps a known face; otherwise it picks one from the uid hash. Masking with Int.MAX_VALUE
     * clears the sign bit, so the index is never negative: a hash of -5 becomes 2147483643, which
     * with 8 faces gives index 3.
     */
    internal fun faceOf(uid: String, face: String): String {
        return if (Profile.FACES.contains(face)) face else Profile.FACES[(uid.hashCode() and Int.MAX_VALUE) % Profile.FACES.size]
    }

    fun flushAssists(farm: Farm) {
        val me = me ?: return
        val st = farm.friends
        val now = System.currentTimeMillis()
        val entries = st.hands.outbox.entries
        // Loops over a copy because entries are removed inside the loop. Each entry is removed
        // before sending, so it is dropped even when b is null.
        for ((key, hand) in entries.toList()) {
            st.hands.outbox.remove(key)
            if (hand.isEmpty()) {
                continue
            }
            val b = b
            b?.put(
                "players/" + key + "/assists/" + me + "_" + now,
                mapOf(
                    Pair("from", me),
                    Pair("name", st.name),
                    Pair("face", st.face),
                    Pair("acts", hand.map { it.code() }),
                    Pair("at", this.b!!.serverTime)
                ),
                false
            )

            // Tell the neighbour how many hands were lent to them today.
            b?.put(
                "players/" + key + "/visits/" + me,
                mapOf(Pair("hands", st.hands.lentToday("u:$key", now).toLong()))
            )
            // Runs for each non-empty hand, even when b is null and nothing was sent.
            Track.ev("assist_sent", Pair("n", hand.size))

        }
    }

    /**
     * Checks run in order: no me gives "offline", an already done help gives "ready", too few
     * items give "inputs", and no b gives "offline".
     */
    fun giveHelp(farm: Farm, h: OnlineHelp, onDone: (Result) -> Unit) {
        val me = me
        if (me == null) {
            onDone.invoke(Result.Fail("offline"))
            return
        }
        if (h.done) {
            onDone.invoke(Result.Fail("ready"))
            return
        }
        if (farm.count(h.item) < h.qty) {
            onDone.invoke(Result.Fail("inputs"))
            return
        }
        val b = b
        if (b == null) {
            onDone.invoke(Result.Fail("offline"))
            return
        }
        // The items are taken and the help marked done locally before the write is confirmed.
        farm.take(h.item, h.qty)
        h.done = true
        b.put(
            "help/" + h.id,
            mapOf(
                Pair("done", true),
                Pair("helper", me),
                Pair("helperName", farm.friends.name),
                Pair("helperFace", farm.friends.face),
                Pair("doneAt", b.serverTime)
            ),
            onDone = DoneCallback(11, farm, h, onDone)
        )
    }

    fun hasPass(uid: String?): Boolean {
        if (uid == null) {
            return false
        }
        if (uid == me) {
            return myPass
        }
        return passUids.contains(uid)
    }

    fun heartbeat() {
        val me = me ?: return
        // Writes the seen time at most once per 300000 ms (five minutes). lastSeen is updated even
        // when b is null.
        if (System.currentTimeMillis() - lastSeen < 300000L) {
            return
        }
        lastSeen = System.currentTimeMillis()

        b?.put("players/$me", mapOf(Pair("seen", b!!.serverTime)))
    }

    fun incomingInvite(farm: Farm, code: String, source: String) {
        val st = farm.friends.invite
        // A player's own invite code is ignored. Any other code is stored as pending along with
        // its source, and then redeemed.
        if (code == farm.friends.code) {
            return
        }
        st.pending = code
        st.pendingSource = source
        Track.ev("invite_opened", Pair("source", source))
        redeemPending(farm)
    }

    private var home: Farm? = null
    private var version = 0

    /** Each player's last ranked week: uid to (week, band). */
    private val bands = HashMap<String, Pair<Int, Int>>()
    private var onPush: ((String) -> Unit)? = null
    private var onThanks: ((String) -> Unit)? = null
    private var onNote: ((String) -> Unit)? = null
    private var onInvite: ((String) -> Unit)? = null
    private var onHelped: ((String, Int) -> Unit)? = null
    private var onGot: ((String, Int) -> Unit)? = null
    private var journal: Journal? = null
    private var lastSeen = 0L

    private val friends = ArrayList<OnlineTown>()
    private val requests = ArrayList<OnlineTown>()
    private val explore = ArrayList<OnlineTown>()
    private val friendHelps = ArrayList<OnlineHelp>()
    private val clubHelps = ArrayList<OnlineHelp>()
    private val myHelps = ArrayList<OnlineHelp>()
    private val gifts = ArrayList<OnlineGift>()
    private val visitors = ArrayList<Visitor>()
    private val invitees = ArrayList<Invitee>()
    private val members = ArrayList<ClubMember>()
    private val clubChat = ArrayList<ClubLine>()
    private val race = ArrayList<OnlineClub>()
    private val openClubs = ArrayList<OnlineClub>()
    private val league = ArrayList<OnlineClub>()
    private val clubPrizes = ArrayList<ClubPrize>()
    private var myPass = false

    /** Uids of other players known to hold a pass. */
    private val passUids = HashSet<String>()
    private var club: OnlineClub? = null
    /**
     * said and saidAt hold the day's message count and last send time that canSay checks; saidDay
     * starts at -1, so the first call always resets them.
     */
    private var said = 0
    private var saidAt = 0L
    private var saidDay = -1L
    /**
     * Each entry is compiled as a regex by clean and matched ignoring case, including Unicode
     * case.
     */
    private val BLOCKED = listOf(
        "fuck", "shit", "bitch", "cunt", "nigg", "dm ", "đm", "địt", "lồn",
        "cặc", "buồi"
    )
}
