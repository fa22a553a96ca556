/*
 * Runs a monthly town contest on a cloud backend. Eligible players submit a zipped snapshot of
 * their town, keyed by UTC month and uid. They then draw a small random ballot of other entries
 * and vote on those whose towns they have visited. Last month's closed results and any unclaimed
 * prizes are read back later. Every cloud callback is handed to the UI thread through postToUi,
 * which bumps version after each one. ballot, winners, prizes and visited are shared mutable state
 * owned here: reset clears all of it, while forget keeps the ballot and winners.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import java.util.Calendar
import java.util.Collections
import java.util.TimeZone
import kotlin.math.max

object Contest {

  const val LEVEL = 20
  const val MIN_BALLOTS = 5

  const val MAX_CASH = 100

  const val VOTES_A_DAY = 5
  const val BALLOT = 3

  const val MAX_TOWN = 600_000

  const val DAY = 24L * 60 * 60 * 1000
  private const val PAGE = 12

  var on = false
  var version = 0
    private set

  val THEMES = "future flowers green parks farm sea festival water old_town cosy city lights".split(' ')

  //  Decor items that a prize may grant.
  val TROPHIES = listOf("trophy_gold", "trophy_silver", "trophy_bronze", "contest_rosette")

  /**
   * mod keeps the index in range even for a negative month, so -1 gives index 11, "lights".
   */
  fun theme(month: Int) = THEMES[month.mod(THEMES.size)]

  fun entered(farm: Farm, now: Long) = farm.contest.enteredMonth == month(now)

  //  Month index in UTC: year * 12 + month.
  private val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
  /**
   * The one UTC Calendar is shared, so it is locked while its time is set and read back.
   */
  fun month(now: Long) = synchronized(utc) { utc.timeInMillis = now; utc.get(Calendar.YEAR) * 12 + utc.get(Calendar.MONTH) }

  /**
   * floorDiv rounds instants before the epoch down to the earlier day instead of toward zero.
   */
  fun day(now: Long) = Math.floorDiv(now, DAY)
  /**
   * Returns the first UTC millisecond of the following month. clear zeroes the milliseconds, and
   * month 11 becomes year 1, month 0.
   */
  fun monthEnds(month: Int) = synchronized(utc) {
    val next = month + 1
    utc.clear(); utc.set(next.floorDiv(12), next.mod(12), 1, 0, 0, 0); utc.timeInMillis
  }

  fun entryPath(month: Int, uid: String) = "contestEntries/${month}_$uid"

  val ballot = ArrayList<ContestEntry>()
  val winners = ArrayList<ContestEntry>()
  var winnersMonth = -1

  val prizes = ArrayList<ContestPrize>()

  private var lastResults = 0L
  private var lastPrizes = 0L

  fun available(farm: Farm) = on && Cloud.online && farm.level >= LEVEL

  /**
   * True when an unclaimed prize is waiting or the player has not entered this month.
   */
  fun attention(farm: Farm, now: Long) = available(farm) && (prizes.isNotEmpty() || !entered(farm, now))

  /**
   * Also zeroes lastPrizes, so the next pollPrizes is not throttled.
   */
  fun forget() {
    prizes.clear(); visited.clear()
    lastPrizes = 0L
    version++
  }

  internal fun reset() {
    ballot.clear(); winners.clear(); winnersMonth = -1; prizes.clear(); visited.clear()
    lastResults = 0L; lastPrizes = 0L
  }

  //  Entries whose town the player has visited; a vote needs a visit first.
  val visited = HashSet<String>()

  fun enter(farm: Farm, done: (Boolean) -> Unit) {
    val uid = Cloud.uid
    val cloud = Cloud.backend
    // Fails without any cloud call when signed out, offline or under LEVEL.
    if (uid == null || cloud == null || !available(farm)) return done(false)
    val month = month(Clock.now())
    val friends = farm.friends
    // A snapshot failure is swallowed and reported as a refused entry.
    val town = (try { TownSnapshot.zipped(farm) } catch (e: Throwable) { null }) ?: return done(false)
    if (town.size >= MAX_TOWN) return done(false)
    // The path holds one entry per month and uid, so entering again overwrites. "r" stores a
    // random number that loadBallot samples against.
    cloud.put(entryPath(month, uid), mapOf(
        "month" to month.toLong(), "uid" to uid, "name" to friends.name, "face" to friends.face,
        "level" to farm.level.toLong(), "town" to town, "r" to farm.rnd.nextDouble(), "at" to cloud.serverTime), false) { ok ->
      postToUi {
        if (ok) {
          // Read before enteredMonth is overwritten, so tracking can tell a re-entry from a first
          // one.
          val again = farm.contest.enteredMonth == month
          farm.contest.enteredMonth = month
          Track.ev("contest_enter", "theme" to theme(month), "again" to (if (again) 1 else 0), "level" to farm.level)
        }
        done(ok)
      }
    }
  }

  /**
   * Reads up to PAGE entries of this month from a random r upward. If fewer than BALLOT usable
   * ones come back, a second query restarts from r = 0. Both pages merge into one map keyed by
   * uid.
   */
  fun loadBallot(farm: Farm) {
    val uid = Cloud.uid ?: return
    val cloud = Cloud.backend ?: return
    val now = Clock.now()
    val month = month(now)
    val r = farm.rnd.nextDouble()
    val entries = LinkedHashMap<String, ContestEntry>()

    fun take(rows: List<Pair<String, Map<String, Any?>>>) {
      for ((_, data) in rows) {
        val entry = str(data, "uid")
        // Skips blanks, the player's own entry, entries already voted for, other months and
        // duplicates.
        if (entry.isEmpty() || entry == uid) continue
        if (farm.contest.votedFor(entry, now)) continue
        if (readInt(data, "month") != month) continue
        if (entries.containsKey(entry)) continue
        entries[entry] = ContestEntry(entry, str(data, "name").take(40).ifBlank { "?" },
            str(data, "face").let { if (it.startsWith("face_")) it else "face_c0" },
            readInt(data, "level").coerceIn(1, 100))
      }
    }

    cloud.query("contestEntries", listOf(Triple("month", "==", month.toLong()), Triple("r", ">=", r)),
        "r", false, PAGE) { rows ->
      take(rows)
      if (entries.size >= BALLOT) postToUi { fill(entries.values) }
      else cloud.query("contestEntries", listOf(Triple("month", "==", month.toLong()), Triple("r", ">=", 0.0)),
          "r", false, PAGE) { rows2 ->
        take(rows2)
        postToUi { fill(entries.values) }
      }
    }
  }

  private fun fill(entries: Collection<ContestEntry>) {
    ballot.clear()
    // Shuffles a copy and keeps at most BALLOT entries; fewer entries give a shorter ballot.
    ballot.addAll(entries.toMutableList().apply { Collections.shuffle(this) }.take(BALLOT))
  }

  /**
   * Answers "visit", "voted" or "none" when a rule blocks the vote, "error" when offline or the
   * write fails, and "ok" otherwise.
   */
  fun vote(farm: Farm, entry: ContestEntry, done: (String) -> Unit) {
    val uid = Cloud.uid ?: return done("error")
    val cloud = Cloud.backend ?: return done("error")
    if (!available(farm)) return done("error")
    val now = Clock.now()
    val contest = farm.contest
    if (entry.uid !in visited) return done("visit")
    if (contest.votedFor(entry.uid, now)) return done("voted")
    if (contest.votesLeft(now) <= 0) return done("none")

    val month = month(now)
    val day = day(now)
    // k counts today's votes and restarts at 0 on a new day. The third vote of a day uses k = 2,
    // so each vote gets its own document.
    val k = if (contest.voteDay == day) contest.votesToday else 0

    cloud.put("contestVotes/${month}_${uid}_${day}_$k", mapOf(
        "month" to month.toLong(), "voter" to uid, "entry" to entry.uid, "day" to day, "k" to k.toLong(), "at" to cloud.serverTime), false) { ok ->
      postToUi {
        if (ok) {
          // The vote is only recorded locally once the cloud write has succeeded.
          contest.cast(entry.uid, Clock.now())
          ballot.removeAll { it.uid == entry.uid }
          Track.ev("contest_vote", "theme" to theme(month), "left" to contest.votesLeft(Clock.now()))
        }
        done(if (ok) "ok" else "error")
      }
    }
  }

  fun loadResults(force: Boolean = false) {
    val cloud = Cloud.backend ?: return
    // Skipped if run within the last ten minutes, unless forced.
    if (!force && System.currentTimeMillis() - lastResults < 10 * 60_000) return
    lastResults = System.currentTimeMillis()
    // Results are always read for the month before the current one.
    val month = month(Clock.now()) - 1
    cloud.get("contest/$month") { results ->
      val top = (results?.get("top") as? List<*>)?.mapNotNull { it as? Map<String, Any?> } ?: emptyList()
      postToUi {
        winners.clear()
        // winners stays empty until the month is marked closed.
        if (results?.get("closed") == true) {
          winnersMonth = month
          for (winner in top.take(3)) {
            // A top row without a uid is dropped, so fewer than three winners can appear.
            val uid = str(winner, "uid").takeUnless { it.isEmpty() } ?: continue
            winners += ContestEntry(uid, str(winner, "name").take(40).ifBlank { "?" },
                str(winner, "face").let { if (it.startsWith("face_")) it else "face_c0" },
                readInt(winner, "level").coerceIn(1, 100), max(0, readInt(winner, "votes")))
          }
        }
      }
    }
  }

  fun loadTown(month: Int, entry: String, done: (Farm?) -> Unit) {
    val cloud = Cloud.backend ?: return done(null)
    cloud.get(entryPath(month, entry)) { data ->
      Social.readTownData(data?.get("town") as? ByteArray, done)
    }
  }

  fun pollPrizes(farm: Farm, force: Boolean = false) {
    val uid = Cloud.uid ?: return
    val cloud = Cloud.backend ?: return
    if (!force && System.currentTimeMillis() - lastPrizes < 10 * 60_000) return
    lastPrizes = System.currentTimeMillis()
    // Fetches at most six unclaimed prizes.
    cloud.query("players/$uid/contestPrizes", listOf(Triple("claimed", "==", false)), null, false, 6) { rows ->
      postToUi {
        prizes.clear()
        for ((id, data) in rows) {
          //  Already taken on this device: just mark it claimed in the cloud.
          if (id in farm.contest.prizesTaken) {
            cloud.put("players/$uid/contestPrizes/$id", mapOf("claimed" to true))
            continue
          }
          // Decor is kept only when it is a listed trophy and a known building; otherwise it is
          // null. Cash is clamped to 0..MAX_CASH.
          val decor = str(data, "decor").takeIf { it in TROPHIES && Content.buildings[it] != null }
          prizes.add(ContestPrize(id, readInt(data, "month"), readInt(data, "rank"), readInt(data, "of"),
              readInt(data, "votes"), readInt(data, "cash").coerceIn(0, MAX_CASH), decor))
        }
      }
    }
  }

  /**
   * Returns false and drops the prize if its id was already taken, so it is never granted twice.
   */
  fun claim(farm: Farm, prize: ContestPrize): Boolean {
    if (prize.id in farm.contest.prizesTaken) {
      prizes.remove(prize)
      return false
    }
    farm.contest.prizesTaken.add(prize.id)
    // Keeps at most 24 ids, dropping the earliest in iteration order.
    while (farm.contest.prizesTaken.size > 24) farm.contest.prizesTaken.remove(farm.contest.prizesTaken.first())
    farm.earnCash(prize.cash, "contest")
    prize.decor?.let { farm.freeBuilds[it] = (farm.freeBuilds[it] ?: 0) + 1 }
    prizes.remove(prize)
    version++
    Track.ev("contest_prize", "rank" to prize.rank, "of" to prize.of, "cash" to prize.cash)
    // The cloud is marked after the local grant. If this write fails, pollPrizes finds the id in
    // prizesTaken and marks it again.
    Cloud.uid?.let { user ->
      Cloud.backend?.put("players/$user/contestPrizes/${prize.id}", mapOf("claimed" to true))
    }
    return true
  }

  /**
   * With no Gdx application the callback runs at once on the calling thread. In both cases version
   * is bumped after it.
   */
  private fun postToUi(callback: () -> Unit) {
    val app = Gdx.app
    if (app != null) app.postRunnable {
      callback()
      version++
    }
    else {
      callback()
      version++
    }
  }

  /**
   * A missing or non-numeric value reads as 0.
   */
  private fun readInt(map: Map<String, Any?>, key: String): Int = (map[key] as? Number)?.toInt() ?: 0

  /**
   * A missing or non-string value reads as "".
   */
  private fun str(map: Map<String, Any?>, key: String): String = map[key] as? String ?: ""
}
