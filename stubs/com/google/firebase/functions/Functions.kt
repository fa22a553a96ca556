package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import localserver.LocalServer
import kotlin.math.ceil

/*
 * Stand-in for Cloud Functions for Firebase's Android client (com.google.firebase.functions) and
 * for the game's one function, rankSync, which runs here on the local server's rank documents
 * (localserver.LocalServer): it books the caller's level and weekly points, keeps the boards and
 * closes last week's, and answers with the caller's standings.
 */

class FirebaseFunctions private constructor() {
    /** The emulator must run on this machine; the function runs in this process. */
    fun useEmulator(host: String, port: Int) = LocalServer.checkLocal(host)

    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        private val instance = FirebaseFunctions()

        fun getInstance() = instance
    }
}

class HttpsCallableReference internal constructor(private val name: String) {
    fun call(data: Any?): Task<HttpsCallableResult> {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
            ?: return Tasks.forException(IllegalStateException("UNAUTHENTICATED"))
        if (name != "rankSync") return Tasks.forException(IllegalArgumentException("NOT_FOUND: $name"))
        return try {
            Tasks.forResult(HttpsCallableResult(RankSync.run(uid, data as? Map<*, *> ?: emptyMap<String, Any>())))
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

private object RankSync {
    const val DAY = 86_400_000L
    val POINTS = mapOf("order" to 10, "crate" to 8, "task" to 20, "chest" to 40,
        "sale" to 5, "help" to 15, "fish" to 3, "harvest" to 1)
    /** Share of the field in each band, best first. */
    val BANDS = doubleArrayOf(0.01, 0.05, 0.2, 0.5)
    const val TOP = 50
    const val NEAR = 3

    fun week(ms: Long) = Math.floorDiv(Math.floorDiv(ms, DAY) + 3, 7L)

    fun num(v: Any?) = (v as? Number)?.toDouble() ?: 0.0

    fun run(uid: String, args: Map<*, *>): Map<String, Any?> = LocalServer.write { s ->
        val now = System.currentTimeMillis()
        val week = week(now)
        val level = num(args["level"]).toLong()
        val who = mapOf("uid" to uid, "name" to (args["name"] as? String ?: ""), "face" to (args["face"] as? String ?: ""),
            "level" to level, "cc" to (args["cc"] as? String ?: ""), "pass" to (args["pass"] == true), "v" to true)
        s.docs["rankLevels/$uid"] = HashMap(who + ("s" to level * 1e9 + num(args["frac"])))
        val mine = HashMap<String, Any?>(s.docs["rankWeeks/${week}_$uid"] ?: mapOf("pts" to 0L, "seq" to -1L))
        mine.putAll(who)
        mine["week"] = week
        // A hand of counts is booked once, and only in the week it was earned.
        val seq = (args["seq"] as? Number)?.toLong()
        if (seq != null && num(args["week"]).toLong() == week && seq > num(mine["seq"])) {
            val counts = args["counts"] as? Map<*, *> ?: emptyMap<String, Any>()
            mine["pts"] = num(mine["pts"]).toLong() + counts.entries.sumOf { (POINTS[it.key] ?: 0) * num(it.value).toLong() }
            mine["seq"] = seq
        }
        s.docs["rankWeeks/${week}_$uid"] = mine
        val levels = sorted(s, "rankLevels/", -1, "s")
        val weeks = sorted(s, "rankWeeks/", week, "pts")
        s.docs["rankBoards/level"] = hashMapOf("top" to ArrayList(levels.take(TOP)), "n" to levels.size.toLong())
        s.docs["rankBoards/w$week"] = hashMapOf("top" to ArrayList(weeks.take(TOP)), "n" to weeks.size.toLong())
        close(s, week - 1)
        mapOf("at" to now, "seq" to mine["seq"], "week" to week, "pts" to mine["pts"],
            "level" to standing(levels, uid, "s"),
            "now" to standing(weeks, uid, "pts") + mapOf("week" to week, "pts" to mine["pts"]))
    }

    /** The verified rows under [prefix] (of [week], unless -1), best first. */
    fun sorted(s: LocalServer.State, prefix: String, week: Long, key: String) =
        s.docs.filter { (p, d) -> p.startsWith(prefix) && d["v"] == true && (week < 0 || num(d["week"]).toLong() == week) }
            .values.sortedByDescending { num(it[key]) }

    fun standing(rows: List<Map<String, Any?>>, uid: String, key: String): Map<String, Any?> {
        val at = rows.indexOfFirst { it["uid"] == uid }
        val score = num(rows.getOrNull(at)?.get(key))
        return mapOf("rank" to rows.count { num(it[key]) > score } + 1, "exact" to true, "n" to rows.size, key to score,
            "above" to rows.subList(maxOf(0, at - NEAR), maxOf(0, at)), "below" to rows.drop(at + 1).take(NEAR))
    }

    /** Closes a week's board once: its final top and the least points of each band. */
    fun close(s: LocalServer.State, week: Long) {
        val board = s.docs["rankBoards/w$week"] ?: return
        if (board["closed"] == true) return
        val rows = sorted(s, "rankWeeks/", week, "pts")
        val cuts = BANDS.map { cut ->
            num(rows.getOrNull(ceil(rows.size * cut).toInt() - 1)?.get("pts")).toLong()
        }
        s.docs["rankBoards/w$week"] = hashMapOf("top" to ArrayList(rows.take(TOP)), "n" to rows.size.toLong(),
            "closed" to true, "cuts" to ArrayList(cuts))
    }
}
