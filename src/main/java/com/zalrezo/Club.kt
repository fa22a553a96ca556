package com.zalrezo

import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.JsonWriter
import java.util.TimeZone
import kotlin.math.pow
import kotlin.random.Random

/** Weekly club challenge: one active task at a time from a shuffled board,
 *  points for finished tasks and a rank reward when the week rolls over. */
class Club(private val farm: Farm) {
    companion object {
        const val MIN_TASKS = 3
        const val MAX_TASKS = 9
        const val LEAGUES = 4
        const val LEVEL = 15

        /** When set, a club member's weekly rank is left to the server
         *  instead of being worked out in [tick]. */
        var serverScoring: Boolean = false

        val GOALS = listOf(250, 550, 1000, 1600)
    }

    var week = -1L
    var myPoints = 0
    var done = 0                                    // tasks finished this week (need 3 to be ranked)
    val board = ArrayList<ClubTask>()
    var active: ClubTask? = null
    var lastRank = 0
    var lastClaimed = true
    // 0 = not ranked
    val dropped = HashSet<String>()                 // swapped away this week
    /** Ids of club prizes already paid out, kept to the last 30 so a
     *  prize is not paid twice after a save/load. */
    val prizesTaken = LinkedHashSet<String>()
    var onlinePoints = 0
    var onlineMembers = 0

    private fun fillBoard(nowMs: Long) {
        // Seeded by week, farm, tasks done and drops, so each finish or drop gives a new board
        // while the same state rebuilds the same one.
        val rnd = Random(week * 7 + farm.seed * 13 + done * 31 + dropped.size)
        val recent = farm.producible(nowMs).filter { Content.recipeOf[it] != null }
        val pool = listOf(
            ClubTask("harvest", "", farm.level + 20, 220),
            ClubTask("sent", "", 4, 260),
            ClubTask("crates", "", 4, 240),
            ClubTask("market_sold", "", 3, 200),
            ClubTask("helped", "", 1, 180),
        ).toMutableList()
        if (farm.pets.fishingOpen()) pool += ClubTask("fish", "", 5, 200)
        pool += recent.shuffled(rnd).take(3).map { ClubTask("made", it, if (Content.item(it).value < 40f) 6 else 3, 280) }
        // The task currently taken is never offered again beside itself.
        pool.removeAll { task -> key(task) == active?.let { key(it) } }
        val fresh = pool.filter { key(it) !in dropped }
        board.clear()
        // If every task was dropped this week, fall back to the full pool so the board is never
        // empty; at most 4 are shown.
        board += (fresh.ifEmpty { pool }).shuffled(rnd).take(4)
    }

    private fun key(t: ClubTask) = t.kind + ":" + t.target
    private fun stat(t: ClubTask) = farm.stats[if (t.kind == "made") "made:" + t.target else t.kind] ?: 0

    fun open() = farm.level >= LEVEL
    /**
     * Only stat gained since take() counts, e.g. stat 130, base 120, need 6 gives 6.
     */
    fun progress(t: ClubTask) = (stat(t) - t.base).coerceIn(0, t.need)
    fun attention() = open() && (!lastClaimed && lastRank > 0 || active?.let { progress(it) >= it.need } == true || Social.clubPrizes.isNotEmpty())

    /**
     * Days are shifted by 3 before grouping, so local days 4..10 all map to week 1.
     */
    fun weekOf(nowMs: Long) = (Market.localDay(nowMs) + 3) / 7
    /**
     * Start of the next week's local midnight in UTC ms, e.g. week 1 ends at day 11 times
     * 86_400_000 minus the zone offset.
     */
    fun weekEnds(nowMs: Long) = ((weekOf(nowMs) + 1) * 7 - 3) * 86_400_000L - TimeZone.getDefault().getOffset(nowMs)

    /** Rank 1..5 from the club's average points per member. */
    fun onlineRank(pts: Int, members: Int): Int {
        // Integer average, divisor at least 1; e.g. 5000 points over 4 members is 1250, rank 2.
        // The thresholds are the GOALS values in reverse.
        val average = pts / maxOf(1, members)
        return when {
            average >= 1600 -> 1
            average >= 1000 -> 2
            average >= 550 -> 3
            average >= 250 -> 4
            else -> 5
        }
    }

    /** Simulated points of one team member after [progress] of the week at the given [pace]. */
    private fun botPoints(progress: Float, seed: Long, pace: Float) = (2160 * pace * progress.pow(0.85f)).toInt() / 10 * 10

    fun teams(week: Long = this.week, nowMs: Long = Clock.now(), full: Boolean = false): List<ClubTeam> {
        val start = weekEnds(nowMs) - 604_800_000L
        // Fraction of the week elapsed; full forces 1 for final standings.
        val weekDone = if (full) 1f else ((nowMs - start) / 6.048e8f).coerceIn(0f, 1f)
        // The first friends entry is skipped; up to four more join our team.
        val around = farm.friends.list().drop(1).take(4)
        val result = ArrayList<ClubTeam>()
        var pts = myPoints
        val crew = ArrayList<Pair<String, String>>()
        crew.add(I18n.get("you") to "face_mia")
        around.forEachIndexed { i, townRef ->
            val seed = 31 * week + i
            // Pace 0.35..0.85, seeded per week and slot, so repeated calls give the same totals.
            pts += botPoints(weekDone, seed, Random(seed).nextFloat() * 0.5f + 0.35f)
            crew.add(townRef.name to townRef.face)
        }
        result.add(ClubTeam(I18n.get("club.us"), crew, pts, true))

        val names = (0 until 7).map { I18n.get("town." + it) }
        for (i in 0 until 4) {
            // Rivals depend only on the week, so they stay fixed all week; pace 0.3..0.85.
            val seed = 97 * week
            val tr = Random(seed + i)
            val members = ArrayList<Pair<String, String>>()
            var sum = 0
            for (j in 0 until 5) {
                sum += botPoints(weekDone, i * 5 + seed + j, tr.nextFloat() * 0.55f + 0.3f)
                members.add("" to "face_c" + tr.nextInt(0, 12))
            }
            // mod keeps the index non-negative even for week -1.
            result.add(ClubTeam(names[(week + i).mod(names.size.toLong()).toInt()], members, sum, false))
        }
        // The sort is stable and our team is added first, so ties rank us higher.
        return result.sortedByDescending { it.points }
    }

    fun tick(nowMs: Long) {
        if (!open()) return
        val w = weekOf(nowMs)
        if (w != week) {
            // Rank last week before rolling over, unless the server scores this club.
            val serverRanked = serverScoring && farm.friends.club.isNotBlank()
            // Only a real previous week with at least 3 tasks is ranked; otherwise lastRank and
            // lastClaimed stay as they were.
            if (week >= 0 && done >= MIN_TASKS && !serverRanked) {
                lastRank = when {
                    farm.friends.club.isNotBlank() && onlineMembers > 0 -> onlineRank(onlinePoints, onlineMembers)
                    else -> teams(week, weekEnds(nowMs) - 604_800_000L - 1, full = true).indexOfFirst { it.mine } + 1
                }
                lastClaimed = false
            }
            // Reset after ranking, since teams() reads myPoints.
            week = w; myPoints = 0; done = 0; active = null; dropped.clear(); onlinePoints = 0; onlineMembers = 0; board.clear(); fillBoard(nowMs)
        } else if (board.isEmpty()) fillBoard(nowMs)
    }

    fun take(t: ClubTask): Result {
        if (active != null) return Result.Fail("busy")
        if (done >= MAX_TASKS) return Result.Fail("max")
        // Base is captured now; the board is not refilled until drop() or finish().
        t.base = stat(t); active = t; board.remove(t); return Result.Ok
    }

    fun drop() {
        val t = active ?: return
        // The key is recorded before refilling so the dropped task is excluded.
        dropped += key(t); active = null; fillBoard(Clock.now())
    }

    fun finish(): Int {
        val t = active ?: return 0
        if (progress(t) < t.need) return 0
        myPoints += t.points; done += 1
        Track.ev("club_task", "kind" to t.kind, "points" to t.points, "done" to done, "online" to if (farm.friends.club.isNotBlank()) 1 else 0)
        // Cleared before refilling, so the finished task may be offered again.
        active = null; fillBoard(Clock.now())
        farm.addXp(20); farm.season.earn(Clock.now(), "club")
        return t.points
    }

    /** Cash, tool count and optional free decoration for a weekly rank. */
    fun reward(rank: Int): Triple<Int, Int, String?> {
        return when (rank) {
            1 -> Triple(12, 2, "golden_statue")
            2 -> Triple(8, 1, null)
            3 -> Triple(5, 1, null)
            4 -> Triple(3, 0, null)
            else -> Triple(1, 0, null)
        }
    }

    /** Pays out last week's rank reward once; null when there is nothing to claim. */
    fun claimLast(): Triple<Int, Int, String?>? {
        if (lastClaimed || lastRank == 0) return null
        lastClaimed = true; val r = reward(lastRank)
        farm.earnCash(r.first, "club_week")
        repeat(r.second) { farm.add(Content.barnTools[farm.rnd.nextInt(Content.barnTools.size)], 1) }
        r.third?.let { farm.freeBuilds[it] = (farm.freeBuilds[it] ?: 0) + 1 }
        return r
    }

    /** Pays out a [ClubPrize] once.
     *  Returns true when granted, false when its id was already taken. */
    fun takePrize(p: ClubPrize): Boolean {
        // Keep only the newest 30 ids; LinkedHashSet keeps insertion order,
        // so the oldest entry is removed first.
        if (!prizesTaken.add(p.id)) return false
        while (prizesTaken.size > 30) {
            prizesTaken.remove(prizesTaken.first())
        }
        farm.earnCash(p.cash, "club_prize")
        farm.coins += p.coins
        repeat(p.tools) { farm.add(Content.barnTools[farm.rnd.nextInt(Content.barnTools.size)], 1) }
        // Unknown decorations are skipped; the rest of the prize is still paid.
        p.decor?.let { if (Content.buildings.containsKey(it)) farm.freeBuilds[it] = (farm.freeBuilds[it] ?: 0) + 1 }
        Track.ev("club_prize", "tier" to p.tier, "league" to p.league, "tasks" to p.tasks)
        return true
    }

    fun write(w: JsonWriter) {
        w.`object`("club"); w.set("week", week); w.set("pts", myPoints); w.set("done", done); w.set("lastRank", lastRank); w.set("lastClaimed", lastClaimed)
        w.set("onPts", onlinePoints); w.set("onMem", onlineMembers)
        w.array("dropped"); dropped.forEach { w.value(it) }; w.pop()
        w.array("prizes"); prizesTaken.forEach { w.value(it) }; w.pop()
        // The active task is saved with its base so its progress survives a reload.
        active?.let { w.`object`("active"); w.set("k", it.kind); w.set("t", it.target); w.set("n", it.need); w.set("p", it.points); w.set("b", it.base); w.pop() }
        w.pop()
    }
    fun read(node: JsonValue?) {
        if (node == null) return
        // Defaults match a new club; week -1 rolls over on the next tick without ranking.
        week = node.getLong("week", -1); myPoints = node.getInt("pts", 0); done = node.getInt("done", 0)
        lastRank = node.getInt("lastRank", 0); lastClaimed = node.getBoolean("lastClaimed", true)
        onlinePoints = node.getInt("onPts", 0); onlineMembers = node.getInt("onMem", 0)
        node.get("dropped")?.forEach { dropped += it.asString() }
        node.get("prizes")?.forEach { prizesTaken += it.asString() }
        // A saved "made" task whose item no longer exists is not restored.
        node.get("active")?.takeIf { it.getString("k") != "made" || it.getString("t") in Content.items }?.let {
            active = ClubTask(it.getString("k"), it.getString("t"), it.getInt("n"), it.getInt("p"), it.getInt("b"))
        }
    }
}
