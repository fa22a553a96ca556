package com.zalrezo

import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.JsonWriter
import java.util.TimeZone
import kotlin.math.min

/**
 * The match-3 minigame. It tracks level progress, lives that refill on a
 * wall-clock timer, the boosters kept in the shed, and the rewards paid for
 * wins.
 */
class Harvest(private val f: Farm) {

    companion object {
        const val LIVES = 5
        /** Time to regain one life. */
        var LIFE_MS = 30 * 60_000L
        /** Cash price of an instant lives refill. */
        const val REFILL_CASH = 9
        /** Cash worth of a paid win, scaled by the level's difficulty. */
        var WIN_CASH = 1.5f
        /** Daily cap on wins that pay coins. Later wins still count. */
        var paidWins = 10
        /** Farm level that opens the minigame. */
        const val UNLOCK = 10
        const val BOOTH = "game_booth"
        /** Cash price of each further continue on the same board; the last step repeats. */
        val CONTINUE_CASH = intArrayOf(6, 12, 20)
        /** Cash worth of each move left on a win (up to 15 moves). */
        const val RUSH_CASH = 0.10f
        /** Interstitial pacing: none before INTER_FROM plays, then at most one
         * every interEvery attempts and interGapMs apart. */
        var interOn = true
        var interEvery = 3
        const val INTER_FROM = 6
        var interGapMs = 3 * 60_000L
        /** Shed boosters: used on the board, or picked before a level to start
         * it with a special. */
        val IN_LEVEL = listOf("shovel", "rake", "fork", "scarecrow")
        val PRE = listOf("pre_tractor", "pre_pumpkin", "pre_sunflower")
        val ALL = IN_LEVEL + PRE
        val PRICES = mapOf(
            "shovel" to 3, "rake" to 4, "fork" to 4, "scarecrow" to 2,
            "pre_tractor" to 3, "pre_pumpkin" to 4, "pre_sunflower" to 6,
        )
        /** From which level the shed offers each booster. */
        val SHOWN_AT = mapOf(
            "shovel" to 6, "pre_tractor" to 8, "rake" to 11, "pre_pumpkin" to 13,
            "fork" to 16, "scarecrow" to 21, "pre_sunflower" to 23,
        )
    }

    /** Current level. */
    var level = 1
    var lives = LIVES
    /** Wall-clock ms the life timer counts from; 0 when lives are full. */
    var lifeAt = 0L
    /** Wins in a row without a fail (drives the start specials). */
    var streak = 0
    var paidDay = -1L
    var paidToday = 0          // paid wins accepted today
    var fails = 0              // consecutive fails on the current level (rescue ramp)
    var continues = 0          // continues bought on the current board (price steps with each)
    var introduced = false     // the intro has been seen
    var sinceAd = 0            // attempts since the last interstitial
    var wins = 0
    var played = 0
    var hallAt = 0L            // when the player last visited the hall (badge)
    var refilledAt = 0L        // when the timer last filled the lives up (badge)
    /**
     * Index of the local calendar day: the zone offset for that instant is added before dividing
     * by a day's ms.
     */
    private fun day(ms: Long) = (ms + TimeZone.getDefault().getOffset(ms)) / 86_400_000L

    fun levelDef(n: Int = level): M3Level = M3Levels.get(n)

    /** Saved board of an unfinished level, resumed by startBoard. */
    var board: String? = null
    var boardLevel = 0

    val boosters = HashMap<String, Int>()
    val tried = HashSet<String>()        // boosters already handed out once

    fun open(): Boolean = f.level >= UNLOCK
    fun count(b: String) = boosters[b] ?: 0
    /**
     * Unlisted boosters cost 5.
     */
    fun price(b: String) = PRICES[b] ?: 5

    /** Boosters the shed offers at level n. */
    fun shown(n: Int = level): List<String> = ALL.filter { n >= (SHOWN_AT[it] ?: 1) }

    /** Gives 2 of every shown booster that was never handed out before and
     * returns those boosters. */
    fun handOut(): List<String> {
        val g = shown().filter { it !in tried }
        // Recorded in tried, which is saved, so each booster is handed out once at most.
        for (b in g) { tried += b; boosters[b] = count(b) + 2 }
        return g
    }

    /** Whether an interstitial may be shown now, given when the last ad ran. */
    fun interstitialDue(now: Long, lastAd: Long): Boolean =
        interOn && played >= INTER_FROM &&
            sinceAd >= interEvery && now - lastAd >= interGapMs
    fun interstitialShown() { sinceAd = 0 }

    // --- lives ---------------------------------------------------------------
    /** Effective lives + timer state. Regenerates by wall time and starts the
     * timer if it wasn't running. */
    fun livesAt(now: Long): Int {
        if (lives >= LIVES) return LIVES
        // Below the maximum with no timer running, the timer starts at this call and no life is
        // granted yet.
        if (lifeAt <= 0) { lifeAt = now; return lives }
        var g = ((now - lifeAt) / LIFE_MS).toInt()
        // A clock set backwards gives a negative count; clamping keeps lives from ever dropping
        // here.
        if (g < 0) g = 0
        if (g > 0) {
            // Stamps the exact moment the last missing life arrived, not now. For example, with 3
            // lives, lifeAt at 0 and 30-minute lives, a call at 75 min gives g = 2 and sets
            // refilledAt to 60 min.
            if (lives + g >= LIVES) refilledAt = lifeAt + (LIVES - lives) * LIFE_MS
            lives = min(LIVES, lives + g)
            // Advances by whole periods only, so the partial period carries over. With 2 lives and
            // the same call at 75 min, lives become 4, lifeAt becomes 60 min, and the next life is
            // due at 90 min.
            lifeAt = if (lives >= LIVES) 0L else lifeAt + g * LIFE_MS
        }
        return lives
    }

    /** Badge when lives are full and they either filled up since the last hall
     * visit or that visit was on another day. */
    fun badge(now: Long): Boolean =
        open() && livesAt(now) >= LIVES &&
            (refilledAt > hallAt || day(hallAt) != day(now))

    fun nextLifeIn(now: Long): Long {
        if (livesAt(now) >= LIVES) return 0L
        // Never negative after livesAt. It can exceed LIFE_MS if the clock went back.
        return (lifeAt + LIFE_MS - now).coerceAtLeast(0L)
    }

    /** Refill lives for cash right now. False if full or broke. */
    fun refill(now: Long): Boolean {
        if (livesAt(now) >= LIVES || f.cash < REFILL_CASH) return false
        f.payCash(REFILL_CASH, "m3_lives")
        // lifeAt 0 marks the timer as stopped.
        lives = LIVES; lifeAt = 0L
        Track.ev("m3_lives_refill", "how" to "cash")
        return true
    }

    /** One life for a watched video. */
    fun lifeForVideo(now: Long) {
        // Settles regeneration first so the video life adds to the current count.
        livesAt(now)
        lives = min(LIVES, lives + 1)
        if (lives >= LIVES) lifeAt = 0L
        f.bump("ad_m3_life")
        Track.ev("m3_lives_refill", "how" to "video")
    }

    // --- board ---------------------------------------------------------------
    /** Start (or resume) the board of the current level. Null when out of
     * lives. */
    fun startBoard(now: Long): M3Board? {
        if (livesAt(now) <= 0) return null
        val def = levelDef()
        val seed = level * 7919L xor now
        // Stuck on a level: ease the board a little more with each extra fail, up to 0.35.
        val help = if (fails >= 3) min(0.35f, 0.1f * (fails - 2)) else 0f
        val b = M3Board(def, seed, help)
        val saved = board
        // A saved board is resumed only for the same level and only if it restores. A resume does
        // not count as a new play.
        if (saved != null && boardLevel == level && b.restore(saved)) return b
        // A fresh board resets continues and counts as a play.
        board = null; continues = 0; played++
        Track.ev("m3_start", "level" to level, "lives" to lives, "streak" to streak)
        return b
    }

    /** Specials the board opens with: streak bonuses plus the picked
     * pre-boosters (those are spent here). */
    fun startSpecials(picked: List<String>): List<M3Kind> = buildList {
        if (streak >= 2) add(M3Kind.TRACTOR_H)
        if (streak >= 4) add(M3Kind.PUMPKIN)
        // use spends the booster. A pick that is out of stock adds nothing.
        for (p in picked) if (use(p)) add(when (p) {
            "pre_tractor" -> M3Kind.TRACTOR_V
            "pre_pumpkin" -> M3Kind.PUMPKIN
            else -> M3Kind.SUNFLOWER
        })
    }

    /** Places the game booth once the minigame is open. */
    fun tendBooth() {
        // Does nothing before unlock or once a booth exists.
        if (!open() || f.find(BOOTH) != null) return
        val def = Content.buildings[BOOTH] ?: return
        val spot = f.events.workshopSpot(def) ?: return
        val (x, y) = spot
        f.place(BOOTH, x, y)
        Track.ev("m3_booth_up", "x" to x, "y" to y)
    }

    /** Buy one booster for cash. False if broke. */
    fun buy(b: String): Boolean {
        val p = price(b)
        if (f.cash < p) return false
        f.payCash(p, "m3_$b")
        boosters[b] = count(b) + 1
        return true
    }

    /** Videos worth a booster's price. */
    fun videos(b: String) = f.videosFor(price(b))

    fun boosterForVideo(b: String) { boosters[b] = count(b) + 1; f.bump("ad_m3_booster") }

    /** Lose a life. With full lives the timer starts now. */
    private fun loseLife(now: Long) {
        // Applies any pending regeneration before a life is taken.
        livesAt(now)
        // Full lives leave lifeAt at 0. Setting it before the decrement makes regeneration count
        // from this loss rather than from the next livesAt call.
        if (lives >= LIVES) lifeAt = now
        lives = (lives - 1).coerceAtLeast(0)
    }

    /** Level failed or quit: costs a life and drops the board. */
    fun lose(now: Long, quit: Boolean, score: Int) {
        loseLife(now)
        streak = 0
        fails++
        board = null; continues = 0
        sinceAd++
        Track.ev(if (quit) "m3_quit" else "m3_fail", "level" to level,
            "left" to score, "fails" to fails)
    }

    /** Cash price of the next continue on this board. */
    fun continuePrice() = CONTINUE_CASH[continues.coerceAtMost(CONTINUE_CASH.size - 1)]
    /** Videos a continue asks for; only the first continue can be watched for. */
    fun continueVideos() = if (continues == 0) f.videosFor(continuePrice()) else 0

    /** The continue was paid (cash) or its videos finished: the same board
     * carries on. */
    fun buyContinue(how: String): Boolean {
        if (how == "cash") {
            val c = continuePrice()
            if (f.cash < c) return false
            f.payCash(c, "m3_moves")
        } else f.bump("ad_m3_moves")
        // Counts video continues too, so the next one after a watched continue is charged at the
        // second price.
        continues++
        Track.ev("m3_continue", "level" to level, "how" to how, "n" to continues)
        return true
    }

    class Win(val level: Int, val coins: Int, val rushCoins: Int, val paid: Boolean,
              val chest: Farm.Prize?, val chestBoosters: Map<String, Int>)

    /** Level won: pays coins while under the daily cap; every 10th level also
     * opens a chest with a prize and boosters. */
    fun win(now: Long, moves: Int): Win {
        /**
         * Holds the level just beaten, because the level is incremented near the end.
         */
        val beaten = level
        val def = levelDef(beaten)
        val d = Market.localDay(now)
        /**
         * The paid-win counter restarts on the first win of a new day value.
         */
        if (paidDay != d) { paidDay = d; paidToday = 0 }
        val paid = paidToday < paidWins
        // Payout by the level's difficulty.
        val hardFactor = when (def.hard) { 1 -> 1.5f; 2 -> 2f; 3 -> 0.7f; else -> 1f }
        val coins = if (paid) f.coinsWorth(WIN_CASH * hardFactor) else 0
        /**
         * Moves are capped at 15, so this is at most 1.5 cash worth. For example, 8 moves left
         * gives 0.8.
         */
        val rushCoins = if (paid && moves > 0) f.coinsWorth(RUSH_CASH * moves.coerceAtMost(15)) else 0
        if (paid) { paidToday++; f.coins += coins + rushCoins
            Track.ev("m3_coins", "coins" to coins + rushCoins) }
        var chest: Farm.Prize? = null
        /**
         * Keeps booking order and merges repeats into one count.
         */
        val chestBookings = LinkedHashMap<String, Int>()
        if (beaten % 10 == 0) {
            val bigChest = beaten % 20 == 0        // every other chest is the bigger one
            chest = Farm.Prize(
                f.coinsWorth(if (bigChest) 8f else 4f),
                item = f.neededTool(Content.barnTools + Content.landTools),
                qty = if (bigChest) 2 else 1,
            )
            f.coins += chest.coins
            chest.item?.let { f.add(it, chest.qty) }
            // From the boosters shown at this level, rotated by level.
            val pool = ALL.filter { b -> b in shown(beaten) }
            val bookings = if (bigChest) 3 else 2
            for (i in 0 until bookings) {
                // Level 20 shows shovel, rake, fork, pre_tractor and pre_pumpkin. Three bookings
                // take indices 2, 3 and 4: fork, pre_tractor, pre_pumpkin. Every multiple of 10
                // shows at least shovel and pre_tractor, so the pool is never empty.
                val b = pool[(beaten / 10 + i) % pool.size]
                chestBookings[b] = (chestBookings[b] ?: 0) + 1
            }
            for ((b, c) in chestBookings) boosters[b] = (boosters[b] ?: 0) + c
        }
        /**
         * Both wins and losses advance sinceAd, so interstitial pacing counts attempts.
         */
        level++; streak++; wins++; fails = 0; board = null; continues = 0; sinceAd++
        f.bump("m3_wins")
        Track.ev("m3_win", "level" to beaten,
            "moves_left" to moves,
            "paid" to if (paid) 1 else 0,
            "streak" to streak)
        return Win(beaten, coins, rushCoins, paid, chest, chestBookings)
    }

    /** Coins for the win video: half the win's pay, at least a video's worth. */
    fun winVideoCoins(w: Win): Int =
        if (w.paid) f.roundCoins((w.coins + w.rushCoins) * 0.5f).coerceAtLeast(f.videoCoins())
        else f.videoCoins()

    /** Bonus coins for watching a video after a win. */
    fun winVideo(w: Win) {
        val c = winVideoCoins(w)
        f.coins += c
        f.bump("ad_m3_win")
        Track.ev("m3_win_video", "coins" to c)
    }

    /** Save the board to resume it later. */
    fun keep(b: M3Board) { board = b.write(); boardLevel = level }

    /** Spend one booster. */
    fun use(b: String): Boolean {
        val n = count(b); if (n <= 0) return false
        // Removes the entry at zero, so use never leaves a zero count in the shed.
        if (n == 1) boosters.remove(b) else boosters[b] = n - 1
        Track.ev("m3_booster", "id" to b, "level" to level)
        return true
    }

    // --- save ----------------------------------------------------------------
    fun read(v: JsonValue?) {
        if (v == null) return
        level = v.getInt("level", 1).coerceAtLeast(1)
        // Clamped to 0..LIVES whatever the save holds.
        lives = v.getInt("lives", LIVES).coerceIn(0, LIVES)
        lifeAt = v.getLong("lifeAt", 0L)
        streak = v.getInt("streak", 0)
        paidDay = v.getLong("paidDay", -1L)
        paidToday = v.getInt("paidToday", 0)
        fails = v.getInt("fails", 0)
        continues = v.getInt("continues", 0)
        introduced = v.getBoolean("intro", false)
        sinceAd = v.getInt("sinceAd", 0)
        wins = v.getInt("wins", 0); played = v.getInt("played", 0)
        hallAt = v.getLong("hallAt", 0L)
        refilledAt = v.getLong("refilledAt", 0L)
        board = v.getString("board", null)
        boardLevel = v.getInt("boardLevel", 0)
        boosters.clear()
        // Only known booster ids are loaded, with counts clamped to 0..999.
        v.get("shed")?.let { for (e in it) if (e.name in PRICES) boosters[e.name] = e.asInt().coerceIn(0, 999) }
        tried.clear()
        v.get("tried")?.let { for (e in it) tried += e.asString() }
    }

    fun write(w: JsonWriter) {
        w.`object`("m3")
        w.set("level", level); w.set("lives", lives); w.set("lifeAt", lifeAt)
        w.set("streak", streak)
        w.set("paidDay", paidDay)
        w.set("paidToday", paidToday)
        w.set("fails", fails)
        w.set("continues", continues)
        w.set("intro", introduced)
        w.set("sinceAd", sinceAd)
        w.set("wins", wins); w.set("played", played)
        w.set("hallAt", hallAt)
        w.set("refilledAt", refilledAt)
        // Both keys are written only while a board is saved. Reading falls back to no board and
        // level 0.
        board?.let { w.set("board", it); w.set("boardLevel", boardLevel) }
        w.`object`("shed"); for ((b, n) in boosters) w.set(b, n); w.pop()
        w.array("tried"); for (b in tried) w.value(b); w.pop()
        w.pop()
    }
}
