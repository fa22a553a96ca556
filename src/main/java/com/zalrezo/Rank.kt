package com.zalrezo

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import java.util.Locale
import kotlin.math.ceil

/**
 * Weekly and level leaderboards. Points are tallied locally in the farm loop
 * and synced to the server, which answers with the player's standings.
 *
 * When the player is offline or the mode is off, nothing is sent.
 */
object Rank {
    const val SEND_EVERY = 10 * 60_000L
    /** Shortest gap between two syncs. */
    private const val GAP = 60_000L
    /** Shorter gap while the panel is watching. */
    private const val ASK_GAP = 15_000L
    /** Rows fetched for a country board. */
    private const val COUNTRY_TOP = 50

    /** Weeks start on Monday (UTC), counted from the Unix epoch. */
    const val DAY = 86_400_000L
    /**
     * Epoch day 0 was a Thursday; adding 3 puts week starts on Mondays. Day 4 (a Monday) gives (4
     * + 3) / 7 = week 1. floorDiv keeps times before the epoch rounding down.
     */
    fun week(now: Long): Int =
        Math.floorDiv(Math.floorDiv(now, DAY) + 3, 7L).toInt()

    /** Server epoch-millis of a week's start, for the countdown line. */
    fun weekStart(week: Int): Long = (week * 7L - 3) * DAY

    // ─── One score model for every call site ─────────────────────────────
    val POINTS = mapOf(
            "order" to 10, "crate" to 8, "task" to 20, "chest" to 40,
            "sale" to 5, "help" to 15, "fish" to 3, "harvest" to 1)
    private val backend get() = Cloud.backend
    private val me get() = Cloud.uid
    private var home: Farm? = null
    /** Points count only from this level on. */
    const val WEEK_LEVEL = 10
    /**
     * Kinds missing from POINTS count 0.
     */
    fun priced(counts: Map<String, Int>) =
            counts.entries.sumOf { (POINTS[it.key] ?: 0) * it.value }

    /** Clears all state, including the boards. */
    internal fun reset() {
        forget(); home = null; levelTop.clear(); weekTop.clear()
        levelOf = 0; weekOf = 0; weekTopWeek = -1; skew = 0L
    }

    fun available(farm: Farm): Boolean =
            on && Cloud.online && backend != null
    /**
     * In "count" mode points are still tallied and synced, but available() is false and prizes are
     * not checked.
     */
    private val counting get() = (mode == "on" || mode == "count")
    val on get() = mode == "on"
    var mode = "on"

    // ─── Accounting: deliberately offline-safe ───────────────────────────
    fun earn(farm: Farm, what: String) {
        if (!counting) return
        if (farm.level < WEEK_LEVEL) return
        if (what !in POINTS) return
        farm.rank.roll(week(serverNow()))
        farm.rank.counts[what] = (farm.rank.counts[what] ?: 0) + 1
    }

    /** Sends pending counts right away, if there are any. */
    fun flush(farm: Farm) {
        if (!counting) return
        if (!Cloud.online || backend == null) return
        val r = farm.rank
        if (r.counts.isNotEmpty() || r.queue.isNotEmpty()) send(farm, false)
    }

    // ─── Reads ───────────────────────────────────────────────────────────
    var level: Standing? = null
    var now: Standing? = null

    private var busy = false
    private var busySince = 0L
    private var lastSent = 0L
    private var lastAsk = 0L
    private var sentLevel = -1

    private var skew = 0L
    var nowWeek = -1

    /** True while the panel wants live updates. */
    var watching = false
    var pinned = false

    /**
     * Anything but two letters A–Z gives "".
     */
    val myCountry: String
        get() = Events.country.trim().uppercase(Locale.ROOT)
                .takeIf { it.length == 2 && it.all { c -> c in 'A'..'Z' } } ?: ""

    /** Name shown for a row; blank names fall back to a generic label. */
    fun nameOf(name: String): String = name.ifBlank { I18n.get("rank.farmer") }
    /**
     * Falls back to the code when the locale has no name for it or just echoes the code back.
     */
    fun country(cc: String): String =
            runCatching { Locale("", cc).getDisplayCountry(Locale.forLanguageTag(I18n.lang)) }
                    .getOrNull()?.takeIf { it.isNotBlank() && it != cc } ?: cc

    var version = 0; private set
    /**
     * Pulling lastSent back by GAP lets the next due() pass the gap check without losing when the
     * last send happened.
     */
    fun poke() { lastAsk = 0; lastSent = minOf(lastSent, System.currentTimeMillis() - GAP); version++ }

    private fun due(farm: Farm, now: Long): Boolean {
        // The in-flight latch is bounded: a reply lost to the void cannot
        // freeze the pacing forever.
        if (busy && now - busySince < 60_000L) return false
        // Inside the gap, only a watching panel can ask, and only once ASK_GAP has passed since
        // both the last ask and the last send.
        if (now - lastSent < GAP) {
            if (!watching) return false
            // While the panel is open, ask sooner, but still through the gate.
            if (now - lastAsk < ASK_GAP || now - lastSent < ASK_GAP) return false
        }
        val r = farm.rank
        // A first send, a level change, a queued hand, counts older than SEND_EVERY, or a due
        // panel ask each trigger a send.
        return lastSent == 0L || farm.level != sentLevel || r.queue.isNotEmpty() ||
                (r.counts.isNotEmpty() && now - lastSent >= SEND_EVERY) ||
                (watching && now - lastAsk >= ASK_GAP)
    }

    /** Periodic hook from the farm loop. Cheap when there is nothing to do. */
    fun tick(farm: Farm) {
        home = farm
        if (!counting || !Cloud.online || backend == null) return
        val now = System.currentTimeMillis()
        // Server time is used so that week rollover follows the server clock.
        farm.rank.roll(week(serverNow()))
        // Re-check last week's prize at most once an hour.
        if (mode == "on" && now - lastPrize >= 60 * 60_000L) checkPrize(farm)
        if (due(farm, now)) send(farm, watching && now - lastAsk >= ASK_GAP)
    }

    /** Drops the signed-in player's standings, prize, list and pacing state. */
    fun forget() {
        level = null; now = null; Rank.prize = null
        list.clear(); listFor = ""
        busy = false; lastSent = 0; lastAsk = 0; sentLevel = -1
        lastBoards = 0; lastList = 0; lastPrize = 0
        version++
    }

    fun send(farm: Farm, want: Boolean) {
        val backend = backend ?: return
        val r = farm.rank
        // Seal the pending counts into a numbered hand before sending.
        if (r.queue.isEmpty() && r.counts.isNotEmpty() && r.week >= 0) {
            r.queue.add(Hand(r.nextSeq++, r.week, LinkedHashMap(r.counts)))
            r.counts.clear()
        }
        val sending = r.queue.firstOrNull()
        val now = System.currentTimeMillis()
        // lastSent is stamped before the reply, so a failed call still waits out the gap.
        busy = true; busySince = now; lastSent = now
        if (want) lastAsk = now
        val level = farm.level
        val args = hashMapOf<String, Any?>(
                "level" to level,
                "frac" to progress(farm),
                "name" to farm.friends.name,
                "face" to farm.friends.face,
                "cc" to myCountry,
                "pass" to farm.member(Clock.now()),
                "want" to want)
        if (sending != null) {
            args["seq"] = sending.seq
            args["week"] = sending.week
            args["counts"] = HashMap(sending.counts)
        }
        // The level is captured at send time so that a level-up while the call is out still
        // differs from sentLevel and triggers another send.
        backend.call("rankSync", args) { data -> ui { answered(farm, sending, level, data) } }
    }

    internal fun answered(farm: Farm, hand: Hand?, sentLevel: Int, data: Map<String, Any?>?) {
        busy = false
        // A lost reply leaves the hand queued, so the same seq is sent again next time.
        if (data == null) return
        val r = farm.rank
        // The server's clock arrives with every answer; align to it so the
        // week math follows the server even on a drifted device clock.
        num(data, "at").toLong().takeIf { it > 0 }?.let { skew = it - System.currentTimeMillis() }
        Rank.sentLevel = sentLevel
        val seq = num(data, "seq").toInt()
        val week = (data["week"] as? Number)?.toInt()
        // The identity check makes sure only the reply for the hand still at the head removes it;
        // a late reply for an older hand leaves the queue alone.
        if (hand != null && r.queue.firstOrNull() === hand) {
            r.queue.removeAt(0)
            // The server is ahead of this hand: resend its counts under the
            // next sequence number.
            if (week != null && week == hand.week && seq > hand.seq) {
                r.queue.add(0, Hand(seq + 1, hand.week, hand.counts))
            }
        }
        // Keeps the next hand number ahead of both the server's last seq and the seq + 1 taken by
        // a resent hand: server seq 7 puts the resent hand at 8 and the next new hand at 9.
        r.nextSeq = maxOf(r.nextSeq, seq + 2)
        if (week != null && week >= 0) {
            r.pts = num(data, "pts").toInt(); r.ptsWeek = week
        }
        (data["level"] as? Map<*, *>)?.let { m -> standing(m, "s")?.let { level = it } }
        (data["now"] as? Map<*, *>)?.let { m ->
            nowWeek = num(m, "week").toInt()
            // If the local week was never set, the server's week is taken as well.
            if (nowWeek == r.week || r.week < 0) {
                // It's my current week: the server's read is authoritative.
                r.pts = num(m, "pts").toInt(); r.ptsWeek = nowWeek
            }
            now = standing(m, "pts")
        }
    }

    /**
     * A missing rank means no standing; num alone would turn it into rank 0.
     */
    private fun standing(m: Map<*, *>, key: String): Standing? {
        val rank = num(m, "rank").toInt()
        if (m["rank"] == null) return null
        return Standing(rank, m["exact"] == true, num(m, "n").toInt(),
                num(m, key), rows(m["above"], key), rows(m["below"], key))
    }
    private fun num(m: Map<*, *>, key: String) = (m[key] as? Number)?.toDouble() ?: 0.0
    private fun rows(v: Any?, key: String): List<RankRow> =
            (v as? List<*>)?.mapNotNull { e ->
                val m = e as? Map<*, *> ?: return@mapNotNull null
                // Rows without a uid are dropped. Unknown faces fall back to "face_c0", names are
                // cut to 40 characters and levels are clamped.
                val uid = (m["uid"] as? String)?.takeUnless { it.isBlank() } ?: return@mapNotNull null
                val face = (m["face"] as? String)?.takeIf { it in Profile.FACES } ?: "face_c0"
                val cc = (m["cc"] as? String)
                        ?.takeIf { it.length == 2 && it.all { c -> c in 'A'..'Z' } } ?: ""
                RankRow(uid, (m["name"] as? String)?.take(40) ?: "", face,
                        num(m, "level").toInt().coerceIn(1, Content.maxLevel), cc,
                        m["pass"] == true, num(m, key))
            } ?: emptyList()

    /** Runs on the game thread when there is one, then bumps the version. */
    private fun ui(action: () -> Unit) {
        // With no game app running, the action runs inline. The version is bumped after the action
        // so that readers see the change.
        val app: Application? = Gdx.app
        if (app != null) {
            app.postRunnable { action(); version++ }
            return
        }
        action()
        version++
    }

    // ─── Leaderboard panel ───────────────────────────────────────────────
    var levelTop = ArrayList<RankRow>()
    var weekTop = ArrayList<RankRow>()
    /** Population of each board, as counted by the server. */
    var levelOf = 0
    var weekOf = 0
    var weekTopWeek = -1
    private var lastBoards = 0L
    private var lastList = 0L

    // ─── Scoped list ─────────────────────────────────────────────────────
    var list = ArrayList<RankRow>()
    var listFor = ""

    /** For "friends", reads each friend's own row and merges them. */
    fun loadList(farm: Farm, board: String, cc: String, force: Boolean = false) {
        val backend = backend ?: return
        val key = "$board:$cc"
        val now = System.currentTimeMillis()
        if (!force && listFor == key && now - lastList < 5 * 60_000L) return
        lastList = now
        if (listFor != key) { list.clear(); listFor = key }
        val week = week(serverNow())
        val field = if (board == "level") "s" else "pts"
        if (cc == "friends") {
            val ids = (Social.friends.map { it.uid } + listOfNotNull(me)).distinct()
            val result = ArrayList<RankRow>()
            var pending = ids.size
            // With no ids nothing is fetched, and any list left from the same key is kept.
            if (pending == 0) return
            for (id in ids) backend.get(
                    if (board == "level") "rankLevels/$id" else "rankWeeks/${week}_$id") { data ->
                ui {
                    if (data != null) rows(listOf(data), field).firstOrNull()?.let { result.add(it) }
                    // The countdown runs on the game thread, and replies with no data still count.
                    // Results are dropped if the scope changed before the last reply.
                    if (--pending == 0 && listFor == key) {
                        list = ArrayList(result.sortedByDescending { it.score })
                    }
                }
            }
            return
        }
        // Verified rows of one country, best first.
        val filters = if (board == "level")
            listOf(Triple("v", "==", true), Triple("cc", "==", cc))
        else listOf(Triple("week", "==", week), Triple("v", "==", true),
                Triple("cc", "==", cc))
        backend.query(if (board == "level") "rankLevels" else "rankWeeks",
                filters, field, true, COUNTRY_TOP) { found ->
            ui {
                if (listFor == key) {
                    list = ArrayList(rows(found.map { it.second }, field).sortedByDescending { it.score })
                }
            }
        }
    }

    fun loadBoards(force: Boolean = false) {
        val backend = backend ?: return
        val now = System.currentTimeMillis()
        if (!force && now - lastBoards < 5 * 60_000L) return
        lastBoards = now
        backend.get("rankBoards/level") { data ->
            ui {
                if (data != null) {
                    levelTop = ArrayList(rows(data["top"], "s"))
                    levelOf = num(data, "n").toInt()
                }
            }
        }
        val w = week(serverNow())
        backend.get("rankBoards/w$w") { data ->
            ui {
                // Unlike the level board, an absent week board still replaces the old rows, with
                // an empty list and a count of 0.
                weekTop = ArrayList(rows(data?.get("top"), "pts"))
                weekOf = num(data ?: emptyMap<String, Any?>(), "n").toInt()
                weekTopWeek = w
            }
        }
    }

    /** Fewest weekly points that can win a prize. */
    const val MIN_PRIZE_PTS = 100
    /** Share of the field that each band covers, best first. */
    val BANDS = floatArrayOf(0.01f, 0.05f, 0.2f, 0.5f)
    val BAND_NAMES = listOf("diamond", "gold", "silver", "bronze")
    val BAND_TINT = listOf(Color.valueOf("8fe3ff"), Color.valueOf("ffd23f"),
                           Color.valueOf("d6dde4"), Color.valueOf("e09a5a"))
    val TROPHIES = listOf("trophy_gold", "trophy_silver", "trophy_bronze")
    /** Cash for the top three places. */
    val TOP_CASH = intArrayOf(30, 20, 15)
    val BAND_CASH = intArrayOf(10, 6, 3, 0)
    /** Barn tools handed out per band. */
    val BAND_TOOLS = intArrayOf(2, 1, 0, 0)
    const val MAX_COINS = 2500

    /**
     * A band is only valid for the week just ended.
     */
    fun myBand(): Int = home?.rank?.takeIf { it.bandWeek == week(serverNow()) - 1 }?.band ?: -1

    /** Percentile of a place in a population, from 1 to 100. */
    fun share(place: Int, population: Int): Int =
            if (population <= 0) 100 else maxOf(1, ceil(place * 100.0 / population).toInt()).coerceAtMost(100)

    /** Band index for a standing. */
    fun bandOf(place: Int, population: Int): Int {
        if (place <= 0 || population <= 0) return -1
        // With 250 players the cuts are places 3, 13, 50 and 125; place 126 gets no band.
        BANDS.forEachIndexed { i, cut -> if (place <= ceil((population * cut).toDouble())) return i }
        return -1
    }

    fun levelText(score: Double): String {
        // Reads the score as level × 1e9 plus progress in millionths. For example, 12e9 + 450_000
        // shows level 12 at 45%.
        val level = (score / 1e9).toInt().coerceIn(1, Content.maxLevel)
        val rest = score - level * 1e9
        // Only a max-level score can carry a remainder of a million or more.
        if (level >= Content.maxLevel && rest >= 1e6) {
            return I18n.f("rank.level_plus", level, (rest / 1e6).toInt())
        }
        return I18n.f("rank.level_pct", level, (rest / 10000.0).toInt().coerceIn(0, 99))
    }

    /** Progress into the current level, in millionths. */
    fun progress(farm: Farm): Int {
        val need = Content.levelXp(farm.level).coerceAtLeast(1)
        val into = (farm.xp - Content.xpAt(farm.level)).coerceAtLeast(0)
        // Example: need 2000, into 500 gives 250_000. Below max level the cap of 999_999 keeps
        // progress from spilling into the level digits; at max level the extra room shows XP past
        // the top.
        return (into * 1_000_000L / need)
                .coerceIn(0L, if (farm.level < Content.maxLevel) 999_999L else 999_999_999L).toInt()
    }

    fun prizeFor(week: Int, place: Int, population: Int, pts: Int, cuts: List<Int>): RankPrize? {
        if (pts < MIN_PRIZE_PTS) return null
        // Walk the server's own cutoffs, best band first.
        val band = cuts.indexOfFirst { pts >= it }
        if (band !in BAND_NAMES.indices) return null
        // The top three always get band 0's tools, a trophy and band index 0, whatever their
        // cutoff band.
        if (place in 1..3) {
            return RankPrize(week, place, population, 0, pts, TOP_CASH[place - 1],
                    BAND_TOOLS[0], 0, TROPHIES[place - 1])
        }
        // Coins go only to the last band: half the points, capped. 800 pts gives 400 coins; 6000
        // gives 2500.
        val coins = if (band == 3) minOf(pts / 2, MAX_COINS) else 0
        return RankPrize(week, place, population, band, pts, BAND_CASH[band],
                BAND_TOOLS[band], coins, null)
    }

    /** Pays out a prize once per week; returns the tools handed out, or null if already taken. */
    fun claim(farm: Farm, p: RankPrize): Map<String, Int>? {
        val r = farm.rank
        // taken is a set, so a second claim for the same week fails and only clears the prize.
        if (!r.taken.add(p.week)) {
            prize = null
            version++
            return null
        }
        // Keep only the most recent claimed weeks.
        while (r.taken.size > RankBook.KEEP_TAKEN) r.taken.remove(r.taken.first())
        farm.earnCash(p.cash, "rank_week")
        farm.coins += p.coins
        val tools = HashMap<String, Int>()
        repeat(p.tools) {
            val tool = Content.barnTools[farm.rnd.nextInt(Content.barnTools.size)]
            farm.add(tool, 1)
            tools[tool] = (tools[tool] ?: 0) + 1
        }
        // A decor only counts when it names a known building.
        p.decor?.takeIf { Content.buildings.containsKey(it) }?.let { decor ->
            farm.freeBuilds[decor] = (farm.freeBuilds[decor] ?: 0) + 1
        }
        Track.ev("rank_prize", "band" to p.band, "place" to p.place, "pts" to p.pts)
        prize = null
        version++
        return tools
    }

    /** Reports a row to the server; onDone gets whether the write went through. */
    fun report(farm: Farm, r: RankRow, onDone: (Boolean) -> Unit) {
        val backend = backend ?: run { onDone(false); return }
        val me = me ?: run { onDone(false); return }
        // Reporting one's own row is refused.
        if (r.uid == me) { onDone(false); return }
        farm.rank.reported.add(r.uid)
        while (farm.rank.reported.size > RankBook.MAX_REPORTED) {
            farm.rank.reported.remove(farm.rank.reported.first())
        }
        backend.put("rankReports/${me}_${r.uid}",
                mapOf("by" to me, "uid" to r.uid, "at" to backend.serverTime), false) { ok ->
            ui { onDone(ok) }
        }
        Track.ev("rank_report")
    }

    var prize: RankPrize? = null
    private var lastPrize = 0L
    /** True when a prize is waiting to be claimed. */
    fun attention(farm: Farm) = available(farm) && prize != null

    /** Looks up last week's closed board and works out this player's prize. */
    fun checkPrize(farm: Farm, force: Boolean = false) {
        val backend = backend ?: return
        val me = me ?: return
        val now = System.currentTimeMillis()
        if (!force && now - lastPrize < 10 * 60_000L) return
        lastPrize = now
        val week = week(serverNow()) - 1
        // The week is already claimed, so any prize still shown for it is cleared on the game
        // thread.
        if (week in farm.rank.taken) { if (prize?.week == week) ui { prize = null }; return }
        backend.get("rankBoards/w$week") { board ->
            if (board != null && board["closed"] == true) {
                backend.get("rankWeeks/${week}_$me") { mine ->
                    val pts = if (mine != null) num(mine, "pts").toInt() else 0
                    val verified = mine?.get("v") == true
                    val top = rows(board["top"], "pts")
                    val cuts = (board["cuts"] as? List<*>)?.map { (it as? Number)?.toInt() ?: 0 } ?: emptyList()
                    val population = num(board, "n").toInt()
                    // A player counts as ranked if the top list covers the whole field or they
                    // score at least its last row. Ties share a place, because only strictly
                    // higher scores are counted.
                    val ranked = top.size >= population || (top.isNotEmpty() && pts >= top.last().score)
                    var place = 0
                    if (verified && ranked) place = top.count { it.score > pts } + 1
                    ui {
                        val p = if (verified) prizeFor(week, place, population, pts, cuts) else null
                        farm.rank.band = p?.band ?: -1
                        farm.rank.bandWeek = week
                        // taken is checked again here because a claim may have landed while the
                        // board was being fetched.
                        prize = if (week !in farm.rank.taken) p else null
                    }
                }
            }
        }
    }

    fun serverNow(): Long = System.currentTimeMillis() + skew
}
