/*
 * Parses traffic path data from JSON into a map keyed by kind name, each entry holding a lane
 * value and its named moves. The of lookup loads the file lazily on first use, while load can fill
 * the cache directly from text.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.JsonReader
import java.io.File

/**
 * Path data for each traffic kind's moves (S, R, LS, LR), read once from
 * data/traffic.json.
 */
object TrafficPaths {
    private var data: Map<String, KindPaths>? = null

    fun load(text: String) {
        val k = JsonReader().parse(text).get("kinds")
        val m = HashMap<String, KindPaths>()
        for (kindEntry in k) {
            val v = HashMap<String, Move>()
            for (name in listOf("S", "R", "LS", "LR")) {
                // Move names absent from a kind are skipped, so a kind can have fewer than four
                // moves.
                val e = kindEntry.get(name) ?: continue
                val sweep = e.get("sweep").let { sw -> Array(sw.size) { sw.get(it).asFloatArray() } }
                v[name] = Move(e.getFloat("len"), e.get("pts").asFloatArray(), e.getFloat("gate"), sweep)
            }
            m[kindEntry.name] = KindPaths(kindEntry.getFloat("lane"), v)
        }
        data = m
    }

    fun of(kind: String): KindPaths? {
        if (data == null) {
            val h = Gdx.files?.internal("data/traffic.json")
            // Plain file lookup for running without a Gdx backend.
            val rel = listOf("assets/data/traffic.json", "../assets/data/traffic.json").map { File(it) }.firstOrNull { it.exists() }
            when {
                h != null && h.exists() -> load(h.readString())
                // The plain-file fallback is used only when no Gdx files backend exists. If no
                // source matches, data becomes an empty map, so every lookup returns null and
                // nothing is retried.
                h == null && rel != null -> load(rel.readText())
                else -> data = mapOf()
            }
        }
        return data!![kind]
    }
}
