/*
 * Keeps the player's online social state in step with the cloud backend behind Cloud.backend:
 * friends, friend requests, explore towns, help requests, gifts, visitors, notes, invites and the
 * club. Each public load method throttles itself with its own timestamp and queries the backend.
 * The query callback hands the rows to an on/apply pair, which hops to the render thread through
 * ui, rewrites one shared list and bumps version so screens can redraw. Writes such as publish,
 * sendGift, giveHelp and the club calls go straight to the backend; some change local state first,
 * and giveHelp undoes its change when the write fails. start must run for a session before
 * anything else: it attaches the farm, wipes the lists after an account change, publishes,
 * refreshes and redeems a pending invite.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.Timer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Pattern
import kotlin.random.Random

/**
 * The cloud social layer: publishing this town, friends, explore, visits,
 * gifts, helps, likes and the club. Calls quietly do nothing while there is
 * no signed-in player or no backend.
 */
object Social {
    /**
     * The club document last read for farm.friends.club. applyClubResult sets it, and leaveClub,
     * clearClub and forgetLists set it back to null.
     */
    var club: OnlineClub? = null
    /**
     * Every last* field holds the wall-clock millis of the last matching load or write and drives
     * that method's throttle. Setting one to 0 (as joined and clubPointsLater do with lastClub)
     * lets the next call through at once, and forgetLists resets them all.
     */
    private var lastAssists = 0L
    internal var lastClub = 0L
    private var lastExplore = 0L
    private var lastFriends = 0L
    private var lastGifts = 0L
    private var lastHelps = 0L
    private var lastInvites = 0L
    private var lastNotes = 0L
    private var lastPublish = 0L
    private var lastRequests = 0L
    private var lastSeen = 0L
    internal var lastVisitors = 0L
    /**
     * UI hooks. onGot receives the helper name, item and quantity of received item help. onHelped
     * receives the helper name, coins and xp of crate help. onThanks, onNote, onInvite and onPush
     * fire from the assist, note, invite-redeem and push paths further down.
     */
    var onGot: ((String, String, Int) -> Unit)? = null
    var onHelped: ((String, Int, Int) -> Unit)? = null
    var onThanks: ((List<Thanks>) -> Unit)? = null
    var onNote: ((FriendNote) -> Unit)? = null
    var onInvite: ((String) -> Unit)? = null
    var onPush: ((String) -> Unit)? = null
    /**
     * The farm passed to attach. pushed uses it to reload helps, assists, prizes and contest data,
     * and skips those kinds while it is still null.
     */
    private var home: Farm? = null
    /**
     * Set by attach from the farm. While it is null, log records nothing and returns false.
     */
    var journal: Journal? = null
    /**
     * True while redeemPending is waiting on redeem, so a second call returns early instead of
     * starting a parallel redemption of the same code.
     */
    private var redeeming = false
    /**
     * The uid that start last ran for. When start later sees a different uid, it wipes the
     * previous player's lists.
     */
    private var startedFor: String? = null

    /** Bumped whenever the lists are forgotten. */
    internal var version = 0

    /**
     * The apply handlers rebuild these lists inside ui blocks. Each rebuild clears the list and
     * refills it from the latest rows; nothing is merged with the old contents.
     */
    val friends = ArrayList<OnlineTown>()
    val requests = ArrayList<OnlineTown>()
    val explore = ArrayList<OnlineTown>()
    /**
     * Filled from loadHelps' query on the first 30 friends, keeping only requests not yet done.
     */
    val friendHelps = ArrayList<OnlineHelp>()   // 好友阳光球
    /**
     * Filled from loadHelps' query on club mates. Anyone in friends is filtered out again on
     * arrival.
     */
    val clubHelps = ArrayList<OnlineHelp>()     // 陌生阳光球（合作社里非好友的）
    /**
     * My own help requests. loadHelps' owner query and askHelp fill it, and claimHelped walks it
     * to pay out finished help.
     */
    val myHelps = ArrayList<OnlineHelp>()
    val gifts = ArrayList<OnlineGift>()
    val visitors = ArrayList<Visitor>()
    /**
     * Players who redeemed my code, sorted oldest arrival first.
     */
    internal val invitees = ArrayList<Invitee>()
    /**
     * Members of my club, sorted by this week's points, highest first, by applyMemberRows.
     */
    val members = ArrayList<ClubMember>()
    val clubChat = ArrayList<ClubLine>()
    val race = ArrayList<OnlineClub>()       // 周赛场（积分榜）
    val openClubs = ArrayList<OnlineClub>()  // 抱团场（能加入的）
    val league = ArrayList<OnlineClub>()     // 本联赛的合作社
    /**
     * My unclaimed league rewards, with their numbers already clamped by applyPrizeRows.
     */
    internal val clubPrizes = ArrayList<ClubPrize>()

    /** Uids of other players known to hold a pass. */
    val passUids = hashSetOf<String>()

    /** Each player's last ranked week: uid to (week, band). */
    private val bands = HashMap<String, Pair<Int, Int>>()

    /** Whether I hold a pass; refreshed on every publish. */
    var myPass = false
        /**
         * Only this object writes it: publish sets it from farm.member, and markPass sets it for
         * my own uid or a null uid.
         */
        private set
    /**
     * Cached pool created on the first call to work. readTown decodes town snapshots on it so the
     * render thread is not blocked.
     */
    private val worker: ExecutorService by lazy { Executors.newCachedThreadPool() }

    /**
     * Both getters read Cloud again on every access. Methods therefore copy them into locals (val
     * me = me, val b = b) to use one value throughout and to get a non-null smart cast.
     */
    private val b get() = Cloud.backend
    private val me get() = Cloud.uid

    /**
     * Callback for claimCode's write. The code is kept on the farm only when the store succeeded,
     * and a forced publish follows at once.
     */
    private fun claimCodeSaved(ok: Boolean, farm: Farm, code: String) {
        if (ok) {
            farm.friends.code = code
            publish(farm, true)
        }
    }

    /** Collects finished help on this farm's own requests: crate help pays coins and xp, item help gives the items. */
    private fun claimHelped(farm: Farm) {
        // Runs each time applyMyHelpRows replaces myHelps. Rows that are not done, or are already
        // claimed, are skipped. For the rest, claimed is set locally and written to the backend
        // before any reward is given, so the next load reads claimed=true and does not pay again.
        for (help in myHelps) {
            if (!help.done || help.claimed) continue
            if (!help.crateHelp) {
                // Item help is left unclaimed, and retried on a later load, when the item is
                // unknown, the quantity is outside 1..Asks.MAX_QTY, or a non-tool needs more free
                // space than the farm has. Example: qty 5 with freeSpace 3 waits unless the item
                // is a tool.
                if (Content.items[help.item] != null) {
                    if (help.qty in 1..Asks.MAX_QTY && (farm.friends.asks.isTool(help.item)
                                || farm.freeSpace() >= help.qty)) {
                        help.claimed = true
                        b?.put("help/${help.id}", mapOf("claimed" to true))
                        farm.add(help.item, help.qty)
                        // The helper gains 6 bond points under the key "u:" plus their uid, the
                        // same amount giveHelpBody gives a helper toward the owner.
                        help.helper?.let { farm.friends.bonds.add("u:$it", 6) }
                        // Item help is journaled under "a:" plus the help id and crate help under
                        // "c:" plus the id. The face falls back to "face_c0" when no helper is
                        // recorded.
                        log("a:${help.id}", System.currentTimeMillis(), "gave", help.helper ?: "",
                            help.helperName ?: "?", help.helper?.let { faceOf(it, "") } ?: "face_c0", help.qty)
                        onGot?.invoke(help.helperName ?: "?", help.item, help.qty)
                    }
                }
                // Non-crate help never reaches the crate branch below, whether or not it was paid
                // on this pass.
                continue
            }
            // Crate help is marked claimed unconditionally, so it pays exactly once: either the
            // crate is filled or the coins and xp are paid, never both.
            help.claimed = true
            b?.put("help/${help.id}", mapOf("claimed" to true))
            val now = System.currentTimeMillis()
            // getOrNull returns null for an index past the end, which sends the help to the coin
            // branch.
            val crate = farm.crates.getOrNull(help.crate)
            // The friend's crate only fills if the same boat is still waiting for it.
            if (farm.boatHere && farm.boatLeaveAt == help.trip && crate != null && !crate.filled
                && crate.item == help.item) {
                farm.fillCrateByFriend(crate, now)
            } else {
                // Example: help was asked for crate 2 on the trip leaving at T. If the boat now
                // leaves at a later time, or crate 2 is already filled or wants a different item,
                // the helper's coins and xp are added to the farm instead.
                farm.coins += help.coins
                farm.addXp(help.xp)
            }
            help.helper?.let { farm.friends.bonds.add("u:$it", 6) }
            log("c:${help.id}", now, "helped", help.helper ?: "", help.helperName ?: "?",
                help.helper?.let { faceOf(it, "") } ?: "face_c0")
            onHelped?.invoke(help.helperName ?: "?", help.coins, help.xp)
        }
    }

    /**
     * Analytics only. It sets the "club" user property to "yes", which leaveClub sets back to
     * "no".
     */
    private fun clubJoined(how: String, members: Int = 1) {
        Track.ev("club_join", "how" to how, "members" to members)
        Track.prop("club", "yes")
    }

    /**
     * Missing numbers read as 0. "open" counts as true unless it is stored as false. league is
     * clamped into 0..3, so 7 becomes 3. A missing scoreWeek becomes -1 instead of 0.
     */
    private fun clubOf(id: String, map: Map<String, Any?>): OnlineClub = OnlineClub(id,
        str(map, "name", "?"), int(map, "badge"), int(map, "members"),
        long(map, "week"), int(map, "weekPoints"), str(map, "owner"),
        map["open"] != false, int(map, "minLevel"), int(map, "league").coerceIn(0, 3),
        int(map, "score"), (map["scoreWeek"] as? Number)?.toLong() ?: -1L,
        int(map, "avg"), int(map, "active"))

    /**
     * Only a successful clubScores write leads to the delayed reload. The scheduling is posted to
     * the render thread first.
     */
    private fun clubPointsSent(farm: Farm, ok: Boolean) {
        if (ok) {
            Gdx.app?.postRunnable { clubPointsLater(farm) }
        }
    }

    /**
     * Waits a fixed 4 seconds, then resets lastClub so loadClub's 3-minute throttle cannot skip
     * the reload. Nothing checks whether the points have actually changed by then.
     */
    private fun clubPointsLater(farm: Farm) {
        Timer.schedule(object : Timer.Task() {
            override fun run() {
                lastClub = 0L
                loadClub(farm)
            }
        }, 4f)
    }

    /**
     * Backend callback adapter: moves the outcome of the club-creating batch onto the render
     * thread.
     */
    private fun createClubDone(farm: Farm, id: String, done: (Boolean) -> Unit, ok: Boolean) {
        ui { createClubJoined(ok, farm, id, done) }
    }

    /**
     * On success, joined sets and republishes the club before the join is tracked. done receives
     * ok in both cases.
     */
    private fun createClubJoined(ok: Boolean, farm: Farm, id: String, done: (Boolean) -> Unit) {
        if (ok) {
            joined(farm, id)
            clubJoined("create")
        }
        done(ok)
    }

    /**
     * Requests are matched by uid only; the other fields of the town are not compared.
     */
    private fun declineMatches(town: OnlineTown, other: OnlineTown): Boolean = other.uid == town.uid

    /**
     * nextInt(9000) gives 0..8999, so the number inserted into the profile.farm_n template always
     * has four digits, from 1000 to 9999.
     */
    private fun defaultName(): String = I18n.f("profile.farm_n", Random.nextInt(9000) + 1000)

    /**
     * Called by start when the signed-in uid changes. It clears the per-player lists and the club,
     * resets every throttle so the next loads run at once, and bumps version. It then tells
     * PlayerMarket, Contest and Rank to drop their own cached state.
     */
    private fun forgetLists() {
        for (list in listOf(friends, requests, explore, friendHelps, myHelps, gifts, visitors, invitees,
            members, race, openClubs, league, clubPrizes)) {
            list.clear()
        }
        club = null
        lastPublish = 0L
        lastFriends = 0L
        lastRequests = 0L
        lastHelps = 0L
        lastExplore = 0L
        lastClub = 0L
        lastGifts = 0L
        lastAssists = 0L
        lastVisitors = 0L
        lastInvites = 0L
        lastSeen = 0L
        lastNotes = 0L
        version++
        PlayerMarket.forget()
        Contest.forget()
        Rank.forget()
    }

    /**
     * Backend callback adapter for giveHelp's write; the payout or rollback runs on the render
     * thread.
     */
    private fun giveHelpDone(farm: Farm, help: OnlineHelp, done: (Result) -> Unit, ok: Boolean) {
        ui { giveHelpBody(ok, farm, help, done) }
    }

    /**
     * On success the helper gets helperCoins and the help's xp, 6 bond points toward the owner,
     * two stat bumps and a "help" event. On failure, giveHelp's changes are undone and the reason
     * "taken" goes to done.
     */
    private fun giveHelpBody(ok: Boolean, farm: Farm, help: OnlineHelp, done: (Result) -> Unit) {
        if (ok) {
            farm.coins += help.helperCoins
            farm.addXp(help.xp)
            farm.friends.bonds.add("u:${help.owner}", 6)
            farm.bump("helped")
            farm.bump("crates_friend")
            farm.events.earn(System.currentTimeMillis(), "help")
            done(Result.Ok)
        } else {
            // Someone else got there first: give the items back.
            farm.add(help.item, help.qty)
            // Clearing done lets the row be tried again; giveHelp refuses rows already marked
            // done.
            help.done = false
            done(Result.Fail("taken"))
        }
    }

    /**
     * done and claimed are true only when stored as boolean true. helperName and helper stay null
     * when they are absent. kind defaults to "crate", so rows without a kind are handled as crate
     * help.
     */
    private fun help(id: String, map: Map<String, Any?>): OnlineHelp = OnlineHelp(id,
        str(map, "owner"), str(map, "name", "?"), str(map, "face", "face_c0"), str(map, "item"),
        int(map, "qty"), int(map, "coins"), int(map, "xp"), int(map, "crate"), long(map, "trip"),
        map["done"] == true, map["helperName"] as? String, map["claimed"] == true,
        map["helper"] as? String, str(map, "kind", "crate"))

    /**
     * Any Number type is accepted and narrowed. A missing key or a value that is not a number
     * gives 0.
     */
    private fun int(map: Map<String, Any?>, key: String): Int = (map[key] as? Number)?.toInt() ?: 0

    private fun joinClubDone(farm: Farm, club: OnlineClub, done: (Boolean) -> Unit, ok: Boolean) {
        ui { joinClubBody(ok, farm, club, done) }
    }

    /**
     * On success, joined records the club, and the tracked member count is the club's count before
     * the join plus one. done receives ok in both cases.
     */
    private fun joinClubBody(ok: Boolean, farm: Farm, club: OnlineClub, done: (Boolean) -> Unit) {
        if (ok) {
            joined(farm, club.id)
            clubJoined("join", club.members + 1)
        }
        done(ok)
    }

    /**
     * The order matters. The club id goes on the farm first so publish writes it into the profile.
     * lastClub is then reset so loadClub runs now instead of waiting out its throttle.
     */
    private fun joined(farm: Farm, id: String) {
        farm.friends.club = id
        publish(farm, true)
        lastClub = 0L
        loadClub(farm)
    }

    /**
     * Backend callback adapter: the assist rows are applied on the render thread.
     */
    private fun loadAssistsRows(uid: String, farm: Farm, rows: List<Pair<String, Map<String, Any?>>>) {
        ui { loadAssistsBody(rows, uid, farm) }
    }

    /** Applies the assists other players left for this farm and sums them up per sender. */
    private fun loadAssistsBody(rows: List<Pair<String, Map<String, Any?>>>, uid: String, farm: Farm) {
        val now = System.currentTimeMillis()
        val bySender = LinkedHashMap<String, Thanks>()
        for ((id, row) in rows) {
            // Each assist row is deleted as soon as it is read, before any check. Rows skipped
            // below, from me or without acts, are removed too, and a later load never sees them
            // again.
            b?.delete("players/$uid/assists/$id")
            var from = str(row, "from")
            // Rows without "from" fall back to the id prefix before '_', which matches the
            // "<sender>_<millis>" ids written by flushAssists. Example: id "u7_1234" gives sender
            // "u7".
            if (from.isBlank()) {
                from = id.substringBefore('_')
            }
            if (from == uid) continue
            val acts = row["acts"] as? List<*> ?: continue
            val assists = ArrayList<Assist>()
            for (act in acts) {
                // Acts that are not strings, or that Assist.parse rejects, are dropped. A row
                // whose acts are all bad still reaches hands.receive with an empty list.
                val assist = (act as? String)?.let { Assist.parse(it) }
                if (assist != null) {
                    assists.add(assist)
                }
            }
            val thanks = farm.friends.hands.receive(from, str(row, "name", "?"),
                faceOf(from, str(row, "face")), assists, now)
            log("h:$id", long(row, "at"), "hands", from, thanks.name, thanks.face, assists.size)
            // Totals are summed per sender in first-seen order. Two rows from one sender with
            // counts {x:2} and {x:3} become one Thanks with x:5, and their coins are added
            // together.
            val sum = bySender.getOrPut(from) { Thanks(from, thanks.name, thanks.face) }
            for ((key, n) in thanks.counts) {
                sum.counts[key] = (sum.counts[key] ?: 0) + n
            }
            for ((key, n) in thanks.items) {
                sum.items[key] = (sum.items[key] ?: 0) + n
            }
            sum.coins += thanks.coins
        }
        // Only senders whose merged total or coins is above 0 are reported. onThanks is not called
        // at all when none are.
        val received = bySender.values.filter { it.total > 0 || it.coins > 0 }
        if (received.isNotEmpty()) {
            Track.ev("assist_received", "n" to received.sumOf { it.total })
            onThanks?.invoke(received)
        }
    }

    /**
     * Backend callback adapter for the club document read in loadClub.
     */
    private fun loadClubRead(farm: Farm, id: String, week: Long, map: Map<String, Any?>?) {
        ui { loadClubBody(map, farm, id, week) }
    }

    /**
     * version is bumped after the club is applied so screens pick up the new card and points.
     */
    private fun loadClubBody(map: Map<String, Any?>?, farm: Farm, id: String, week: Long) {
        applyClubResult(map, farm, id, week)
        version++
    }

    /** 是否已是好友。 */
    fun isFriend(uid: String): Boolean = friends.any { it.uid == uid }

    /** 我的合作社读回后：记下名片，本周积分/人数同步到农场。 */
    private fun applyClubResult(json: Map<String, Any?>?, farm: Farm, id: String, week: Long) {
        // A null read also clears farm.friends.club and members, so the farm leaves a club whose
        // document cannot be read.
        club = if (json != null) clubOf(id, json) else null
        if (json == null) {
            farm.friends.club = ""
            members.clear()
        }
        val c = club
        // Points are copied only when the document's week equals the farm's current week.
        // onlineMembers is seeded only while it is still 0, because applyMemberRows sets it from
        // the members who scored.
        if (c != null && c.week == week) {
            farm.club.onlinePoints = c.weekPoints
            if (farm.club.onlineMembers == 0) {
                farm.club.onlineMembers = c.members
            }
        }
    }

    /**
     * Backend callback adapter for the member query in loadClub.
     */
    private fun onMemberRows(farm: Farm, byScore: Boolean, week: Long, rows: List<Pair<String, Map<String, Any?>>>) {
        ui { applyMemberRows(rows, farm, byScore, week) }
    }

    /** 成员表：只算本周的分（byScore=留存榜的 score/tasks，否则 points）。 */
    private fun applyMemberRows(rows: List<Pair<String, Map<String, Any?>>>, farm: Farm, byScore: Boolean, week: Long) {
        // Every member row refreshes that player's pass flag and rank band before the list is
        // rebuilt.
        for ((uid, m) in rows) passOf(uid, m)
        members.clear()
        members.addAll(rows.map { (uid, m) ->
            val points = if (byScore) {
                if (long(m, "scoreWeek") != week) 0 else int(m, "score")
            } else if (long(m, "week") != week) 0 else int(m, "points")
            ClubMember(uid, str(m, "name", "?"), str(m, "face", "face_c0"), int(m, "level"), points,
                if (byScore && long(m, "scoreWeek") == week) int(m, "tasks") else 0)
        })
        members.sortByDescending { it.points }
        if (rows.isNotEmpty()) {
            // Counts members who scored this week, with a minimum of 1. Thirty rows with 4 scorers
            // give 4, and no scorers give 1. An empty query leaves the previous value unchanged.
            farm.club.onlineMembers = maxOf(1, members.count { it.points > 0 })
        }
        // The member set has changed, so helps are reloaded at once (throttle reset) to re-query
        // club mates' requests.
        lastHelps = 0L
        loadHelps(farm)
        version++
    }

    /**
     * Reads the league number from the club document, using 0 when it is absent. It then asks for
     * up to 20 clubs in that league whose scoreWeek is this week, ordered by "avg" with the same
     * true flag the other leaderboards pass.
     */
    private fun queryLeagueClubs(week: Long, json: Map<String, Any?>?) {
        val league = (json?.get("league") as? Number)?.toLong() ?: 0L
        val cb = b ?: return
        cb.query("clubs", listOf(Triple("league", "==", league), Triple("scoreWeek", "==", week)),
            "avg", true, 20, ::onLeagueRows)
    }
    private fun onLeagueRows(rows: List<Pair<String, Map<String, Any?>>>) {
        ui { applyLeagueRows(rows) }
    }
    /**
     * Replaces league with the clubs from the rows, in the order the backend returned them.
     */
    private fun applyLeagueRows(rows: List<Pair<String, Map<String, Any?>>>) {
        league.clear()
        league.addAll(rows.map { (id, m) -> clubOf(id, m) })
    }

    private fun onChatRows(rows: List<Pair<String, Map<String, Any?>>>) {
        ui { applyChatRows(rows) }
    }
    /** 聊天：短语下标越界的丢掉，表情越界视为无表情（-1）。 */
    private fun applyChatRows(rows: List<Pair<String, Map<String, Any?>>>) {
        // Each line also refreshes its sender's pass flag, and its face goes through faceOf so an
        // unknown face becomes a stable default.
        clubChat.clear()
        clubChat.addAll(rows.mapNotNull { (id, m) ->
            val say = int(m, "say")
            if (say < 0 || say >= Asks.PHRASES.size) return@mapNotNull null
            val emo = ((m["emo"] as? Number)?.toInt() ?: -1).takeIf { it >= 0 && it < Asks.EMOJI.size } ?: -1
            passOf(str(m, "from"), m)
            ClubLine(id, str(m, "from"), str(m, "name", "?"), faceOf(str(m, "from"), str(m, "face")), say, emo,
                long(m, "at"))
        })
        version++
    }

    /**
     * Used by loadClub when the farm has no club id. It only drops local club data;
     * farm.friends.club is left as it is.
     */
    private fun clearClub() {
        club = null
        members.clear()
        league.clear()
        clubChat.clear()
    }

    private fun onRaceRows(rows: List<Pair<String, Map<String, Any?>>>) {
        ui { applyRaceRows(rows) }
    }
    private fun applyRaceRows(rows: List<Pair<String, Map<String, Any?>>>) {
        race.clear()
        race.addAll(rows.map { (id, m) -> clubOf(id, m) })
    }

    private fun onOpenRows(farm: Farm, rows: List<Pair<String, Map<String, Any?>>>) {
        ui { applyOpenRows(rows, farm) }
    }
    /** 只留没满员、等级够得着的社。 */
    private fun applyOpenRows(rows: List<Pair<String, Map<String, Any?>>>, farm: Farm) {
        openClubs.clear()
        openClubs.addAll(rows.map { (id, m) -> clubOf(id, m) }
            .filter { it.members < 30 && it.minLevel <= farm.level })
    }

    private fun onPrizeRows(farm: Farm, uid: String, rows: List<Pair<String, Map<String, Any?>>>) {
        ui { applyPrizeRows(rows, farm, uid) }
    }
    /** 联赛奖励：已领过的在云端标成 claimed，其余夹紧数值后列出。 */
    private fun applyPrizeRows(rows: List<Pair<String, Map<String, Any?>>>, farm: Farm, uid: String) {
        clubPrizes.clear()
        for ((id, m) in rows) {
            // A prize this farm has already taken is marked claimed again in the cloud and left
            // out of the list.
            if (farm.club.prizesTaken.contains(id)) {
                b?.put("players/$uid/clubRewards/$id", mapOf("claimed" to true))
                continue
            }
            // Values are clamped before display: league and next to 0..3, tier to 1..5, cash to
            // 0..50, tools to 0..5, coins to 0..5000. Example: a row with coins 9000 and tier 0 is
            // listed as 5000 coins and tier 1.
            clubPrizes.add(ClubPrize(id, str(m, "club", "?"), long(m, "week"),
                int(m, "league").coerceIn(0, 3), int(m, "next").coerceIn(0, 3),
                int(m, "rank"), int(m, "of"), int(m, "tier").coerceIn(1, 5),
                int(m, "tasks"), int(m, "score"), int(m, "cash").coerceIn(0, 50),
                int(m, "tools").coerceIn(0, 5), int(m, "coins").coerceIn(0, 5000),
                m["decor"] as? String))
        }
    }

    private fun onExploreRows(skip: Set<String>, rows: List<Pair<String, Map<String, Any?>>>) {
        ui { applyExploreRows(rows, skip) }
    }
    private fun applyExploreRows(rows: List<Pair<String, Map<String, Any?>>>, skip: Set<String>) {
        explore.clear()
        // Known uids are dropped before take(6), so of the up to 12 rows fetched, at most 6
        // strangers are shown.
        explore.addAll(rows.filter { !skip.contains(it.first) }.map { (uid, m) -> town(uid, m) }.take(6))
        version++
    }

    /** 好友 id 列表读回后逐个拉村寨，全部回来再上 UI。 */
    private fun onFriendRows(rows: List<Pair<String, Map<String, Any?>>>) {
        val ids = rows.map { it.first }
        val since = rows.associate { (uid, m) -> uid to long(m, "since") }
        // With no friends the list is cleared on the render thread straight away, since no
        // per-player reads would be started to finish it.
        if (ids.isEmpty()) {
            ui { friends.clear(); version++ }
            return
        }
        val towns = ArrayList<OnlineTown>()
        // remaining counts reads still outstanding. Each callback adds its town and decrements the
        // count under the towns lock. Only the callback that brings it to 0 posts the update, so
        // the list is replaced once with all towns. A missing player document still decrements the
        // count but adds nothing.
        var remaining = ids.size
        for (uid in ids) {
            b?.get("players/$uid") { map ->
                val left = synchronized(towns) {
                    if (map != null) towns.add(town(uid, map))
                    --remaining
                }
                if (left == 0) ui { applyFriendTowns(towns, since) }
            }
        }
    }
    private fun applyFriendTowns(towns: ArrayList<OnlineTown>, since: Map<String, Long>) {
        friends.clear()
        // Friends are ordered by level, highest first; since only decides which of them are
        // journaled.
        friends.addAll(towns.sortedByDescending { it.level })
        version++
        // 一周内加的好友记入动态
        val cutoff = System.currentTimeMillis() - 604800000L
        for (town in towns) {
            val at = since[town.uid]?.takeIf { it > cutoff } ?: continue
            log("f:${town.uid}", at, "friend", town.uid, town.name, town.face)
        }
    }

    private fun onGiftRows(rows: List<Pair<String, Map<String, Any?>>>) {
        ui { applyGiftRows(rows) }
    }
    /**
     * Gifts are replaced in row order. Each one is also journaled under a key built from the
     * sender and the gift's day, at the time stored in "at".
     */
    private fun applyGiftRows(rows: List<Pair<String, Map<String, Any?>>>) {
        gifts.clear()
        gifts.addAll(rows.map { (uid, m) ->
            OnlineGift(uid, str(m, "name", "?"), faceOf(uid, str(m, "face")), long(m, "day"))
        })
        version++
        for ((uid, m) in rows) {
            log("g:$uid:${long(m, "day")}", long(m, "at"), "gift", uid, str(m, "name", "?"),
                faceOf(uid, str(m, "face")))
        }
    }

    private fun onFriendHelpRows(rows: List<Pair<String, Map<String, Any?>>>) {
        ui { applyFriendHelpRows(rows) }
    }
    /**
     * Replaces friendHelps with the friends' open requests from loadHelps.
     */
    private fun applyFriendHelpRows(rows: List<Pair<String, Map<String, Any?>>>) {
        friendHelps.clear()
        friendHelps.addAll(rows.map { (id, m) -> help(id, m) })
    }

    private fun onClubHelpRows(rows: List<Pair<String, Map<String, Any?>>>) {
        ui { applyClubHelpRows(rows) }
    }
    /** 合作社阳光球：好友的已在好友那一栏，这里不重复。 */
    private fun applyClubHelpRows(rows: List<Pair<String, Map<String, Any?>>>) {
        clubHelps.clear()
        // The query already leaves out the first 30 friends. isFriend checks the full friends
        // list, so friends beyond those 30 are dropped here as well.
        clubHelps.addAll(rows.map { (id, m) -> help(id, m) }.filter { !isFriend(it.owner) })
        version++
    }

    /**
     * Only clubHelps is emptied; loadHelps bumps version itself after calling this.
     */
    private fun clearClubHelps() {
        clubHelps.clear()
    }

    private fun onMyHelpRows(farm: Farm, rows: List<Pair<String, Map<String, Any?>>>) {
        ui { applyMyHelpRows(rows, farm) }
    }
    /**
     * Claims right after the list is replaced, so finished help is paid as soon as it is seen.
     */
    private fun applyMyHelpRows(rows: List<Pair<String, Map<String, Any?>>>, farm: Farm) {
        myHelps.clear()
        myHelps.addAll(rows.map { (id, m) -> help(id, m) })
        claimHelped(farm)
    }

    private fun onInviteRows(rows: List<Pair<String, Map<String, Any?>>>) {
        ui { applyInviteRows(rows) }
    }

    // Runs on the UI thread once the invite rows have arrived.
    private fun onInvitesLoaded(rows: List<Pair<String, Map<String, Any?>>>) {
        invitees.clear()
        // Invitees are sorted by their arrival time, oldest first. Each one also gets a journal
        // "invite" entry at that time.
        invitees.addAll(rows.map { (uid, m) ->
            Invitee(
                uid, str(m, "name", "?"), faceOf(uid, str(m, "face")), int(m, "level"),
                str(m, "dev"), long(m, "at")
            )
        }.sortedBy { it.at })
        for (e in invitees) log(
            "i:${e.uid}", e.at, "invite", e.uid, e.name, e.face)
    }

    private fun onNotesLoaded(uid: String, rows: List<Pair<String, Map<String, Any?>>>) {
        ui {
            // Holds the first valid note whose journal add succeeds. Only that note reaches
            // onNote.
            var note: FriendNote? = null
            for ((id, m) in rows) {
                val from = str(m, "from")
                val say = int(m, "say")
                // Emoji index, -1 when missing or out of range
                val emo = ((m["emo"] as? Number)?.toInt() ?: -1)
                    .takeIf { it >= 0 && it < Asks.EMOJI.size } ?: -1
                // Because of short-circuiting, log runs for every note with a sender and a phrase
                // in range, and only then is note == null checked. Later valid notes are still
                // journaled, but they do not replace the first.
                if (!from.isBlank() && say >= 0 && say < Asks.PHRASES.size &&
                    log("n:$id", long(m, "at"), "note", from, str(m, "name", "?"),
                        faceOf(from, str(m, "face")), Asks.pack(say, emo)) && note == null
                ) {
                    note = FriendNote(from, str(m, "name", "?"), say, emo)
                }
                // Every row is deleted after it is handled, including invalid rows, so each note
                // is processed only once.
                b?.delete("players/$uid/notes/$id")
            }
            if (note != null) onNote?.invoke(note)
        }
    }

    private fun onRequestsLoaded(rows: List<Pair<String, Map<String, Any?>>>) {
        ui {
            requests.clear()
            // Requests from players already in friends are neither listed nor journaled. Each
            // remaining request is logged under a key that includes its request time.
            requests.addAll(rows.filter { !isFriend(it.first) }.map { town(it.first, it.second) })
            for ((uid, m) in rows) if (!isFriend(uid))
                log("r:$uid:${long(m, "at")}", long(m, "at"), "request", uid,
                    str(m, "name", "?"), faceOf(uid, str(m, "face")))
        }
    }

    // Uses the cached town blob if present, else falls back to the player record.
    private fun onTownLoaded(onTown: (Farm?) -> Unit, backend: CloudBackend, uid: String, row: Map<String, Any?>?) {
        val bytes = row?.get("town") as? ByteArray
        if (bytes != null) {
            // The fast path decodes the blob already stored under towns/uid with no further read.
            readTown(bytes, onTown)
        } else {
            // Second read, used when towns/uid has no blob. A player without a stored town gives
            // onTown(null).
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
                // A visit is journaled only within the week. A like uses likedAt when it is
                // positive, otherwise the visit time, and passes the same cutoff check.
                if (at > since) log("v:$uid:$at", at, "visit", uid, name, face)
                if (m["liked"] == true) {
                    at = long(m, "likedAt").takeIf { it > 0L } ?: at
                    if (at > since) log("l:$uid:$at", at, "like", uid, name, face)
                }
            }
        }
    }

    private fun long(map: Map<String, Any?>, key: String): Long =
        (map[key] as? Number)?.toLong() ?: 0L

    /**
     * The member row written in the same batch as creating or joining a club. Points start at 0
     * for the farm's current week, and "joined" takes the server time.
     */
    private fun memberLine(farm: Farm, clubId: String, uid: String, backend: CloudBackend): Write {
        val friends = farm.friends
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

    /**
     * Reads the club document, then my member row, and sends one batch that updates both the
     * club's weekly total and my own points. Points are only added to a stored value from the same
     * week; anything older starts fresh.
     */
    private fun oldPoints(farm: Farm, clubId: String, uid: String, backend: CloudBackend, points: Int, refresh: Boolean) {
        val path = "clubs/$clubId/members/$uid"
        backend.get("clubs/$clubId") { club ->
            backend.get(path) { row ->
                var week = farm.club.weekOf(System.currentTimeMillis())
                val clubWeek = (club?.get("week") as? Number)?.toLong()
                // The club may already have rolled over to the next week
                if (clubWeek != null && clubWeek == week + 1L) week = clubWeek
                var old = 0L
                val sameWeek = (row?.get("week") as? Number)?.toLong() == week
                if (sameWeek) {
                    old = (row?.get("points") as? Number)?.toLong() ?: 0L
                }
                // Example: with farm week 10, a club document at week 9 (or with no week) is reset
                // to week 10 with weekPoints = points. A club already at week 10 gets points added
                // by Increment.
                val write: Write = if (clubWeek != week) {
                    Write.Put("clubs/$clubId", mapOf("week" to week, "weekPoints" to points.toLong()))
                } else {
                    Write.Increment("clubs/$clubId", "weekPoints", points.toLong())
                }
                val line = mapOf(
                    "name" to farm.friends.name,
                    "face" to farm.friends.face,
                    "level" to farm.level.toLong(),
                    "week" to week,
                    "points" to old + points,
                    "pass" to farm.member(System.currentTimeMillis()),
                )
                // Example: adding 5 when my row says week 10 with 40 points writes the line
                // without "points", then increments it to 45. A row from week 9 is overwritten
                // with points 5, because old stays 0.
                val writes = if (sameWeek) listOf(write, Write.Put(path, line - "points"),
                    Write.Increment(path, "points", points.toLong())) else listOf(write, Write.Put(path, line))
                // Reloads only when refresh is true. Under server scoring, clubPoints passes false
                // and the reload comes from clubPointsSent instead.
                backend.batch(writes) { _ ->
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

    /**
     * A stored pass of true adds the uid; any other stored value removes it; a missing key leaves
     * it as it was. rk {w:19, b:2} records (19, 2). An rk with a band outside 0..3, or with a
     * missing field, removes the uid's band, but only when the rk key is present.
     */
    private fun passOf(uid: String, map: Map<String, Any?>) {
        if (map["pass"] == true) {
            passUids.add(uid)
        } else if (map.containsKey("pass")) {
            passUids.remove(uid)
        }
        val rk = map["rk"] as? Map<*, *>
        val week = (rk?.get("w") as? Number)?.toInt()
        val band = (rk?.get("b") as? Number)?.toInt()
        if (week != null && band != null && band >= 0 && band < 4) {
            bands[uid] = week to band
            return
        }
        if (map.containsKey("rk")) bands.remove(uid)
    }

    /**
     * An existing friendship answers "friend", which lets redeem pass an already-friends owner on
     * to invitedBy like a new friendship. 50 friends is the same cap sendRequest uses.
     */
    private fun plainFriend(uid: String, name: String, done: (String) -> Unit) {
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

    /**
     * Runs inside Background.off. The town JSON is zipped once and written twice: to players/uid
     * with the profile fields, a fresh "rnd" for explore sampling and the needs count, and to
     * towns/uid with the level and server time.
     */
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

    /**
     * A null blob delivers null on the render thread. Otherwise TownSnapshot.read runs on the
     * worker pool and its result is posted back.
     */
    private fun readTown(bytes: ByteArray?, onTown: (Farm?) -> Unit) {
        if (bytes == null) {
            ui { onTown(null) }
            return
        }
        work {
            val town = TownSnapshot.read(bytes)
            ui { onTown(town) }
        }
    }

    val online: Boolean
        get() = Cloud.online

    /**
     * Needs no backend. start calls it first so journal and home are set even when offline.
     */
    fun attach(farm: Farm) {
        Social.journal = farm.friends.journal
        home = farm
    }

    /**
     * The order of the checks decides which reason onDone receives. For example, a signed-out
     * player gets "offline" before the friends check is made.
     */
    fun askItem(farm: Farm, item: String, qty: Int, onDone: (String) -> Unit) {
        val from = me
        if (from == null) {
            onDone.invoke("offline")
            return
        }
        // A player with no friends whose members list is empty, or holds only themselves, cannot
        // ask.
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
        // At most 3 open item or tool requests are allowed. Every unclaimed non-crate row counts,
        // so help that is done but not yet collected keeps its slot until claimHelped pays it.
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
        // The ask is recorded with asks before the write is sent. The document path is
        // help/<uid>_a<millis>.
        asks.asked(item, now)
        val fr = farm.friends
        val kind = if (asks.isTool(item)) "tool" else "item"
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
                // Guard.save stores the farm once the request exists in the cloud.
                Guard.save(farm)
                Track.ev("help_asked", Pair("kind", kind), Pair("item", item))
                onDone.invoke("ok")
            } else {
                onDone.invoke("offline")
            }
        }
    }

    /**
     * Other players' bands count only for the week just ended. Example: with the current Rank week
     * 20, a stored (19, 2) gives 2 and (18, 2) gives -1. My own band comes from Rank.myBand.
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
     * Starts a new day's count when the local day changes, so the check itself can reset said. It
     * allows 15 lines a day, more than 8000 ms apart: with saidAt 1000, a line at 9000 is refused
     * and one at 9001 is allowed.
     */
    fun canSay(at: Long): Boolean {
        val day = Market.localDay(at)
        if (day != saidDay) {
            saidDay = day
            said = 0
        }
        return said < 15 && at - saidAt > 8000L
    }

    fun clean(raw: String): String {
        // Removes control characters and the characters < > { } [ ] \.
        val control = Pattern.compile("[\\p{Cntrl}<>{}\\[\\]\\\\]")
        var s = control.matcher(raw).replaceAll("")
        // Example: "  Hi<b>  " becomes "  Hib  " and then "Hib". The result is capped at 18
        // characters before any masking.
        s = s.trim().take(18)
        // Each BLOCKED entry is compiled as a regex that ignores case and Unicode case. A match is
        // replaced by as many stars as the pattern has characters.
        for (bad in BLOCKED) {
            s = Pattern.compile(bad, Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
                .matcher(s)
                .replaceAll("*".repeat(bad.length))
        }
        return s
    }

    /**
     * Does nothing without a uid, a club or a backend.
     */
    fun clubPoints(farm: Farm, points: Int, kind: String) {
        val me = me ?: return
        val club = farm.friends.club
        if (club.isBlank()) {
            return
        }
        val b = b ?: return
        // Under server scoring, a clubScores row keyed by uid, week and farm.club.done is written,
        // and the member and club counters are updated without a reload. clubPointsSent triggers
        // that reload 4 seconds after the row is stored. Otherwise oldPoints reloads the club
        // itself.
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
                false) { ok -> clubPointsSent(farm, ok) }
            oldPoints(farm, club, me, b, points, false)
        } else {
            oldPoints(farm, club, me, b, points, true)
        }
    }

    /**
     * Fails at once without a uid or a backend.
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
        // The name is cleaned; if nothing is left, the player's own farm name is used.
        var clean = clean(name)
        if (clean.isBlank()) {
            clean = farm.friends.name
        }

        // The id is "c", then the current millis in base 36, then a random 0..999.
        val id = "c" + System.currentTimeMillis().toString(36) + Random.nextInt(1000)
        val week = farm.club.weekOf(System.currentTimeMillis())
        // The club document and my member line go in one batch. A new club starts open, with one
        // member, a badge 0..7 and a minimum level of 15.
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
            )
        ) { ok -> createClubDone(farm, id, onDone, ok) }
    }

    /**
     * Deletes the request in the cloud and drops it locally. The local change happens even when no
     * backend is set.
     */
    fun decline(t: OnlineTown) {
        val me = me ?: return
        b?.delete("players/" + me + "/requests/" + t.uid)
        requests.removeAll { declineMatches(t, it) }
        version++
    }

    /**
     * An unknown face is replaced by one picked from the uid's hash. Masking with Int.MAX_VALUE
     * makes the hash non-negative. Example: a masked hash of 10 with 4 faces picks index 2, and
     * the same uid always gets the same face.
     */
    internal fun faceOf(uid: String, face: String): String {
        return if (Profile.FACES.contains(face)) face else Profile.FACES[(uid.hashCode() and Int.MAX_VALUE) % Profile.FACES.size]
    }

    /**
     * Sends every lent-hands entry from the outbox as an assist row in the neighbour's inbox, then
     * writes the count of hands lent to them today onto my visit row there.
     */
    fun flushAssists(farm: Farm) {
        val me = me ?: return
        val st = farm.friends
        val now = System.currentTimeMillis()
        val entries = st.hands.outbox.entries
        // Iterates over a copy, so entries can be removed from the outbox during the loop. Each
        // entry is removed before its write, and empty hands are dropped without being sent.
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
            Track.ev("assist_sent", Pair("n", hand.size))

        }
    }

    /**
     * The checks run in order: signed in, not already done, enough items, backend present. The
     * first failing one sets the reason.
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
        // The items are taken and the help marked done before the write. giveHelpBody gives the
        // items back and clears done if the write fails.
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
            )
        ) { ok -> giveHelpDone(farm, h, onDone, ok) }
    }

    /**
     * My own pass is myPass; anyone else's comes from passUids.
     */
    fun hasPass(uid: String?): Boolean {
        if (uid == null) {
            return false
        }
        if (uid == me) {
            return myPass
        }
        return passUids.contains(uid)
    }

    /**
     * Writes "seen" at most every 300000 ms (5 minutes). publish also sets lastSeen, so a
     * heartbeat right after a publish is skipped.
     */
    fun heartbeat() {
        val me = me ?: return
        if (System.currentTimeMillis() - lastSeen < 300000L) {
            return
        }
        lastSeen = System.currentTimeMillis()

        b?.put("players/$me", mapOf(Pair("seen", b!!.serverTime)))
    }

    /**
     * My own code is ignored. Any other code is stored as pending with its source, and
     * redeemPending tries it at once or keeps it for later.
     */
    fun incomingInvite(farm: Farm, code: String, source: String) {
        val st = farm.friends.invite
        if (code == farm.friends.code) {
            return
        }
        st.pending = code
        st.pendingSource = source
        Track.ev("invite_opened", Pair("source", source))
        redeemPending(farm)
    }


    /**
     * False when there is no club and for my own uid. Otherwise it looks for the uid among the
     * loaded members.
     */
    fun isClubMate(uid: String): Boolean =
        club != null && uid != me && members.any { it.uid == uid }

    fun isMate(uid: String): Boolean = isFriend(uid) || isClubMate(uid)

    /** Join a club with room: bumps its member count and writes my member
     *  line in one batch. */
    fun joinClub(farm: Farm, c: OnlineClub, onDone: (Boolean) -> Unit) {
        // Refuses a club with 30 or more members, and refuses while the farm is already in a club.
        if (c.members >= 30 || !farm.friends.club.isBlank()) { onDone(false); return }
        val me = me ?: return onDone(false)
        val b = b ?: return onDone(false)
        b.batch(
            listOf(
                Write.Increment("clubs/" + c.id, "members", 1L),
                memberLine(farm, c.id, me, b),
            ),
        ) { ok -> joinClubDone(farm, c, onDone, ok) }
    }

    /**
     * Local club state is cleared at once, without waiting for the batch to finish. The forced
     * publish then writes a null club into my profile.
     */
    fun leaveClub(farm: Farm) {
        val me = me ?: return
        val id = farm.friends.club
        if (id.isBlank()) return
        Track.ev(
            "club_leave",
            "members" to (club?.members ?: 0),
            "week_tasks" to farm.club.done,
        )
        Track.prop("club", "no")
        b?.batch(
            listOf(
                Write.Delete("clubs/" + id + "/members/" + me),
                Write.Increment("clubs/" + id, "members", -1L),
            ),
        )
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
        val me = me ?: return
        b?.batch(
            listOf(
                Write.Increment("players/" + uid, "likes", 1L),
                Write.Put("players/" + uid + "/visits/" + me, mapOf(
                    "liked" to true, "likedAt" to b!!.serverTime,
                )),
            ),
        )
    }

    /** Assists others left for me, up to 40. */
    fun loadAssists(farm: Farm, force: Boolean = false) {
        // Throttled to once every 180000 ms (3 minutes) unless forced, and reads at most 40 rows.
        val me = me ?: return
        if (!force && System.currentTimeMillis() - lastAssists < 180_000) return
        lastAssists = System.currentTimeMillis()
        b?.query(
            "players/$me/assists", emptyList(), null, false, 40,
        ) { rows -> loadAssistsRows(me, farm, rows) }
    }

    /** My club's doc, members and chat, plus this week's top clubs and the
     *  open ones. */
    fun loadClub(farm: Farm, force: Boolean = false) {
        // Skipped when offline, or within 3 minutes of the last load unless forced. The timestamp
        // is set before any read returns.
        if (!online || (!force && System.currentTimeMillis() - lastClub < 180_000)) return
        lastClub = System.currentTimeMillis()
        val id = farm.friends.club
        val wk = farm.club.weekOf(System.currentTimeMillis())
        if (!id.isBlank()) {
            // The club document and the member list are read separately, and each is applied on
            // its own when it arrives.
            b?.get("clubs/" + id) { meta -> loadClubRead(farm, id, wk, meta) }
            // Rank by the server's score when the server scores, else by points.
            val serverPts = Club.serverScoring
            b?.query(
                "clubs/$id/members", emptyList(),
                if (serverPts) "score" else "points", true, 30
            ) { rows -> onMemberRows(farm, serverPts, wk, rows) }
            // Server scoring reads the club document a second time, only to get its league number
            // for the league query.
            if (Club.serverScoring) b?.get("clubs/" + id) { meta ->
                queryLeagueClubs(wk, meta)
            }
            b?.query(
                "clubs/$id/chat", emptyList(), "at", true, 30
            ) { rows -> onChatRows(rows) }
            // Prizes are reloaded with every club load while the farm is in a club.
            loadClubPrizes(farm)
        } else ui { clearClub() }

        // Best clubs this week.
        b?.query("clubs", listOf(Triple("week", "==", wk)), "weekPoints", true, 10) { rows ->
            onRaceRows(rows)
        }
        // Open clubs, fullest first.
        b?.query(
            "clubs", listOf(Triple("open", "==", true)), "members", true, 20
        ) { rows -> onOpenRows(farm, rows) }
    }

    /** My unclaimed club rewards. */
    fun loadClubPrizes(farm: Farm) {
        // Not throttled; only claimed == false rows are read, up to 10.
        val me = me ?: return
        b?.query(
            "players/$me/clubRewards",
            listOf(Triple("claimed", "==", false)),
            null, false, 10,
        ) { rows -> onPrizeRows(farm, me, rows) }
    }

    /** Random towns to explore, minus my friends and me. */
    fun loadExplore(farm: Farm, force: Boolean = false) {
        // The 3-minute throttle applies only while explore has entries, so an empty result is
        // retried on the next call.
        if (!online || (!force && System.currentTimeMillis() - lastExplore < 180_000 && explore.isNotEmpty())) return
        lastExplore = System.currentTimeMillis()
        // Don't roll into someone already known.
        val me = me
        val known = friends.map { it.uid }.toSet() + (if (me != null) setOf(me) else emptySet())
        // The starting point is random in [0, 0.9). Example: a draw of 0.5 asks for rows with rnd
        // >= 0.45, ordered by rnd, 12 of them. Known uids are removed in applyExploreRows.
        b?.query(
            "players", listOf(Triple("rnd", ">=", Random.nextDouble() * 0.9)),
            "rnd", false, 12,
        ) { rows -> onExploreRows(known, rows) }
    }

    /** My friends list, up to 50. */
    fun loadFriends(force: Boolean = false) {
        // Throttled to 3 minutes unless forced. befriend forces it after a new friendship.
        val me = me ?: return
        if (!force && System.currentTimeMillis() - lastFriends < 180_000) return
        lastFriends = System.currentTimeMillis()
        b?.query(
            "players/$me/friends", emptyList(), null, false, 50,
        ) { rows -> onFriendRows(rows) }
    }

    /** Gifts waiting for me, up to 50. */
    fun loadGifts(force: Boolean = false) {
        val me = me ?: return
        if (!force && System.currentTimeMillis() - lastGifts < 180_000) return
        lastGifts = System.currentTimeMillis()
        b?.query(
            "players/$me/gifts", emptyList(), null, false, 50,
        ) { rows -> onGiftRows(rows) }
    }

    /** Open help requests of friends and club mates (30 of each at most, as
     *  "in" filters), plus my own. */
    fun loadHelps(farm: Farm, force: Boolean = false) {
        // Three queries run independently: friends' open requests, club mates' open requests and
        // my own. Each one fills its own list.
        val me = me ?: return
        if (!force && System.currentTimeMillis() - lastHelps < 180_000) return
        lastHelps = System.currentTimeMillis()

        // Only the first 30 friends in list order are queried; 30 is also the cap on the club mate
        // list below.
        val ids = friends.map { it.uid }.take(30)
        if (ids.isNotEmpty()) {
            b?.query(
                "help", listOf(Triple("owner", "in", ids), Triple("done", "==", false)),
                null, false, 20
            ) { rows ->
                ui { Inbox.friendHelps(rows) }
            }
        }
        // Club mates exclude me and those 30 friends, so no uid appears in both queries.
        val tmates = members.map { it.uid }.filter { it != me && it !in ids }.take(30)
        if (tmates.isNotEmpty()) {
            b?.query(
                "help", listOf(Triple("owner", "in", tmates), Triple("done", "==", false)),
                null, false, 20
            ) { rows -> onClubHelpRows(rows) }
        } else ui {
            clearClubHelps()
            version++
        }
        b?.query(
            "help", listOf(Triple("owner", "==", me)), null, false, 10
        ) { rows -> onMyHelpRows(farm, rows) }
    }

    /** Invites where I am the inviter. */
    fun loadInvites(force: Boolean = false) {
        // Reads up to 60 invite rows that name me as the inviter.
        val me = me ?: return
        if (!force && System.currentTimeMillis() - lastInvites < 180_000) return
        lastInvites = System.currentTimeMillis()
        b?.query(
            "invites", listOf(Triple("inviter", "==", me)), null, false, 60,
        ) { rows ->
            ui { Inbox.invites(rows) }
        }
    }

    /** My notes, newest first. */
    fun loadNotes(force: Boolean = false) {
        // Reads up to 30 notes ordered by "at"; onNotesLoaded deletes every row it handles.
        val me = me ?: return
        if (!force && System.currentTimeMillis() - lastNotes < 180_000) return
        lastNotes = System.currentTimeMillis()
        b?.query(
            "players/$me/notes", emptyList(), "at", true, 30
        ) { rows ->
            ui { Inbox.notes(me, rows) }
        }
    }

    /** Refreshes requests and notes at most every 10 minutes. */
    fun pollRequests() {
        // Each list is reloaded once 600000 ms (10 minutes) have passed since its last load.
        if (online && System.currentTimeMillis() - lastRequests >= 600_000) loadRequests(true)
        if (online && System.currentTimeMillis() - lastNotes >= 600_000) loadNotes(force = true)
    }

    /** Requests sent to me. */
    fun loadRequests(force: Boolean = false) {
        // Reads up to 30 requests; onRequestsLoaded leaves out senders already in friends.
        val me = me ?: return
        if (!force && System.currentTimeMillis() - lastRequests < 180_000) return
        lastRequests = System.currentTimeMillis()
        b?.query(
            "players/$me/requests", emptyList(), null, false, 30
        ) { rows ->
            ui { Inbox.requests(rows) }
        }
    }

    /** Fetches one town; onDone gets null when there is no backend. */
    fun loadTown(uid: String, onDone: (Farm?) -> Unit) {
        // Reads towns/uid first. onTownLoaded falls back to the player record when that has no
        // blob.
        val b = b ?: return onDone(null)
        b.get("towns/" + uid) { town -> onTownLoaded(onDone, b, uid, town) }
    }

    /** Recent visitors, newest first. */
    fun loadVisitors(force: Boolean = false) {
        // Reads up to 12 visit rows ordered by "at".
        val me = me ?: return
        if (!force && System.currentTimeMillis() - lastVisitors < 180_000) return
        lastVisitors = System.currentTimeMillis()
        b?.query(
            "players/$me/visits", emptyList(), "at", true, 12
        ) { rows ->
            ui { Inbox.visits(rows) }
        }
    }

    /** Adds an entry to the journal; never for myself. A time of 0 or less
     *  means now. */
    internal fun log(key: String, at: Long, kind: String, uid: String, name: String, face: String, count: Int = 0): Boolean {
        // Returns journal.add's result. It returns false without a journal and for my own uid, and
        // onNotesLoaded relies on this when choosing its popup note.
        val journal = journal ?: return false
        if (uid == me) return false
        return journal.add(key, JournalEntry(if (at <= 0L) System.currentTimeMillis() else at, kind, uid, name, face, count))
    }

    /**
     * A null uid, or my own, sets myPass; any other uid is added to or removed from passUids.
     */
    internal fun markPass(uid: String?, on: Boolean) {
        if (uid == null || uid == me) { myPass = on; return }
        if (on) passUids += uid else passUids -= uid
    }

    /** Placed things that could use a hand now: ripe fields, ripe or
     *  withered orchards, and pens with a ready animal. */
    fun needs(farm: Farm, now: Long): Int {
        // Counts each placed thing at most once. A pen with 3 ready animals adds 1, and inactive
        // things never count.
        var n = 0
        for (p in farm.placed) {
            if (!p.active(now)) continue
            if ((p.def.isField && p.isRipe(now))
                || (p.isOrchard && (p.withered() || p.isRipe(now)))
                || (p.def.animal != null && p.animals.any { a -> a.ready(now) })) n += 1
        }
        return n
    }

    /** Seen within the last 7 minutes. */
    fun onlineNow(t: OnlineTown, now: Long): Boolean =
        t.seen > 0 && now - t.seen < 7 * 60_000

    /**
     * Gifts are keyed by "from:day". A gift already opened is only deleted and removed from the
     * list, and null is returned.
     */
    fun openGift(farm: Farm, g: OnlineGift): Farm.Prize? {
        val me = me
        if (farm.friends.giftOpened.contains(g.from + ":" + g.day)) {
            // Already opened: just clear it out.
            if (me != null) b?.delete("players/" + me + "/gifts/" + g.from)
            gifts.remove(g)
            version++
            return null
        }
        // When openGiftFrom returns null, the row stays both in the cloud and in the list.
        val p = farm.friends.openGiftFrom(g.from, g.day, System.currentTimeMillis()) ?: return null
        if (me != null) b?.delete("players/" + me + "/gifts/" + g.from)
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
        // While the farm is in a club, reloads it once 30 minutes have passed since the last load.
        if (online && !farm.friends.club.isBlank()
            && System.currentTimeMillis() - lastClub >= 30 * 60_000) loadClub(farm, true)
    }

    /** Republishes my town and, when I'm in a club, updates my name and face
     *  on my member line. */
    fun profileChanged(farm: Farm) {
        val f = farm.friends
        // Always forces a publish. The member-line update below runs only while the farm is in a
        // club.
        publish(farm, force = true)

        val id = f.club.takeUnless { it.isBlank() } ?: return
        val me = me
        if (me != null) {
            b?.put(
                "clubs/$id/members/$me",
                mapOf("name" to f.name, "face" to f.face),
            )
        }
        version++
    }

    /** Writes my town snapshot and profile in the background, at most once
     *  per [every] ms unless forced, then tells my inviter. */
    fun publish(farm: Farm, force: Boolean, every: Long = 180_000L) {
        val me = me
        // Rate-limited to once per every ms (default 180000) unless forced, and skipped without a
        // uid.
        if (me != null && (force || System.currentTimeMillis() - lastPublish >= every)) {
            lastPublish = System.currentTimeMillis()
            val f = farm.friends
            // Counts as a heartbeat, so heartbeat skips its next 5 minutes.
            lastSeen = lastPublish
            // The snapshot and the needs count are built on the calling thread. Only the upload in
            // pushTown runs in the background.
            val save = TownSnapshot.write(farm)
            val name = f.name
            val face = f.face
            val level = farm.level.toLong()
            val club = if (f.club.isBlank()) null else f.club
            val waiting = needs(farm, System.currentTimeMillis()).toLong()
            myPass = farm.member(System.currentTimeMillis())
            val pass = myPass
            val b = b
            if (b != null) {
                Background.off {
                    pushTown(save, b, me, name, face, level, club, waiting, pass)
                }
                // Runs as soon as the writes are handed off, without waiting for them to finish, and
                // only when there is a backend.
                tellInviter(farm)
            }
        }
    }

    /** 收到一条游戏内推送：对应数据立刻拉新，并把类型点给界面接手。 */
    fun pushed(kind: String) {
        // Each known push kind forces the matching reload. Kinds that need the farm do nothing
        // until attach has set home, and unknown kinds only reach onPush.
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
        onPush?.invoke(kind)
    }

    fun readTownData(bs: ByteArray?, onDone: (Farm?) -> Unit) {
        // Public entry point to the same decode path that loadTown uses.
        readTown(bs, onDone)
    }

    fun recordVisit(farm: Farm, uid: String) {
        val me = me
        if (me != null && uid != me) {
            val fr = farm.friends
            val b = b
            if (b != null) {
                b.put("players/$uid/visits/$me", mapOf(
                    "name" to fr.name,
                    "face" to fr.face,
                    "level" to farm.level.toLong(),
                    "at" to b!!.serverTime,
                    "hands" to fr.hands.lentToday("u:$uid", System.currentTimeMillis()).toLong()))
            }
        }
    }

    /** 兑换一个邀请码：先做格式和自兑检查，再去云端查这个码。 */
    fun redeem(farm: Farm, code: String, source: String, onDone: (String) -> Unit) {
        // Checks run in order: signed in, code format, not my own stored code, backend present.
        // The owner lookup follows.
        val me = me ?: return onDone(ERROR_OFFLINE)
        // Example: " ab12cd " becomes "AB12CD" before validation and lookup.
        val normalized = code.trim().uppercase()
        if (!Invites.valid(normalized)) return onDone(ERROR_UNKNOWN)
        // 自己的码不能自己兑
        val fr = farm.friends
        if (fr.code == normalized) return onDone(ERROR_SELF)
        val b = b ?: return onDone(ERROR_OFFLINE)
        b.get("codes/$normalized") { value ->
            val owner = value?.get("owner") as? String
            when {
                owner == null -> onDone(ERROR_UNKNOWN)
                // The remote owner check also catches my own code when it differs from the one
                // stored on this farm.
                owner == me -> onDone(ERROR_SELF)
                else -> {
                    val name = value?.get("name") as? String ?: "?"
                    // The friendship result passes through invitedBy, which can turn "friend" into
                    // "welcome".
                    plainFriend(owner, name) { r -> onDone(invitedBy(farm, owner, name, r)) }
                }
            }
        }
    }

    /** 兑换之前存下待兑的邀请码。 */
    fun redeemPending(farm: Farm) {
        val invite = farm.friends.invite
        // Skips when nothing is pending, when signed out, or while a redemption is already
        // running.
        if (invite.pending.isBlank() || me == null || redeeming) return
        redeeming = true
        redeem(farm, invite.pending, invite.pendingSource.ifBlank { "link" }) { result ->
            redeeming = false
            // 离线就先压着，联网后再兑
            if (result != ERROR_OFFLINE) invite.pending = ""
            onInvite?.invoke(result)
        }
    }

    /**
     * Each loader keeps its own throttle unless forced. loadHelps uses whatever friends and
     * members are loaded at the time of the call, not the results of this round's loadFriends.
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
        // Sends the lent-hands outbox on every refresh; this step is not throttled.
        flushAssists(farm)
    }

    /**
     * Deletes the friendship in both directions, then removes the friend from the local list and
     * from the farm's family map.
     */
    fun removeFriend(farm: Farm, fid: String) {
        val me = me ?: return
        b?.delete("players/$me/friends/$fid")
        b?.delete("players/$fid/friends/$me")
        friends.removeAll { it.uid == fid }
        farm.friends.family.remove("u:$fid")
        Track.ev("friend_removed")
        version++
    }

    /**
     * Writes a kick row for the uid. The member is removed from the local list only when that
     * write succeeds.
     */
    fun removeMember(farm: Farm, uid: String, onDone: (Boolean) -> Unit) {
        val clubId = farm.friends.club
        if (clubId.isBlank()) return onDone(false)
        val b = b ?: return onDone(false)
        b.put("clubs/$clubId/kicks/$uid", mapOf("at" to b.serverTime), false) { ok ->
            ui {
                if (ok) {
                    members.removeAll { it.uid == uid }
                    version++
                }
                onDone(ok)
            }
        }
    }

    fun rename(farm: Farm, name: String) {
        val s = clean(name)
        // Names shorter than 2 characters after cleaning are ignored.
        if (s.length < 2) return
        farm.friends.name = s
        profileChanged(farm)
    }

    fun say(farm: Farm, phrase: Int, emoji: Int, onDone: (String) -> Unit) {
        val me = me ?: return onDone("offline")
        val clubId = farm.friends.club
        if (clubId.isBlank()) return onDone("error")
        // An emoji of -1 means no emoji and is accepted.
        if (phrase >= 0 && phrase < Asks.PHRASES.size && -1 <= emoji && emoji < Asks.EMOJI.size) {
            val now = System.currentTimeMillis()
            if (!canSay(now)) return onDone("limit")
            val b = b ?: return onDone("offline")
            // The line counts toward the daily limit before the write. It is shown at once at the
            // top of clubChat, and onDone receives "" on success.
            said++
            saidAt = now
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
                "pass" to farm.member(now)), false) { ok ->
                onDone(if (ok) "" else "error")
            }
            return
        }
        onDone("error")
    }

    fun sendAllGifts(farm: Farm): Int {
        val now = System.currentTimeMillis()
        // Returns how many friends a gift was attempted for, counted before the writes finish.
        val list = friends.filter { farm.friends.canGift(it.uid, now) }
        for (town in list) sendGift(farm, town.uid)
        return list.size
    }

    fun sendGift(farm: Farm, uid: String, onDone: (String) -> Unit = {}) {
        val me = me ?: return onDone("error")
        val now = System.currentTimeMillis()
        val fr = farm.friends
        // "sent" means a gift to this friend is not allowed right now; fr.gifted records the gift
        // before the write.
        if (!fr.canGift(uid, now)) return onDone("sent")
        fr.gifted(uid, now)
        Track.ev("gift_sent")
        val b = b
        if (b != null) {
            b.put("players/$uid/gifts/$me", mapOf(
                "name" to fr.name,
                "face" to fr.face,
                "day" to Market.localDay(now),
                "at" to b!!.serverTime), false) { ok ->
                onDone(if (ok) "ok" else "error")
            }
            return
        }
        onDone("error")
    }

    fun sendNote(farm: Farm, uid: String, phrase: Int, emoji: Int, onDone: (String) -> Unit) {
        val me = me ?: return onDone("offline")
        // Needs a phrase in range, an emoji from -1 up, and a recipient other than me.
        if (phrase >= 0 && phrase < Asks.PHRASES.size && -1 <= emoji && emoji < Asks.EMOJI.size && uid != me) {
            val now = System.currentTimeMillis()
            val asks = farm.friends.asks
            if (!asks.canNote(uid, now)) return onDone("limit")
            val b = b ?: return onDone("offline")
            // Recorded before the write, so the per-recipient limit applies even if the write
            // fails.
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
                "at" to b.serverTime), false) { ok ->
                onDone(if (ok) "" else "error")
            }
            return
        }
        onDone("error")
    }

    fun sendRequest(farm: Farm, uid: String, onDone: (String) -> Unit) {
        val me = me ?: return onDone("error")
        // Checks run in order: self, already a friend, 50-friend cap. A pending request from the
        // other player is then accepted instead of sending a new one.
        if (uid == me) return onDone("self")
        if (isFriend(uid)) return onDone("friend")
        if (friends.size >= 50) return onDone("full")
        // 对方已经先发过请求，直接接受
        val town = requests.firstOrNull { it.uid == uid }
        if (town != null) {
            accept(farm, town) { ok -> onDone(if (ok) "accepted" else "error") }
            return
        }
        val fr = farm.friends
        val b = b
        if (b != null) {
            b.put("players/$uid/requests/$me", mapOf(
                "name" to fr.name,
                "face" to fr.face,
                "level" to farm.level.toLong(),
                "at" to b!!.serverTime), false) { ok ->
                if (ok) fr.requested.add(uid)
                onDone(if (ok) "sent" else "error")
            }
            return
        }
        onDone("error")
    }

    fun start(farm: Farm) {
        attach(farm)
        // Offline, only attach runs.
        if (!online) return
        // 换了账号，旧人的朋友、访客这些都不能留着
        if (startedFor != me) {
            // The first start of a session records the uid without wiping anything. Only a later
            // start for a different uid wipes the lists.
            if (startedFor != null) forgetLists()
            startedFor = me
        }
        val fr = farm.friends
        // A missing name gets a four-digit default, and a missing code starts a background claim.
        if (fr.name.isBlank()) fr.name = defaultName()
        if (fr.code.isBlank()) claimCode(farm)
        publish(farm, true)
        refresh(farm)
        redeemPending(farm)
    }

    /** 从访客和公会成员里挑出还不是好友、也没有请求往来的人，最多 8 个。 */
    fun suggestions(): List<OnlineTown> {
        val skip = friends.map { it.uid }.toSet() + requests.map { it.uid } +
            (me?.let { setOf(it) } ?: emptySet())
        // Visitors come before members and the first entry for a uid wins. Suggestions carry 0
        // likes and no club.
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
        val me = me ?: return false
        // Only a prize the farm accepts is removed locally and marked claimed in the cloud.
        if (!farm.club.takePrize(p)) return false
        clubPrizes.remove(p)
        version++
        b?.put("players/$me/clubRewards/${p.id}", mapOf("claimed" to true))
        return true
    }

    /** Asks friends to fill crate [idx] of the boat that is waiting now. */
    fun askHelp(farm: Farm, idx: Int, onDone: (String) -> Unit) {
        val from = me ?: return onDone("offline")
        val b = b ?: return onDone("offline")
        val crate = farm.crates.getOrNull(idx)
        // Needs a boat at the dock and an unfilled crate at idx.
        if (!farm.boatHere || crate == null || crate.filled) return onDone("error")
        if (friends.isEmpty()) return onDone("nofriends")
        // The id combines my uid, the boat's departure and the crate index. Asking again for the
        // same crate on the same trip writes the same document.
        val id = "${from}_c${farm.boatLeaveAt}_$idx"
        val row = mapOf("owner" to from, "name" to farm.friends.name, "face" to farm.friends.face,
            "kind" to "crate", "item" to crate.item, "qty" to crate.qty.toLong(), "coins" to crate.coins.toLong(),
            "xp" to crate.xp.toLong(), "crate" to idx.toLong(), "trip" to farm.boatLeaveAt, "done" to false,
            "claimed" to false)
        b.put("help/$id", row + ("created" to b.serverTime), false) { ok ->
            ui {
                if (ok) {
                    // Added locally only after a successful write. The added row has no "created"
                    // field.
                    myHelps.add(help(id, row))
                    version++
                    Track.ev("help_asked", "kind" to "crate", "item" to crate.item)
                }
                onDone(if (ok) "ok" else "offline")
            }
        }
    }

    /** Accepts a friend request: both become friends. */
    fun accept(farm: Farm, town: OnlineTown, done: (Boolean) -> Unit) {
        // On success the request is dropped locally, the uid is removed from requested, and
        // version is bumped.
        befriend(town.uid, town.name) { ok ->
            ui {
                if (ok) {
                    requests.removeAll { declineMatches(town, it) }
                    farm.friends.requested.remove(town.uid)
                    version++
                }
                done(ok)
            }
        }
    }

    /** Writes the friendship both ways and drops the request between the two. */
    private fun befriend(uid: String, name: String, done: (Boolean) -> Unit) {
        // All four writes go in one batch. Only my side stores the friend's name, and loadFriends
        // is forced on success.
        val me = me ?: return done(false)
        val b = b ?: return done(false)
        b.batch(listOf(
            Write.Put("players/$me/friends/$uid", mapOf("since" to b.serverTime, "name" to name)),
            Write.Put("players/$uid/friends/$me", mapOf("since" to b.serverTime)),
            Write.Delete("players/$me/requests/$uid"),
            Write.Delete("players/$uid/requests/$me"),
        )) { ok ->
            if (ok) {
                Track.ev("friend_added")
                ui { loadFriends(true) }
            }
            done(ok)
        }
    }

    /** The first code redeemed by a new farm makes its owner the inviter, and the welcome gift waits. */
    private fun invitedBy(farm: Farm, owner: String, name: String, result: String): String {
        val invite = farm.friends.invite
        // Only a new friendship ("friend") on a farm whose invite is still eligible records the
        // inviter and sets welcome; every other result passes through unchanged.
        if (result != "friend" || !invite.eligible()) return result
        invite.by = owner
        invite.byName = name
        invite.welcome = true
        Track.ev("invite_redeemed")
        return "welcome"
    }

    /** Claims a free invite code for this player. */
    private fun claimCode(farm: Farm) {
        val me = me ?: return
        val b = b ?: return
        // Six picks from a 32-symbol alphabet give 32^6 = 1,073,741,824 possible codes.
        val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        b.get("codes/$code") { taken ->
            // A taken code is left; the next start tries another.
            if (taken == null) {
                // Stored with the owner and the current farm name; claimCodeSaved copies the code
                // to the farm only after this succeeds.
                b.put("codes/$code", mapOf("owner" to me, "name" to farm.friends.name), false) { ok ->
                    ui { claimCodeSaved(ok, farm, code) }
                }
            }
        }
    }

    /** Tells my inviter my level whenever it changed since last told. */
    private fun tellInviter(farm: Farm) {
        val me = me ?: return
        val b = b ?: return
        val invite = farm.friends.invite
        // Writes only while an inviter is set and the level differs from the last one sent.
        if (invite.by.isBlank() || invite.toldLevel == farm.level) return
        // The arrival time is written once, so the inviter counts invitees in the order they came.
        val first = if (invite.toldLevel == 0) mapOf("at" to b.serverTime) else emptyMap()
        invite.toldLevel = farm.level
        b.put("invites/$me", first + mapOf("inviter" to invite.by, "name" to farm.friends.name,
            "face" to farm.friends.face, "level" to farm.level.toLong(), "dev" to Host.platform.deviceTag))
    }

    private fun applyInviteRows(rows: List<Pair<String, Map<String, Any?>>>) {
        // Records the invitees and journals them, then bumps version.
        onInvitesLoaded(rows)
        version++
    }

    /**
     * A missing key or a value that is not a String gives default.
     */
    private fun str(map: Map<String, Any?>, key: String, default: String = ""): String =
        map[key] as? String ?: default

    private fun town(uid: String, map: Map<String, Any?>): OnlineTown {
        // Building a town also refreshes that player's pass flag and rank band. A blank club
        // becomes null.
        passOf(uid, map)
        return OnlineTown(uid, str(map, "name", "?"), faceOf(uid, str(map, "face")), int(map, "level"),
            int(map, "likes"), str(map, "club").ifBlank { null }, long(map, "seen"), int(map, "needs"))
    }

    /** Runs [a] on the render thread, or inline when there is no Gdx application. */
    private fun ui(a: () -> Unit) {
        val app = Gdx.app
        if (app != null) app.postRunnable { a() } else a()
    }

    /** Runs [a] off the render thread, or inline when there is no Gdx application. */
    private fun work(a: () -> Unit) {
        if (Gdx.app != null) worker.execute(a) else a()
    }

    /** The row handlers the loaders hand their rows to. */
    private object Inbox {
        fun friendHelps(rows: List<Pair<String, Map<String, Any?>>>) = onFriendHelpRows(rows)
        fun invites(rows: List<Pair<String, Map<String, Any?>>>) = onInviteRows(rows)
        fun notes(uid: String, rows: List<Pair<String, Map<String, Any?>>>) = onNotesLoaded(uid, rows)
        fun requests(rows: List<Pair<String, Map<String, Any?>>>) = onRequestsLoaded(rows)
        fun visits(rows: List<Pair<String, Map<String, Any?>>>) = onVisitorsLoaded(rows)
    }


    /**
     * canSay and say share said (lines today), saidAt (time of the last line) and saidDay (local
     * day of the count). saidDay starts at -1, so the first canSay call resets the count.
     */
    private var said = 0
    private var saidAt = 0L
    private var saidDay = -1L
    /**
     * Patterns that clean masks. Each entry is a regex string, and its length sets how many stars
     * replace a match.
     */
    private val BLOCKED = listOf(
        "fuck", "shit", "bitch", "cunt", "nigg", "dm ", "đm", "địt", "lồn",
        "cặc", "buồi"
    )
    /**
     * Result strings that redeem passes to its callback. redeemPending keeps the code pending only
     * on ERROR_OFFLINE.
     */
    private const val ERROR_OFFLINE = "offline"
    private const val ERROR_SELF = "self"
    private const val ERROR_UNKNOWN = "unknown"
}

/** Saves the farm at once after a step that quitting must not undo; the game hands in [saver]. */
object Guard {
    /**
     * The game hands in this function; askItem calls save through Guard after a help request is
     * stored.
     */
    var saver: ((Farm) -> Unit)? = null

    /**
     * Does nothing while no saver is set.
     */
    fun save(farm: Farm) {
        saver?.invoke(farm)
    }
}
