/*
 * Keeps a game time equal to the wall clock minus an accumulated offset, `moved`. The offset grows
 * when wall time outruns boot time and shrinks when the server shows the device was behind.
 * `resume` and `tick` store the wall/boot pair that the next `tick` compares against. `serverSaw`
 * sets the skew cap used by `now`, and `see` advances the `maxSeen` high-water mark.
 */
package com.zalrezo

import kotlin.math.abs

/** Game clock that corrects for device clock jumps and for skew against the server's time. */
object Clock {
    private const val HOUR = 3600000L
    private const val JUMP = 90000L
    private const val SANE = 1609459200000L

    private var moved = 0L
    private var maxSeen = 0L
    private var skew = 0L
    private var trusted = false
    private var lastWall = 0L
    private var lastBoot = 0L

    fun adopt(f: Farm) {
        if (f.maxSeen > maxSeen) maxSeen = f.maxSeen
    }

    fun getMoved() = moved
    fun getMaxSeen() = maxSeen
    fun setMaxSeen(value: Long) { maxSeen = value }
    fun getSkew() = skew
    fun getTrusted() = trusted

    internal fun forget() { moved = 0L; maxSeen = 0L; skew = 0L; trusted = false; lastWall = 0L; lastBoot = 0L }

    /**
     * Once a server time is seen, the result is capped at the server-estimated time; for example,
     * wall 1000, `moved` 0 and skew -200 give 800.
     */
    fun now(wall: Long = System.currentTimeMillis()): Long = (wall - moved).let { n ->
        if (!trusted) n else minOf(n, wall + skew)
    }

    /** Restores the saved offset; if the wall clock advanced more than the boot clock since the save, the excess counts as a clock jump. */
    fun resume(savedMoved: Long, savedWall: Long, savedBoot: Long, wall: Long = System.currentTimeMillis(), boot: Long = Host.platform.sinceBoot) {
        moved = maxOf(0L, savedMoved)
        if (savedWall > 0L && boot > savedBoot) {
            val wallGap = wall - savedWall
            val bootGap = boot - savedBoot
            val jump = wallGap - bootGap
            if (jump > JUMP) {
                moved += jump
                Track.ev("clock_jump", "minutes" to jump / 60000L, "where" to "away")
            }
        }
        lastWall = wall; lastBoot = boot
    }

    fun see(wall: Long) {
        val n = now(wall)
        // Accepts forward steps under 400 days, or any reading while `maxSeen` is still zero.
        if ((n > maxSeen && n - maxSeen < 400L * 86400000L) || maxSeen == 0L) maxSeen = maxOf(maxSeen, n)
    }

    fun serverSaw(serverMs: Long, wall: Long) {
        if (serverMs < SANE) return
        skew = serverMs - wall
        trusted = true
        val off = abs(skew) > HOUR
        Track.prop("clock", if (off) "off" else "ok")
        if (off) Track.ev("clock_skew", "hours" to skew / HOUR)
        val local = wall - moved
        val gap = serverMs - local
        // Server time more than an hour past game time shrinks the offset by that gap, never below
        // zero.
        if (gap > HOUR && moved > 0L) moved = maxOf(0L, moved - gap)
        if (skew < -HOUR) maxSeen = minOf(maxSeen, serverMs)
    }

    fun tick(wall: Long = System.currentTimeMillis(), boot: Long = Host.platform.sinceBoot) {
        if (lastWall != 0L) {
            // Wall up 200000 ms while boot rose 100000 gives gap 100000, above `JUMP`, so `moved`
            // grows by 100000.
            val gap = (wall - lastWall) - (boot - lastBoot)
            if (gap > JUMP) { moved += gap; Track.ev("clock_jump", "minutes" to gap / 60000L, "where" to "playing") }
        }
        lastWall = wall; lastBoot = boot
    }
}
