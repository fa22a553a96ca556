/*
 * While on is set, collects frame times, per-phase and per-section nanoseconds, and thread
 * allocation bytes. Every window seconds it turns them into percentiles and per-frame averages
 * logged under the "perf" tag. begin starts collection. Each frame then calls frameStart, optional
 * part and sec calls, and frameEnd, which runs flush to report and reset the window.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import java.util.Locale

/** In-game perf probe. Logs to logcat("perf") and perf.txt. */
object Perf {
    var on = false
    private var n = 0
    /**
     * Frame times in ms. Once 4096 are stored in one window, later frames go unrecorded until
     * flush resets n.
     */
    private val frames = FloatArray(4096)
    // named sections: ns + alloc bytes, accumulated over the window, /frame in report
    val secs = LinkedHashMap<String, Long>()
    val allocs = LinkedHashMap<String, Long>()
    private var frameAlloc = 0L          // bytes allocated since the last report
    private var t0 = 0L; private var elapsed = 0f; private var window = 10f
    
    fun begin(arg: String?) {
        // The argument is the window in seconds: "5" gives 5, while null or unparsable text falls
        // back to 10.
        on = true; window = arg?.toFloatOrNull() ?: 10f
        t0 = System.nanoTime(); start = t0; mark = t0; gcBase = gcCount()
    }
    
    private var start = 0L; var loads = 0; var loadNs = 0L
    private var gcBase = 0L
    fun frameStart() { if (on) { t0 = System.nanoTime(); mark = t0; alloc0 = allocated() } }
    val parts = LongArray(4)
    private var mark = 0L
    /**
     * Adds the time since the last mark to parts[i] and moves the mark. Calls in order 0, 1, 2
     * fill the upd, world and hud columns, and frameEnd's part(3) takes the rest.
     */
    fun part(i: Int) { if (on) { val t = System.nanoTime(); parts[i] += t - mark; mark = t } }
    
    /**
     * Reads the ART GC count by reflection. Where that call fails it yields 0, so the reported gc
     * delta stays 0.
     */
    private fun gcCount(): Long = runCatching {
        Class.forName("android.os.Debug").getMethod("getRuntimeStat", String::class.java)
            .invoke(null, "art.gc.gc-count").toString().toLong()
    }.getOrDefault(0)
    private val threads = runCatching {
        Class.forName("java.lang.management.ManagementFactory").getMethod("getThreadMXBean").invoke(null)
    }.getOrNull()
    private val allocatedOf = runCatching {
        Class.forName("com.sun.management.ThreadMXBean")
            .getMethod("getThreadAllocatedBytes", Long::class.javaPrimitiveType)
    }.getOrNull()
    /**
     * -1 means per-thread allocation counting is unavailable, and callers then skip allocation
     * totals.
     */
    fun allocated(): Long =
        if (threads == null || allocatedOf == null) -1 
        else runCatching { allocatedOf!!.invoke(threads, Thread.currentThread().id) as Long }.getOrDefault(-1)
    
    fun frameEnd(dt: Float) { if (on) {
        part(3); if (alloc0 >= 0) frameAlloc += allocated() - alloc0
        // Stores the engine's own frame delta, while dt only advances the window clock.
        if (n < frames.size) frames[n++] = Gdx.graphics.deltaTime * 1000f
        elapsed += dt; if (elapsed >= window) flush()
    } }
    private var alloc0 = 0L
    
    private fun flush() {
        val s = frames.copyOf(n).sorted(); val sum = s.sum()
        // Nearest-rank percentile on the sorted copy: with 600 frames, p95 reads index 570.
        fun pct(p: Int) = s[n * p / 100]
        val gcNow = gcCount()
        val line = String.format(Locale.ROOT,
            "t=%.0fs frames=%d fps=%.1f p50=%.1f p95=%.1f p99=%.1f max=%.1f >20ms=%d >33ms=%d >50ms=%d" +
            " | upd=%.1f world=%.1f hud=%.1f rest=%.1f ms/f | loads=%d (%.0f ms) gc=%d heap=%dMB",
            (System.nanoTime() - start) / 1e9, n, 1000f * n / sum, pct(50), pct(95), pct(99), s.last(),
            s.count { it > 20f }, s.count { it > 33f }, s.count { it > 50f },
            parts[0]/1e6/n, parts[1]/1e6/n, parts[2]/1e6/n, parts[3]/1e6/n,
            loads, loadNs/1e6, gcNow - gcBase,
            (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576)
        val secLine = secs.entries.toList().joinToString(" ") { String.format(Locale.ROOT, "%s=%.2f", it.key, it.value/1e6/n) }
        Gdx.app.error("perf", line.trim()); Gdx.app.error("perf", "   $secLine")
        if (frameAlloc > 0) Gdx.app.error("perf", "   alloc/frame=${frameAlloc/n} B  " +
            allocs.entries.sortedByDescending { it.value }.take(16).joinToString(" ") { "${it.key}=${it.value/n}" })
        secs.clear(); allocs.clear(); frameAlloc = 0
        runCatching { Gdx.files.local("perf.txt").writeString(line + "\n", true) }
        // gcBase moves to the current count, so the next report shows only its own window's
        // collections.
        n = 0; elapsed = 0f; parts.fill(0); loads = 0; loadNs = 0; gcBase = gcNow
    }
    
    /** Wrap any section: `val r = Perf.sec("name") { ... }` — logs ms + bytes allocated per frame. */
    inline fun <T> sec(name: String, block: () -> T): T {
        // When off, the block runs unmeasured. Otherwise its nanoseconds, and its bytes when
        // measurable, add to the name's totals, which flush divides by frames.
        if (!on) return block()
        val t = System.nanoTime(); val a = allocated()
        val r = block()
        secs[name] = (secs[name] ?: 0L) + System.nanoTime() - t
        if (a >= 0) allocs[name] = (allocs[name] ?: 0L) + allocated() - a
        return r
    }
}
