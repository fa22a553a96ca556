/*
 * Gates in-app review prompts with counters kept in Preferences. moment checks eligibility and the
 * trigger kind, then starts a short countdown. update runs the countdown down each frame, retries
 * every second until ready, then records the ask and opens the platform review flow.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences

/** 应用内评分请求。客户端三道闸：① 教程毕业（tutorial ≥ 99）且会话数 ≥ 1 ② 只在高光时刻叫（见 [LEVELS]）
 *  ③ 全程 ≤ [MAX_ASKS] 次、相邻 ≥ [GAP_MS]。叫过即记、次数只增。 */
class Rating(private val prefs: Preferences) {
    private var pendingAt = 0f          // >0 待报，归零瞬间再验是否就绪
    private var trigger = ""

    private val asks: Int get() = prefs.getInteger("rateAsks", 0)
    private val lastAsk: Long get() = prefs.getLong("rateLast", 0)

    fun eligible(farm: Farm, now: Long): Boolean = when {
        farm.tutorial < 99 || asks >= MAX_ASKS -> false
        // The gap applies only after a first ask, so the first prompt waits only on the tutorial
        // and session checks.
        asks > 0 && now - lastAsk < GAP_MS -> false
        else -> prefs.getInteger("sessions", 0) >= 1
    }

    /** 报一次评分时机 [kind]；命中则 [DELAY] 秒后请求。 */
    fun moment(kind: String, farm: Farm, level: Int = farm.level) {
        if (!eligible(farm, System.currentTimeMillis())) return
        val hit = when (kind) {
            "tutorial" -> asks == 0                 // 只在从未问过时
            "levelup" -> level in LEVELS
            "boat", "club", "festival", "chapter", "purchase" -> asks > 0 || farm.level >= 4
            else -> false
        }
        if (hit) { pendingAt = DELAY; trigger = kind }
    }

    /** 主循环每帧喂；[ready]=当前可弹出评分。 */
    fun update(dt: Float, ready: Boolean) {
        if (pendingAt <= 0f) return
        pendingAt -= dt
        if (pendingAt > 0f) return
        if (!ready) { pendingAt = 1f; return }   // 未就绪：1 秒后再试
        pendingAt = 0f
        // The ask is stored and flushed before the platform request, so it counts toward MAX_ASKS
        // however the flow ends; asks is read again afterwards, so the event carries the new
        // count.
        prefs.putInteger("rateAsks", asks + 1)
        prefs.putLong("rateLast", System.currentTimeMillis())
        prefs.flush()
        Track.ev("review_asked", "trigger" to trigger, "ask" to asks)
        Host.platform.requestReview { Gdx.app.log("rating", "review flow finished") }
    }

    companion object {
        const val MAX_ASKS = 6
        const val GAP_MS = 172_800_000L      // 2 天
        const val DELAY = 1.2f               // 触发后延迟的秒数
        val LEVELS = setOf(3, 4, 6, 9, 13, 18, 25, 35)  // 升到这些等级时才叫
    }
}
