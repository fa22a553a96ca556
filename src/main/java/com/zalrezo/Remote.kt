/*
 * Reads remote config keys from the platform and writes them into tuning fields on other objects.
 * apply handles the keys in a fixed order inside one runCatching, so an exception leaves earlier
 * keys applied, skips later ones and is reported to Track. Numeric keys pass through a local
 * parse-and-clamp helper, switch keys compare text with "on" or "off", and festival dates go
 * through a JSON helper that turns date strings into Events.day values.
 */
package com.zalrezo

import com.badlogic.gdx.utils.JsonReader

/** Remote config overlay: overrides live tuning values after boot. */
object Remote {
    /**
     * Assigned whenever support_email is present, so a blank value sets it to empty.
     */
    var supportEmail = ""

    /** Reads and applies every entry. Missing or malformed values keep the current value; the first exception stops the rest and is tracked. */
    fun apply() {
        val p = Host.platform
        runCatching {
            // numeric knobs: parsed as Int and clamped to [min, max]; missing or malformed → keep current value
            fun num(key: String, min: Int, max: Int, set: (Int) -> Unit) {
                // Non-integer text such as "12.5" gives null and returns early, keeping the
                // current value.
                val v = p.config(key)?.trim()?.toIntOrNull() ?: return
                set(v.coerceIn(min, max))
            }
            num("video_cash", 1, 10) { Farm.VIDEO_CASH = it }
            // Percent to fraction: "250" clamps to 200 and becomes 2.0f.
            num("video_coin_share_pct", 5, 200) { Farm.VIDEO_COIN_SHARE = it / 100f }
            num("order_ad_bonus_pct", 10, 300) { Farm.ORDER_AD_BONUS = it / 100f }
            num("coin_pack_level_step", 1, 50) { Farm.COIN_PACK_LEVEL_STEP = it }
            num("xp_mid_pct", 50, 200) { Content.xpMid = it / 100f }
            // Any non-empty value other than "off" in any case enables it.
            p.config("app_open_resume")?.trim()?.takeIf { it.isNotEmpty() }?.let { Ads.resumeOn = !it.equals("off", true) }
            // Minutes to milliseconds: 30 gives 1,800,000.
            num("app_open_resume_minutes", 0, 240) { Ads.RESUME_AWAY_MS = it * 60_000L }
            num("app_open_resume_gap_minutes", 0, 720) { Ads.RESUME_GAP_MS = it * 60_000L }
            num("season_level", 1, 100) { Season.level = it }
            // Tenths: 15 gives 1.5f.
            num("m3_win_cash_tenths", 1, 100) { Harvest.WIN_CASH = it / 10f }
            num("m3_paid_wins", 0, 100) { Harvest.paidWins = it }
            num("m3_life_minutes", 1, 240) { Harvest.LIFE_MS = it * 60_000L }
            p.config("m3_interstitial")?.trim()?.takeIf { it.isNotEmpty() }?.let { Harvest.interOn = !it.equals("off", true) }
            num("m3_interstitial_every", 1, 20) { Harvest.interEvery = it }
            num("m3_interstitial_gap_seconds", 0, 3600) { Harvest.interGapMs = it * 1000L }
            p.config("event_pack")?.trim()?.takeIf { it.isNotEmpty() }?.let { Events.packsOn = !it.equals("off", true) }
            p.config("festival_dates")?.takeIf { it.isNotBlank() }?.let { Events.remoteStarts = festivalDates(it) }
            p.config("events")?.takeIf { it.isNotBlank() }?.let { Events.remote = Events.parse(it) }
            p.config("support_email")?.trim()?.let { supportEmail = it }
            // Unlike the "off" switches, only "on" enables this; any other non-empty text disables
            // it.
            p.config("club_server")?.trim()?.takeIf { it.isNotEmpty() }?.let { Club.serverScoring = it.equals("on", true) }
            p.config("market_players")?.trim()?.takeIf { it.isNotEmpty() }?.let { PlayerMarket.on = it.equals("on", true) }
            num("market_bot_pct", 10, 100) { Market.BOT_PCT = it }
            p.config("town_contest")?.trim()?.takeIf { it.isNotEmpty() }?.let { Contest.on = it.equals("on", true) }
            // Ignored while Rank.pinned is set; any value but "off" becomes "on".
            p.config("rank_board")?.trim()?.takeIf { it.isNotEmpty() }?.let { if (!Rank.pinned) Rank.mode = if (it.equals("off", true)) "off" else "on" }
        }.onFailure { Track.error("remote", it) }
    }

    /** JSON object of `name → ["y-m-d", ...]` → name → [day, ...]; entries that are not three numbers are skipped. */
    fun festivalDates(json: String): Map<String, List<Long>> {
        val map = HashMap<String, List<Long>>()
        JsonReader().parse(json).forEach { e ->
            map[e.name] = e.asStringArray().mapNotNull { part ->
                val q = part.split("-").mapNotNull { it.toIntOrNull() }
                // A part yielding fewer or more than three integers is dropped.
                if (q.size == 3) Events.day(q[0], q[1], q[2]) else null
            }
        }
        return map
    }
}
