/*
 * Keeps weekly rank tallies: counts holds the current week, and roll archives it as a numbered
 * Hand in queue when the week changes. weekPoints adds direct pts, archived hands and live counts
 * for one week, and read and write share the same JSON keys.
 */
package com.zalrezo

import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.JsonWriter
import kotlin.math.max

/** 排名账本：本周计数 [counts] + 往周存档 [queue]（最多 [MAX_QUEUE] 张）。已领取的旧单记入 [taken]。
 *  跨周时把桌上单存档，再清零。 */
class RankBook {
    var week = -1
    val counts = LinkedHashMap<String, Int>()
    val queue = ArrayList<Hand>()
    var nextSeq = 1
    var pts = 0                 // 直记点数，只计入 [ptsWeek] 那周
    var ptsWeek = -1
    val taken = LinkedHashSet<Int>()                 // 已领取的旧 seq
    var band: Int = -1          // 档位 -1..3
    var bandWeek: Int = -1
    val reported = LinkedHashSet<String>()           // 已上报的键，防重复

    /** 从存档读入；[j] 为 null 时不动。 */
    fun read(j: JsonValue?) {
        j ?: return
        week = j.getInt("week", -1)
        // A stored seq below 1 falls back to 1, so the next archived hand never gets seq 0 or a
        // negative seq.
        nextSeq = j.getInt("seq", 1).let { if (it < 1) 1 else it }
        pts = j.getInt("pts", 0)
        ptsWeek = j.getInt("ptsWeek", -1)
        // Keys outside Rank.POINTS are dropped and negative counts become 0; entries are added to
        // whatever counts and queue already hold, since nothing is cleared first.
        j.get("counts")?.forEach { if (it.name in Rank.POINTS) counts[it.name] = max(0, it.asInt()) }
        j.get("queue")?.forEach { q ->
            val c = LinkedHashMap<String, Int>()
            q.get("counts")?.forEach { if (it.name in Rank.POINTS) c[it.name] = max(0, it.asInt()) }
            queue.add(Hand(q.getInt("seq", 0), q.getInt("week", -1), c))
        }
        j.get("taken")?.forEach { taken.add(it.asInt()) }
        // Out-of-range bands are clamped, so a stored 7 reads as 3 and -5 reads as -1.
        band = j.getInt("band", -1).coerceIn(-1, 3)
        bandWeek = j.getInt("bandWeek", -1)
        j.get("reported")?.forEach { reported.add(it.asString()) }
        while (reported.size > MAX_REPORTED) reported.remove(reported.first())
        while (taken.size > KEEP_TAKEN) taken.remove(taken.first())        // 先去最早加入的
    }

    /** 进入新周 [newWeek]：[counts] 非空且上一周号有效（>=0）则存入 [queue]，再清空 [counts]。 */
    fun roll(newWeek: Int) {
        if (newWeek == week) return
        // A copy is archived because counts is cleared just below; for example, week 5 with
        // nextSeq 3 stores Hand(3, 5, copy), and nextSeq becomes 4.
        if (counts.isNotEmpty() && week >= 0) queue.add(Hand(nextSeq++, week, LinkedHashMap(counts)))
        // Only the newest MAX_QUEUE hands stay, so a fifth archived hand pushes out the one at
        // index 0.
        while (queue.size > MAX_QUEUE) queue.removeAt(0)
        counts.clear()
        week = newWeek
    }

    /** 某周总点数：[pts]（若属该周）+ 该周存档单 + 本周计数。 */
    fun weekPoints(w: Int): Int = (if (ptsWeek == w) pts else 0) +
        queue.filter { it.week == w }.sumOf { Rank.priced(it.counts) } +
        (if (week == w) Rank.priced(counts) else 0)

    companion object { const val KEEP_TAKEN = 12
        const val MAX_QUEUE = 4
        const val MAX_REPORTED = 100 }

    /** 写成存档里的 rank 对象（与 [read] 对应）。 */
    fun write(w: JsonWriter) {
        w.`object`("rank")
        w.set("week", week)
        w.set("seq", nextSeq)
        w.set("pts", pts)
        w.set("ptsWeek", ptsWeek)
        w.`object`("counts"); counts.forEach { (k, v) -> w.set(k, v) }; w.pop()
        w.array("queue")
        queue.forEach { q -> w.`object`(); w.set("seq", q.seq); w.set("week", q.week)
            w.`object`("counts"); q.counts.forEach { (k, v) -> w.set(k, v) }; w.pop(); w.pop() }
        w.pop()
        w.array("taken"); taken.forEach { w.value(it) }; w.pop()
        w.set("band", band); w.set("bandWeek", bandWeek)
        w.array("reported"); reported.forEach { w.value(it) }; w.pop()
        w.pop()
    }
}
