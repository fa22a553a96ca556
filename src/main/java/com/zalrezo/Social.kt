package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.Timer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random

object Social {
    var club: OnlineClub? = null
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
    internal var lastVisitors = 0L
    internal var onGot: ((String, String, Int) -> Unit)? = null
    internal var onHelped: ((String, Int, Int) -> Unit)? = null
    internal var onThanks: ((List<Thanks>) -> Unit)? = null

    /** Bumped whenever the lists are forgotten. */
    internal var version = 0

    val friends = ArrayList<OnlineTown>()
    val requests = ArrayList<OnlineTown>()
    val explore = ArrayList<OnlineTown>()
    val friendHelps = ArrayList<OnlineHelp>()
    val myHelps = ArrayList<OnlineHelp>()
    val gifts = ArrayList<OnlineGift>()
    val visitors = ArrayList<Visitor>()
    internal val invitees = ArrayList<Invitee>()
    val members = ArrayList<ClubMember>()
    val race = ArrayList<OnlineClub>()
    val openClubs = ArrayList<OnlineClub>()
    val league = ArrayList<OnlineClub>()
    internal val clubPrizes = ArrayList<ClubPrize>()
    private val worker: ExecutorService by lazy { Executors.newCachedThreadPool() }

    private val b get() = Cloud.backend
    private val me get() = Cloud.uid

    private fun claimCodeSaved(ok: Boolean, farm: Farm, code: String) {
        if (ok) {
            farm.friends.code = code
            publish(farm, true)
        }
    }

    /** Collects finished help on this farm's own requests: crate help pays coins and xp, item help gives the items. */
    private fun claimHelped(farm: Farm) {
        for (help in myHelps) {
            if (!help.done || help.claimed) continue
            if (!help.crateHelp) {
                if (Content.items[help.item] != null) {
                    if (help.qty in 1..10 && (farm.friends.asks.isTool(help.item)
                                || farm.freeSpace() >= help.qty)) {
                        help.claimed = true
                        b?.put("help/${help.id}", mapOf("claimed" to true))
                        farm.add(help.item, help.qty)
                        help.helper?.let { farm.friends.bonds.add("u:$it", 6) }
                        log("a:${help.id}", System.currentTimeMillis(), "gave", help.helper ?: "",
                            help.helperName ?: "?", help.helper?.let { faceOf(it, "") } ?: "face_c0", help.qty)
                        onGot?.invoke(help.helperName ?: "?", help.item, help.qty)
                    }
                }
                continue
            }
            help.claimed = true
            b?.put("help/${help.id}", mapOf("claimed" to true))
            val now = System.currentTimeMillis()
            val crate = farm.crates.getOrNull(help.crate)
            // The friend's crate only fills if the same boat is still waiting for it.
            if (farm.boatHere && farm.boatLeaveAt == help.trip && crate != null && !crate.filled
                && crate.item == help.item) {
                farm.fillCrateByFriend(crate, now)
            } else {
                farm.coins += help.coins
                farm.addXp(help.xp)
            }
            help.helper?.let { farm.friends.bonds.add("u:$it", 6) }
            log("c:${help.id}", now, "helped", help.helper ?: "", help.helperName ?: "?",
                help.helper?.let { faceOf(it, "") } ?: "face_c0")
            onHelped?.invoke(help.helperName ?: "?", help.coins, help.xp)
        }
    }

    private fun clubJoined(how: String, members: Int = 1) {
        Track.ev("club_join", "how" to how, "members" to members)
        Track.prop("club", "yes")
    }

    private fun clubOf(id: String, map: Map<String, Any?>): OnlineClub = OnlineClub(id,
        str(map, "name", "?"), int(map, "badge"), int(map, "members"),
        long(map, "week"), int(map, "weekPoints"), str(map, "owner"),
        map["open"] != false, int(map, "minLevel"), int(map, "league").coerceIn(0, 3),
        int(map, "score"), (map["scoreWeek"] as? Number)?.toLong() ?: -1L,
        int(map, "avg"), int(map, "active"))

    private fun clubPointsSent(farm: Farm, ok: Boolean) {
        if (ok) {
            Gdx.app?.postRunnable { clubPointsLater(farm) }
        }
    }

    private fun clubPointsLater(farm: Farm) {
        Timer.schedule(object : Timer.Task() {
            override fun run() {
                lastClub = 0L
                loadClub(farm)
            }
        }, 4f)
    }

    private fun createClubDone(farm: Farm, id: String, done: (Boolean) -> Unit, ok: Boolean) {
        ui { createClubJoined(ok, farm, id, done) }
    }

    private fun createClubJoined(ok: Boolean, farm: Farm, id: String, done: (Boolean) -> Unit) {
        if (ok) {
            joined(farm, id)
            clubJoined("create")
        }
        done(ok)
    }

    private fun declineMatches(town: OnlineTown, other: OnlineTown): Boolean = other.uid == town.uid

    private fun defaultName(): String = I18n.f("profile.farm_n", Random.nextInt(9000) + 1000)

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

    private fun giveHelpDone(farm: Farm, help: OnlineHelp, done: (Result) -> Unit, ok: Boolean) {
        ui { giveHelpBody(ok, farm, help, done) }
    }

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
            help.done = false
            done(Result.Fail("taken"))
        }
    }

    private fun help(id: String, map: Map<String, Any?>): OnlineHelp = OnlineHelp(id,
        str(map, "owner"), str(map, "name", "?"), str(map, "face", "face_c0"), str(map, "item"),
        int(map, "qty"), int(map, "coins"), int(map, "xp"), int(map, "crate"), long(map, "trip"),
        map["done"] == true, map["helperName"] as? String, map["claimed"] == true,
        map["helper"] as? String, str(map, "kind", "crate"))

    private fun int(map: Map<String, Any?>, key: String): Int = (map[key] as? Number)?.toInt() ?: 0

    private fun joinClubDone(farm: Farm, club: OnlineClub, done: (Boolean) -> Unit, ok: Boolean) {
        ui { joinClubBody(ok, farm, club, done) }
    }

    private fun joinClubBody(ok: Boolean, farm: Farm, club: OnlineClub, done: (Boolean) -> Unit) {
        if (ok) {
            joined(farm, club.id)
            clubJoined("join", club.members + 1)
        }
        done(ok)
    }

    private fun joined(farm: Farm, id: String) {
        farm.friends.club = id
        publish(farm, true)
        lastClub = 0L
        loadClub(farm)
    }

    private fun loadAssistsRows(uid: String, farm: Farm, rows: List<Pair<String, Map<String, Any?>>>) {
        ui { loadAssistsBody(rows, uid, farm) }
    }

    /** Applies the assists other players left for this farm and sums them up per sender. */
    private fun loadAssistsBody(rows: List<Pair<String, Map<String, Any?>>>, uid: String, farm: Farm) {
        val now = System.currentTimeMillis()
        val bySender = LinkedHashMap<String, Thanks>()
        for ((id, row) in rows) {
            b?.delete("players/$uid/assists/$id")
            var from = str(row, "from")
            if (from.isBlank()) {
                from = id.substringBefore('_')
            }
            if (from == uid) continue
            val acts = row["acts"] as? List<*> ?: continue
            val assists = ArrayList<Assist>()
            for (act in acts) {
                val assist = (act as? String)?.let { Assist.parse(it) }
                if (assist != null) {
                    assists.add(assist)
                }
            }
            val thanks = farm.friends.hands.receive(from, str(row, "name", "?"),
                faceOf(from, str(row, "face")), assists, now)
            log("h:$id", long(row, "at"), "hands", from, thanks.name, thanks.face, assists.size)
            val sum = bySender.getOrPut(from) { Thanks(from, thanks.name, thanks.face) }
            for ((key, n) in thanks.counts) {
                sum.counts[key] = (sum.counts[key] ?: 0) + n
            }
            for ((key, n) in thanks.items) {
                sum.items[key] = (sum.items[key] ?: 0) + n
            }
            sum.coins += thanks.coins
        }
        val received = bySender.values.filter { it.total > 0 || it.coins > 0 }
        if (received.isNotEmpty()) {
            Track.ev("assist_received", "n" to received.sumOf { it.total })
            onThanks?.invoke(received)
        }
    }

    private fun loadClubRead(farm: Farm, id: String, at: Long, map: Map<String, Any?>) {
        ui { loadClubBody(map, farm, id, at) }
    }
}
