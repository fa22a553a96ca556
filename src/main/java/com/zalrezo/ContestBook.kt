package com.zalrezo

import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.JsonWriter
import kotlin.math.max

/** Vote and prize-claim memory for the monthly contest. */
class ContestBook {
  // Votes are rationed daily: 5 to spend each day.
  var votesToday: Int = 0
  var enteredMonth: Int = -1 // month we submitted an entry for
  var voteDay: Long = -1     // day the count is for
  var votedMonth: Int = -1   // month the voted list is for
  val voted: LinkedHashSet<String> = LinkedHashSet() // uids voted for this month
  val prizesTaken: LinkedHashSet<String> = LinkedHashSet() // claimed prize keys, newest last

  companion object {
    const val MAX_VOTED = 200
    const val KEEP_TAKEN = 24
  }

  /** Records a vote for [uid] at [now]. */
  fun cast(uid: String, now: Long) {
    val day = Contest.day(now)
    // A new day resets the count before this vote is added.
    if (day != voteDay) { voteDay = day; votesToday = 0 }
    // No limit is checked here; votesLeft clamps an overspent count at zero.
    votesToday++
    val m = Contest.month(now)
    // A new month clears the list, so votedFor only matches this month's votes.
    if (m != votedMonth) { votedMonth = m; voted.clear() }
    voted.add(uid)
  }

  /**
   * Checks the month too, since the set is only cleared on the next cast.
   */
  fun votedFor(uid: String, now: Long): Boolean =
    votedMonth == Contest.month(now) && uid in voted

  /** Votes left today at [now]: Contest.VOTES_A_DAY on a fresh day, else the daily count down. */
  fun votesLeft(now: Long): Int =
    if (Contest.day(now) != voteDay) Contest.VOTES_A_DAY
    else max(0, Contest.VOTES_A_DAY - votesToday)

  /** Loads saved state; the voted and taken sets are added to, not replaced. */
  fun read(j: JsonValue?) {
    if (j == null) return
    enteredMonth = j.getInt("entered", -1)
    voteDay = j.getLong("vday", -1L)
    votesToday = j.getInt("vtoday", 0)
    votedMonth = j.getInt("vmonth", -1)
    // Capped at MAX_VOTED on load only; cast adds past it.
    j.get("voted")?.forEachChild { v ->
      if (voted.size < MAX_VOTED) voted.add(v.asString())
    }
    j.get("taken")?.forEachChild { v ->
      prizesTaken.add(v.asString())
    }
    // Keep only the newest KEEP_TAKEN claims.
    while (prizesTaken.size > KEEP_TAKEN) prizesTaken.remove(prizesTaken.first())
  }

  fun write(w: JsonWriter) {
    w.`object`("contest")
    w.set("entered", enteredMonth)
    w.set("vday", voteDay)
    w.set("vtoday", votesToday)
    w.set("vmonth", votedMonth)
    w.array("voted"); for (v in voted) w.value(v); w.pop()
    w.array("taken"); for (t in prizesTaken) w.value(t); w.pop()
    w.pop()
  }
}
