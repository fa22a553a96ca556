package com.zalrezo

import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.JsonWriter
import java.util.Calendar

/** Seasonal pass. Deeds around the farm earn points, every [STEP] points reach one of forty
 *  tiers, and each tier pays out once on a free track and once on a premium track. A season
 *  runs for one calendar quarter and everything resets when the next quarter starts. Each
 *  quarter dresses the pass in one of the [THEMES], whose decor pieces are the track's
 *  exclusive rewards. */
class Season(private val farm: Farm) {
  companion object {
    // The farm level at which the pass opens.
    var level = 45
    // Points needed per tier, and how many tiers a season holds.
    const val STEP = 600
    const val TIERS = 40
    // The two premium tiers that pay out the theme's exclusive decor.
    const val PREMIUM_A = 14
    const val PREMIUM_B = 29

    // What each deed is worth, in points. Anything not listed earns nothing.
    val POINTS = mapOf(
      "order" to 10, "crate" to 8, "task" to 15, "chest" to 30, "sale" to 5, "help" to 10,
      "fish" to 3, "club" to 40, "isle" to 4, "mission" to 150
    )

    /** The rotating themes, one per quarter. Picked from the quarter count, so saves never
     *  need to store which theme is live. */
    val THEMES = listOf(
      SeasonTheme("winter", "ice_palace", "snow_globe", "aurora_arch"),
      SeasonTheme("blossom", "flower_carousel", "blossom_swing", "tulip_windmill"),
      SeasonTheme("sunshine", "sunflower_maze", "lolly_fountain", "surf_shack"),
      SeasonTheme("harvest", "pumpkin_carriage", "lantern_tree", "cider_mill")
    )
  }

  // The quarter the pass last ticked in, counted as year * 4 + quarter of the year, so a
  // season rolls over on the calendar no matter how long the game was idle.
  var quarter = -1
  var points = 0
  var freeClaimed = 0L
  var premiumClaimed = 0L
  var premium = false
  private val cal: Calendar = Calendar.getInstance()

  /** Claim one tier. Returns the reward, or null when it was already taken, not reached, or a
   *  premium tier on an account that never bought the pass. Claims are kept as one bit per
   *  tier on each track. */
  fun claim(index: Int, isPremium: Boolean, now: Long): PassReward? {
    // Roll the quarter first, so a claim made after a rollover sees the fresh season and cannot
    // take last quarter's tiers.
    tick(now)
    // tier() is at most TIERS (40), so every bit below fits in the 64-bit claim masks.
    if (index >= tier()) return null
    val bit = 1L shl index
    if (isPremium) {
      // The infix `and` binds tighter than `!=`, so this tests the masked bit.
      if (!premium || premiumClaimed and bit != 0L) return null
      premiumClaimed = premiumClaimed or bit
    } else {
      if (freeClaimed and bit != 0L) return null
      freeClaimed = freeClaimed or bit
    }
    // The bit is already set, so a failure while paying out never lets the same tier pay twice.
    val reward = if (isPremium) premiumReward(index) else freeReward(index)
    farm.coins += reward.coins
    farm.earnCash(reward.cash, if (isPremium) "season_premium" else "season_free")
    if (reward.tool) farm.add(Content.barnTools[farm.rnd.nextInt(Content.barnTools.size)], 1)
    val decor = reward.decor
    // Decor is banked as a stacking free build rather than placed.
    if (decor != null) farm.freeBuilds[decor] = (farm.freeBuilds[decor] ?: 0) + 1
    // The tier is logged one-based.
    Track.ev("season_claim", "tier" to index + 1, "premium" to (if (isPremium) 1 else 0), "theme" to theme().id)
    return reward
  }

  /** Tiers sitting reached but unclaimed, on either track. */
  fun claimable(now: Long): Int {
    // A closed pass returns before tick, so it never resets stored progress.
    if (!open()) return 0
    tick(now); var n = 0
    for (i in 0 until tier()) {
      val bit = 1L shl i
      // Counts tiers, not rewards: a tier open on both tracks counts once.
      if (freeClaimed and bit == 0L || (premium && premiumClaimed and bit == 0L)) n++
    }
    return n
  }

  /** Credit a deed. Cheap to call from every system that wants to move the track along. */
  fun earn(now: Long, what: String, multiplier: Int = 1) {
    if (!open()) return
    // An unlisted deed still rolls the quarter but adds zero.
    tick(now); points += (POINTS[what] ?: 0) * multiplier
  }

  /** Where the current quarter ends, so the board can count down to it. */
  fun ends(now: Long): Long {
    cal.timeInMillis = now
    // Day 1 first, so moving the month from the 31st cannot spill into the month after.
    cal.set(Calendar.DAY_OF_MONTH, 1)
    // Round the month down to the quarter's first month.
    cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 3 * 3)
    // Example: August rounds to July, plus three gives October 1; an October quarter rolls into
    // January of the next year.
    cal.add(Calendar.MONTH, 3)
    // Midnight in the calendar's default time zone.
    cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
    return cal.timeInMillis
  }

  /** Free track: coins on most tiers, cash on every fifth, a coin stack with a barn tool on
   *  every tenth, and the theme's top decor on the last tier. */
  fun freeReward(index: Int): PassReward {
    val lv = farm.level
    return when {
      // Checked before the tenth-tier rule, since index 39 also ends in 9.
      index == TIERS - 1 -> PassReward(decor = theme().top)
      index % 10 == 9 -> PassReward(coins = 200 + lv * 15, tool = true)
      // Example at level 45: index 0 pays 10 * 420 / 10 = 420 coins, index 9 pays 875 coins and a
      // tool.
      index % 5 == 4 -> PassReward(cash = 3)
      else -> PassReward(coins = (index + 10) * (60 + lv * 8) / 10)
    }
  }

  /** Whether the pass is on offer at all yet. */
  fun open(): Boolean = farm.level >= level

  /** Premium track: the theme's two exclusive decor pieces, cash with a barn tool on the last
   *  tier and on every tenth starting at the fifth, cash on other even tiers, and coins on the
   *  rest. */
  fun premiumReward(index: Int): PassReward = when (index) {
    // The exclusive tiers go first: 14 would otherwise match the fifth-tier rule.
    PREMIUM_A -> PassReward(decor = theme().premiumA)
    PREMIUM_B -> PassReward(decor = theme().premiumB)
    TIERS - 1 -> PassReward(cash = 60, tool = true)
    else -> when {
      index % 10 == 4 -> PassReward(cash = 5, tool = true)
      // Odd tiers pay coins; at level 45 index 1 gives 11 * 660 / 10 = 726.
      index % 2 == 0 -> PassReward(cash = 8)
      else -> PassReward(coins = (index + 10) * (120 + farm.level * 12) / 10)
    }
  }

  fun read(value: JsonValue?) {
    if (value == null) return
    // A missing quarter stays -1, so the next tick starts a fresh season.
    quarter = value.getInt("q", -1)
    points = value.getInt("points", 0).coerceAtLeast(0)
    freeClaimed = value.getLong("free", 0L)
    premiumClaimed = value.getLong("prem", 0L)
    premium = value.getBoolean("premium", false)
  }

  /** The quarter a moment falls in, counted as year * 4 + quarter of the year. */
  fun quarterOf(epochMillis: Long): Int {
    cal.timeInMillis = epochMillis
    return cal.get(Calendar.YEAR) * 4 + cal.get(Calendar.MONTH) / 3
  }

  /** The theme of the quarter [now] falls in, or of the stored quarter when [now] is
   *  negative. */
  fun theme(now: Long = -1): SeasonTheme = THEMES[Math.floorMod(if (now >= 0) quarterOf(now) else quarter, THEMES.size)]

  // ---- The track ----------------------------------------------------------------------

  /** Roll to the current quarter when the calendar has moved on, starting a fresh season with
   *  no points, no claims and no premium pass. */
  fun tick(now: Long) {
    val q = quarterOf(now)
    if (q != quarter) {
      // The premium pass is per season and must be bought again.
      quarter = q; points = 0; freeClaimed = 0; premiumClaimed = 0; premium = false
    }
  }

  /** How many tiers the banked points have reached, capped at the top tier. */
  fun tier(): Int = (points / STEP).coerceAtMost(TIERS)

  fun write(w: JsonWriter) {
    // Keys must match those read back in read.
    w.`object`("season"); w.set("q", quarter); w.set("points", points)
    w.set("free", freeClaimed); w.set("prem", premiumClaimed); w.set("premium", premium)
    w.pop()
  }
}
