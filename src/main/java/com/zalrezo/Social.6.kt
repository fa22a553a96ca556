/*
 * Holds the current player's social state in memory: friends, friend requests, visitors, club
 * members, club chat and club prizes. It writes social actions to the cloud store returned by
 * getB(). Actions such as gifts, notes, friend requests and club chat first check local limits on
 * the farm's friends data. They then put a record under another player's path or the club's path
 * and report a short result string to onDone, where "" means success. start should run first: it
 * attaches the farm, clears the lists when the signed-in uid changes, publishes the profile, then
 * refreshes and redeems any pending invite. Methods here that edit a list also increment version.
 */
package com.zalrezo

/** 社交与公会云端：好友、邀请、访客、公会。 */
object Social {

    private var club: OnlineClub? = null
    /**
     * pushed reads this farm for the kinds that need one. When it is null, those kinds skip their
     * reload, but onPush still fires.
     */
    private var home: Farm? = null
    private var journal: Journal? = null
    private var onHelped: ((String, String, Int) -> Unit)? = null
    private var onGot: ((String, String, Int) -> Unit)? = null
    private var onThanks: ((String) -> Unit)? = null
    private var onInvite: ((String) -> Unit)? = null
    private var onNote: ((String) -> Unit)? = null
    private var onPush: ((String) -> Unit)? = null
    /**
     * Set by redeemPending and cleared in its callback, so only one pending redemption is in
     * flight at a time.
     */
    private var redeeming = false
    /**
     * Count of club lines sent and the time of the last one. say updates both right after canSay
     * passes.
     */
    private var said = 0
    private var saidAt = 0L
    /**
     * The uid that start last ran for. A different uid on the next start clears the lists first.
     */
    private var startedFor: String? = null
    /**
     * Incremented whenever a local list is edited, so readers can tell the state has changed.
     */
    private var version = 0
    private val friends = arrayListOf<OnlineTown>()
    private val requests = arrayListOf<OnlineTown>()
    private val visitors = arrayListOf<Visitor>()
    private val members = arrayListOf<ClubMember>()
    private val clubChat = arrayListOf<ClubLine>()
    private val clubPrizes = arrayListOf<ClubPrize>()
    fun setClub(club: OnlineClub?) { this.club = club }
    fun setJournal(journal: Journal?) { this.journal = journal }
    fun setOnHelped(cb: ((String, String, Int) -> Unit)?) { onHelped = cb }
    fun setOnGot(cb: ((String, String, Int) -> Unit)?) { onGot = cb }
    fun setOnThanks(cb: ((String) -> Unit)?) { onThanks = cb }
    fun setOnInvite(cb: ((String) -> Unit)?) { onInvite = cb }
    fun setOnNote(cb: ((String) -> Unit)?) { onNote = cb }
    fun setOnPush(cb: ((String) -> Unit)?) { onPush = cb }

    /** 收到一条游戏内推送：对应数据立刻拉新，并把类型点给界面接手。 */
    fun pushed(kind: String) {
        // Kinds not listed here trigger no reload, but they still reach onPush.
        when (kind) {
            "helped", "gave" -> home?.let { loadHelps(it, true) }
            "hands" -> home?.let { loadAssists(it, true) }
            "like", "visit" -> loadVisitors(true)
            "note" -> loadNotes(true)
            "request" -> loadRequests(true)
            "invite" -> loadInvites(true)
            "club" -> home?.let { loadClubPrizes(it) }
            "gift" -> loadGifts(true)
            "rank_week" -> home?.let { Rank.checkPrize(it, true) }
            "rank_passed" -> Rank.poke()
            "contest" -> home?.let { Contest.pollPrizes(it, true); Contest.loadResults(true) }
            "friend" -> loadFriends(true)
        }
        // Runs for every kind, including unknown ones, after the reload has been started.
        onPush?.invoke(kind)
    }

    fun readTownData(bs: ByteArray?, onDone: (Farm?) -> Unit) {
        readTown(bs, onDone)
    }

    /**
     * Skips offline or self visits. The record is keyed by my uid under the visited player, so a
     * repeat visit overwrites the earlier one. hands carries how many hands were lent today to
     * "u:<uid>".
     */
    fun recordVisit(farm: Farm, uid: String) {
        val me = getMe()
        if (me != null && uid != me) {
            val fr = farm.friends
            val b = getB()
            if (b != null) {
                b.put("players/$uid/visits/$me", mapOf(
                    "name" to fr.name,
                    "face" to fr.face,
                    "level" to farm.level.toLong(),
                    "at" to getB()!!.serverTime,
                    "hands" to fr.hands.lentToday("u:$uid", System.currentTimeMillis()).toLong()))
            }
        }
    }

    /** 兑换一个邀请码：先做格式和自兑检查，再去云端查这个码。 */
    fun redeem(farm: Farm, code: String, source: String, onDone: (String) -> Unit) {
        val me = getMe() ?: return onDone(ERROR_OFFLINE)
        // For example, " ab12 " becomes "AB12", so the validity check, the self check and the
        // cloud lookup all see the same form.
        val normalized = code.trim().uppercase()
        if (!Invites.valid(normalized)) return onDone(ERROR_UNKNOWN)
        // 自己的码不能自己兑
        val fr = farm.friends
        if (fr.code == normalized) return onDone(ERROR_SELF)
        val b = getB() ?: return onDone(ERROR_OFFLINE)
        // codes/<code> holds the owner's uid. A missing or non-string value gives unknown. The
        // owner == me test catches the player's own code even when it is not yet stored locally.
        // Other owners go through sendRequest, whose result strings pass straight to onDone.
        b.get("codes/$normalized") { value ->
            val owner = value as? String
            when {
                owner == null -> onDone(ERROR_UNKNOWN)
                owner == me -> onDone(ERROR_SELF)
                else -> sendRequest(farm, owner, onDone)
            }
        }
    }

    /** 兑换之前存下待兑的邀请码。 */
    fun redeemPending(farm: Farm) {
        val invite = farm.friends.invite
        // Does nothing when no code is waiting, when offline, or when a redemption is already
        // running.
        if (invite.pending.isBlank() || getMe() == null || redeeming) return
        redeeming = true
        // A blank stored source falls back to "link".
        redeem(farm, invite.pending, invite.pendingSource.ifBlank { "link" }) { result ->
            redeeming = false
            // 离线就先压着，联网后再兑
            if (result != ERROR_OFFLINE) invite.pending = ""
        }
    }

    /**
     * Starts every reload with the same force flag, then calls flushAssists last.
     */
    fun refresh(farm: Farm, force: Boolean = false) {
        loadFriends(force)
        loadRequests(force)
        loadHelps(farm, force)
        loadClub(farm, force)
        loadGifts(force)
        loadAssists(farm, force)
        loadVisitors(force)
        loadNotes(force)
        flushAssists(farm)
    }

    /**
     * Deletes the friend link in both players' trees without waiting for a result, then drops the
     * local entry and the "u:<fid>" family mark.
     */
    fun removeFriend(farm: Farm, fid: String) {
        val me = getMe() ?: return
        getB()?.delete("players/$me/friends/$fid")
        getB()?.delete("players/$fid/friends/$me")
        friends.removeAll { it.uid == fid }
        farm.friends.family.remove("u:$fid")
        Track.ev("friend_removed")
        version++
    }

    fun removeMember(farm: Farm, uid: String, onDone: (Boolean) -> Unit) {
        val clubId = farm.friends.club
        if (clubId.isBlank()) return onDone(false)
        val b = getB() ?: return onDone(false)
        // Writes a kick record instead of deleting the member. The local list changes only when
        // the write succeeds, and onDone(true) means exactly that.
        b.put("clubs/$clubId/kicks/$uid", mapOf("at" to b.serverTime), false) { error ->
            if (error == null) {
                members.removeAll { it.uid == uid }
                version++
            }
            onDone(error == null)
        }
    }

    fun rename(farm: Farm, name: String) {
        val s = clean(name)
        // Names shorter than 2 characters after clean are ignored, with no callback.
        if (s.length < 2) return
        farm.friends.name = s
        profileChanged(farm)
    }

    fun say(farm: Farm, phrase: Int, emoji: Int, onDone: (String) -> Unit) {
        val me = getMe() ?: return onDone("offline")
        val clubId = farm.friends.club
        if (clubId.isBlank()) return onDone("error")
        // phrase must lie in 0 until PHRASES.size. emoji may be -1 up to EMOJI.size - 1. Anything
        // else ends in "error".
        if (phrase >= 0 && phrase < Asks.PHRASES.size && -1 <= emoji && emoji < Asks.EMOJI.size) {
            val now = System.currentTimeMillis()
            if (!canSay(now)) return onDone("limit")
            val b = getB() ?: return onDone("offline")
            // Counted before the write, so a failed write still uses up the limit. The line is
            // inserted at index 0, newest first, before the server confirms it.
            said++
            saidAt = now
            // The id is sender uid plus send time, for example "u7_1700", which keeps lines from
            // one sender apart.
            val id = "${me}_$now"
            clubChat.add(0, ClubLine(id, me, farm.friends.name, farm.friends.face, phrase, emoji, now))
            version++
            Track.ev("club_say", "say" to Asks.PHRASES[phrase])
            b.put("clubs/$clubId/chat/$id", mapOf(
                "from" to me,
                "name" to farm.friends.name,
                "face" to farm.friends.face,
                "say" to phrase.toLong(),
                "emo" to emoji.toLong(),
                "at" to b.serverTime,
                "pass" to farm.member(now)), false) { error ->
                onDone(if (error == null) "" else "error")
            }
            return
        }
        onDone("error")
    }

    /**
     * Returns how many friends passed canGift at the moment of the call, not how many writes
     * succeeded. Each gift uses the default no-op callback.
     */
    fun sendAllGifts(farm: Farm): Int {
        val now = System.currentTimeMillis()
        val list = friends.filter { farm.friends.canGift(it.uid, now) }
        for (town in list) sendGift(farm, town.uid)
        return list.size
    }

    fun sendGift(farm: Farm, uid: String, onDone: (String) -> Unit = {}) {
        val me = getMe() ?: return onDone("error")
        val now = System.currentTimeMillis()
        val fr = farm.friends
        // A refusal from canGift is reported as "sent". Marking the gift before the write means a
        // failed write still uses up that day's gift.
        if (!fr.canGift(uid, now)) return onDone("sent")
        fr.gifted(uid, now)
        Track.ev("gift_sent")
        val b = getB()
        if (b != null) {
            // Keyed by my uid, so a later gift to the same player overwrites the earlier record.
            b.put("players/$uid/gifts/$me", mapOf(
                "name" to fr.name,
                "face" to fr.face,
                "day" to Market.localDay(now),
                "at" to getB()!!.serverTime), false) { error ->
                onDone(if (error == null) "" else "error")
            }
            return
        }
        onDone("error")
    }

    fun sendNote(farm: Farm, uid: String, phrase: Int, emoji: Int, onDone: (String) -> Unit) {
        val me = getMe() ?: return onDone("offline")
        if (phrase >= 0 && phrase < Asks.PHRASES.size && -1 <= emoji && emoji < Asks.EMOJI.size && uid != me) {
            val now = System.currentTimeMillis()
            val asks = farm.friends.asks
            // Only an in-range phrase, a valid emoji and a recipient other than me reach this
            // point. asks.canNote then applies the per-recipient limit.
            if (!asks.canNote(uid, now)) return onDone("limit")
            val b = getB() ?: return onDone("offline")
            asks.noted(uid, now)
            // Phrase index Asks.THANKS also updates thankedNow for this recipient.
            if (phrase == Asks.THANKS) asks.thankedNow(uid, now)
            Track.ev("note_sent", "say" to Asks.PHRASES[phrase])
            // 键里带上发送时间和对这人的留言计数，避免覆盖
            val path = "players/$uid/notes/${me}_${now}_${asks.notes[uid]}"
            b.put(path, mapOf(
                "from" to me,
                "name" to farm.friends.name,
                "face" to farm.friends.face,
                "say" to phrase.toLong(),
                "emo" to emoji.toLong(),
                "at" to b.serverTime), false) { error ->
                onDone(if (error == null) "" else "error")
            }
            return
        }
        onDone("error")
    }

    fun sendRequest(farm: Farm, uid: String, onDone: (String) -> Unit) {
        // Checks run in this order: signed in, not self, not already a friend, fewer than 50
        // friends, then an existing incoming request.
        val me = getMe() ?: return onDone("error")
        if (uid == me) return onDone("self")
        if (isFriend(uid)) return onDone("friend")
        if (friends.size >= 50) return onDone("full")
        // 对方已经先发过请求，直接接受
        val town = requests.firstOrNull { it.uid == uid }
        if (town != null) {
            // Accepting that request reports "friend" on success, the same result as an existing
            // friendship.
            accept(farm, town) { ok -> onDone(if (ok) "friend" else "error") }
            return
        }
        val fr = farm.friends
        val b = getB()
        if (b != null) {
            b.put("players/$uid/requests/$me", mapOf(
                "name" to fr.name,
                "face" to fr.face,
                "level" to farm.level.toLong(),
                "at" to getB()!!.serverTime), false) { error ->
                onDone(if (error == null) "" else "error")
            }
            return
        }
        onDone("error")
    }

    fun start(farm: Farm) {
        attach(farm)
        if (!getOnline()) return
        // 换了账号，旧人的朋友、访客这些都不能留着
        if (startedFor != getMe()) {
            // On the very first start, startedFor is null and nothing is cleared.
            if (startedFor != null) forgetLists()
            startedFor = getMe()
        }
        val fr = farm.friends
        if (fr.name.isBlank()) fr.name = defaultName()
        // A name and a code are filled in before publish, so the published profile carries both.
        if (fr.code.isBlank()) claimCode(farm)
        publish(farm, true)
        refresh(farm)
        redeemPending(farm)
    }

    /** 从访客和公会成员里挑出还不是好友、也没有请求往来的人，最多 8 个。 */
    fun suggestions(): List<OnlineTown> {
        // Skips current friends, anyone with a pending request, and me.
        val skip = friends.map { it.uid }.toSet() + requests.map { it.uid } +
            (getMe()?.let { setOf(it) } ?: emptySet())
        // Visitors come first in insertion order, then members. getOrPut keeps the first entry per
        // uid, so a uid that is both a visitor and a member appears once, with the visitor's data.
        val map = LinkedHashMap<String, OnlineTown>()
        for (visitor in visitors) {
            if (!skip.contains(visitor.uid)) {
                map.getOrPut(visitor.uid) {
                    OnlineTown(visitor.uid, visitor.name, visitor.face, visitor.level, 0, null)
                }
            }
        }
        for (member in members) {
            if (!skip.contains(member.uid)) {
                map.getOrPut(member.uid) {
                    OnlineTown(member.uid, member.name, member.face, member.level, 0, null)
                }
            }
        }
        return map.values.take(8)
    }

    fun takeClubPrize(farm: Farm, p: ClubPrize): Boolean {
        val me = getMe() ?: return false
        // farm.club.takePrize decides whether the prize can be taken. Only then is it removed
        // locally and marked claimed in the cloud. That write has no callback, so true does not
        // confirm it.
        if (!farm.club.takePrize(p)) return false
        clubPrizes.remove(p)
        version++
        getB()?.put("players/$me/clubRewards/${p.id}", mapOf("claimed" to true))
        return true
    }

    /**
     * Result strings returned by redeem. sendRequest's "self" matches ERROR_SELF.
     */
    private const val ERROR_OFFLINE = "offline"
    private const val ERROR_SELF = "self"
    private const val ERROR_UNKNOWN = "unknown"
}
