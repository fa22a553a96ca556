/*
 * Keeps the social data read back from the cloud in one shared object: friends, explored towns,
 * help orbs, gifts, and the club's roster, chat, race, open clubs, league and prizes. Each on*Rows
 * callback receives rows as (id, field map) pairs and hands them to ui { }, where a matching
 * apply*Rows method clears one list and refills it, so these lists change on the UI thread. Some
 * apply steps start further work: member rows reset lastHelps and call loadHelps, and my-help rows
 * call claimHelped. The club help filter reads friends, so it depends on the friend list having
 * loaded first.
 */
package com.zalrezo

/**
 * 【[Social] — 合作社 + 好友 + 帮忙】云端读回的数据（好友、探索村寨、阳光球、礼物、合作社成员/聊天/赛场/奖励）。
 */
object Social {
    var club: OnlineClub? = null
    /**
     * Set back to 0 each time member rows are applied, just before loadHelps runs.
     */
    private var lastHelps = 0L
    private var version = 0   // 合作社聊天每次刷新 +1
    val friends = ArrayList<OnlineTown>()
    private val explore = ArrayList<OnlineTown>()
    private val friendHelps = ArrayList<OnlineHelp>()   // 好友阳光球
    private val clubHelps = ArrayList<OnlineHelp>()     // 陌生阳光球（合作社里非好友的）
    private val myHelps = ArrayList<OnlineHelp>()
    private val gifts = ArrayList<OnlineGift>()
    val members = ArrayList<ClubMember>()
    private val clubChat = ArrayList<ClubLine>()
    private val race = ArrayList<OnlineClub>()       // 周赛场（积分榜）
    private val openClubs = ArrayList<OnlineClub>()  // 抱团场（能加入的）
    private val league = ArrayList<OnlineClub>()     // 本联赛的合作社
    private val clubPrizes = ArrayList<ClubPrize>()

    /** 是否已是好友。 */
    fun isFriend(uid: String): Boolean = friends.any { it.uid == uid }

    /** 我的合作社读回后：记下名片，本周积分/人数同步到农场。 */
    private fun applyClubResult(json: Map<String, Any?>?, farm: Farm, id: String, week: Long) {
        // A null record drops the club, blanks the farm's club name and empties the roster; a
        // non-null record leaves the current members in place.
        club = if (json != null) clubOf(id, json) else null
        if (json == null) {
            farm.friends.club = ""
            members.clear()
        }
        val c = club
        // Only a record for the current week copies its points to the farm, so a stale week keeps
        // the farm's values. The member count is filled in here only while it is still 0, so the
        // count from applyMemberRows wins.
        if (c != null && c.week == week) {
            farm.club.onlinePoints = c.weekPoints
            if (farm.club.onlineMembers == 0) {
                farm.club.onlineMembers = c.members
            }
        }
    }

    private fun onMemberRows(farm: Farm, byScore: Boolean, week: Long, rows: List<Pair<String, Map<String, Any?>>>) {
        ui { applyMemberRows(rows, farm, byScore, week) }
    }

    /** 成员表：只算本周的分（byScore=留存榜的 score/tasks，否则 points）。 */
    private fun applyMemberRows(rows: List<Pair<String, Map<String, Any?>>>, farm: Farm, byScore: Boolean, week: Long) {
        for ((uid, m) in rows) passOf(uid, m)
        members.clear()
        members.addAll(rows.map { (uid, m) ->
            val points = if (byScore) {
                if (long(m, "scoreWeek") != week) 0 else int(m, "score")
            } else if (long(m, "week") != week) 0 else int(m, "points")
            ClubMember(uid, str(m, "name", "?"), str(m, "face", "face_c0"), int(m, "level"), points,
                if (byScore && long(m, "scoreWeek") == week) int(m, "tasks") else 0)
        })
        // sortByDescending is stable, so members with equal points keep their row order.
        members.sortByDescending { it.points }
        if (rows.isNotEmpty()) {
            // Counts only members who scored this week, with a floor of 1: five rows with two
            // scorers give 2, and all zeros give 1. An empty result leaves the old value.
            farm.club.onlineMembers = maxOf(1, members.count { it.points > 0 })
        }
        lastHelps = 0L
        loadHelps(farm)
    }

    private fun queryLeagueClubs(week: Long, json: Map<String, Any?>?) {
        // A missing or non-numeric league is treated as league 0.
        val league = (json?.get("league") as? Number)?.toLong() ?: 0L
        // Without b no query is made and the league list keeps its old contents.
        val cb = b ?: return
        cb.query("clubs", listOf(Triple("league", "==", league), Triple("scoreWeek", "==", week)),
            "avg", true, 20, ::onLeagueRows)
    }
    private fun onLeagueRows(rows: List<Pair<String, Map<String, Any?>>>) {
        ui { applyLeagueRows(rows) }
    }
    private fun applyLeagueRows(rows: List<Pair<String, Map<String, Any?>>>) {
        league.clear()
        league.addAll(rows.map { (id, m) -> clubOf(id, m) })
    }

    private fun onChatRows(rows: List<Pair<String, Map<String, Any?>>>) {
        ui { applyChatRows(rows) }
    }
    /** 聊天：短语下标越界的丢掉，表情越界视为无表情（-1）。 */
    private fun applyChatRows(rows: List<Pair<String, Map<String, Any?>>>) {
        clubChat.clear()
        clubChat.addAll(rows.mapNotNull { (id, m) ->
            val say = int(m, "say")
            // A phrase index outside PHRASES drops the whole line; with 10 phrases, say = 10 or -1
            // is dropped.
            if (say < 0 || say >= Asks.PHRASES.size) return@mapNotNull null
            // A missing emo, or one such as 99 that is past EMOJI, becomes -1 and the line is
            // kept.
            val emo = ((m["emo"] as? Number)?.toInt() ?: -1).takeIf { it >= 0 && it < Asks.EMOJI.size } ?: -1
            passOf(str(m, "from"), m)
            ClubLine(id, str(m, "from"), str(m, "name", "?"), faceOf(str(m, "from"), str(m, "face")), say, emo,
                long(m, "at"))
        })
        // Bumped on every refill, even when no lines survive, so watchers can tell a refresh
        // happened.
        version++
    }

    /**
     * Only the roster, league and chat are reset here; race, open clubs, prizes and club helps
     * keep their contents.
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
            // A prize this farm has already taken is marked claimed in the cloud and left out of
            // the list.
            if (farm.club.prizesTaken.contains(id)) {
                b?.put("players/$uid/clubRewards/$id", mapOf("claimed" to true))
                continue
            }
            // Fields are clamped before display; for example cash 80 becomes 50 and tier 0 becomes
            // 1.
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
        // Skipped ids are removed before take(6), so up to six towns outside skip remain.
        explore.addAll(rows.filter { !skip.contains(it.first) }.map { (uid, m) -> town(uid, m) }.take(6))
    }

    /** 好友 id 列表读回后逐个拉村寨，全部回来再上 UI。 */
    private fun onFriendRows(rows: List<Pair<String, Map<String, Any?>>>) {
        val ids = rows.map { it.first }
        val since = rows.associate { (uid, m) -> uid to long(m, "since") }
        if (ids.isEmpty()) {
            // No friend rows means the friend list is cleared on the UI thread.
            ui { friends.clear() }
            return
        }
        val towns = ArrayList<OnlineTown>()
        // Shared across the get callbacks. It is decremented under the towns lock, so only the
        // callback that brings it to 0 publishes the list.
        var remaining = ids.size
        for (uid in ids) {
            b?.get("players/$uid") { map ->
                val left = synchronized(towns) {
                    // A player with no data still counts down, so the publish happens without that
                    // town.
                    if (map != null) towns.add(town(uid, map))
                    --remaining
                }
                if (left == 0) ui { applyFriendTowns(towns, since) }
            }
        }
    }
    private fun applyFriendTowns(towns: ArrayList<OnlineTown>, since: Map<String, Long>) {
        friends.clear()
        // Friends are shown from highest level down.
        friends.addAll(towns.sortedByDescending { it.level })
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
    private fun applyGiftRows(rows: List<Pair<String, Map<String, Any?>>>) {
        gifts.clear()
        gifts.addAll(rows.map { (uid, m) ->
            OnlineGift(uid, str(m, "name", "?"), faceOf(uid, str(m, "face")), long(m, "day"))
        })
        for ((uid, m) in rows) {
            // The key joins the sender and day, so gifts from one sender on different days get
            // separate entries.
            log("g:$uid:${long(m, "day")}", long(m, "at"), "gift", uid, str(m, "name", "?"),
                faceOf(uid, str(m, "face")))
        }
    }

    private fun onFriendHelpRows(rows: List<Pair<String, Map<String, Any?>>>) {
        ui { applyFriendHelpRows(rows) }
    }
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
        // Owners who are already friends are filtered out, using the friend list as it is when
        // these rows arrive.
        clubHelps.addAll(rows.map { (id, m) -> help(id, m) }.filter { !isFriend(it.owner) })
    }

    private fun clearClubHelps() {
        clubHelps.clear()
    }

    private fun onMyHelpRows(farm: Farm, rows: List<Pair<String, Map<String, Any?>>>) {
        ui { applyMyHelpRows(rows, farm) }
    }
    private fun applyMyHelpRows(rows: List<Pair<String, Map<String, Any?>>>, farm: Farm) {
        myHelps.clear()
        myHelps.addAll(rows.map { (id, m) -> help(id, m) })
        // Runs after myHelps has been refilled, so it sees the new rows.
        claimHelped(farm)
    }

    private fun onInviteRows(rows: List<Pair<String, Map<String, Any?>>>) {
        ui { applyInviteRows(rows) }
    }
}
