package com.zalrezo

import com.badlogic.gdx.math.MathUtils

/** Walk speeds, strides and animation picks for townsfolk. */
object Townsfolk {
    /** Default stride length. */
    const val STRIDE = 0.36f

    /** Gait by townsfolk index; indices not listed walk normally. */
    private val GAIT = mapOf(5 to "old", 9 to "old", 8 to "run")

    /** Random walk speed for the gait of [i]. */
    fun speed(i: Int): Float = when (GAIT[i]) {
        "old" -> MathUtils.random(0.24f, 0.3f)
        "run" -> MathUtils.random(0.95f, 1.1f)
        else -> MathUtils.random(0.45f, 0.62f)
    }

    /** Stride length for the gait of [i]. */
    fun stride(i: Int): Float = when (GAIT[i]) {
        "old" -> 0.2f
        "run" -> 0.56f
        else -> STRIDE
    }

    /** Walk-cycle frame for distance [t] at stride [spd], wrapped into 0 until [frames]. */
    fun walkFrame(t: Float, stride: Float, frames: Int): Int {
        // Kotlin's % keeps the sign of the dividend and toInt truncates toward zero, so a negative
        // distance gives a negative frame. For example, t=-0.1, stride=0.36 and 8 frames give -2,
        // which wraps to 6.
        val frame = (t / stride * frames).toInt() % frames
        return if (frame < 0) frame + frames else frame
    }

    private val WAIT = arrayOf("idle")
    private val STIR = arrayOf("stir", "operate")
    private val OPERATE = arrayOf("operate", "write", "idle")
    private val FEED = arrayOf("feed", "fork", "idle")
    private val FORK = arrayOf("fork", "feed", "idle")
    private val LIFT = arrayOf("lift", "operate", "idle")
    private val SWEEP = arrayOf("sweep", "operate", "idle")
    private val WAVE = arrayOf("wave", "write", "idle")
    /**
     * Caches the two-entry fallback list per unlisted job so it isn't rebuilt each call. It gains
     * one entry for every distinct job name.
     */
    private val others = HashMap<String, Array<String>>()

    /** First animation in the job's preference list that [has] accepts, or null. */
    fun loop(role: String, job: String, has: (String) -> Boolean): String? {
        // A chef asked to operate prefers stirring over operating.
        val list = when (job) {
            "operate" -> if (role == "chef") STIR else OPERATE
            "feed" -> FEED
            "fork" -> FORK
            "lift" -> LIFT
            "wait" -> WAIT
            "wave" -> WAVE
            "sweep" -> SWEEP
            else -> others.getOrPut(job) { arrayOf(job, "idle") }
        }
        // The lists are in preference order, so the earliest accepted name wins. If none is
        // accepted, the result is null.
        for (name in list) if (has(name)) return name
        return null
    }
}
