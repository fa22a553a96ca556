package com.zalrezo

import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.TemporaryFolder

/**
 * Towns that take turns on one stand-in server (a fresh file per test), as runs of the game on
 * one machine do: [play] starts Cloud and Social for a farm on its own device, the way the
 * game's start does, and signs that device's guest in the first time.
 */
abstract class Online {
    @get:Rule val dir = TemporaryFolder()
    val cloud = FirebaseCloud(null)

    @Before fun server() {
        System.setProperty("firebase.server", File(dir.root, "server.bin").path)
        Rank.reset(); Contest.reset(); PlayerMarket.reset()
    }

    @After fun away() {
        System.clearProperty("firebase.device")
        Cloud.backend = null
    }

    /** A farm at [level] with a name. */
    fun town(seed: Long, level: Int, name: String) = Farm(seed).apply { this.level = level; friends.name = name }

    /** Writes a document as the server does. */
    fun server(path: String, data: Map<String, Any?>) = cloud.put(path, data, false)

    /** Reads a document back from the server. */
    fun stored(path: String): Map<String, Any?>? {
        var doc: Map<String, Any?>? = null
        cloud.get(path) { doc = it }
        return doc
    }

    /** Plays [farm] on [device]; answers the account. */
    fun play(farm: Farm, device: String): String {
        System.setProperty("firebase.device", device)
        Cloud.backend = cloud
        Cloud.start(farm)
        Social.start(farm)
        return Cloud.uid!!
    }

    companion object {
        @BeforeClass @JvmStatic fun load() {
            Content.load(File("src/main/assets/data/content.json").readText())
            WorldMap.load(File("src/main/assets/data/map.json").readText())
        }
    }
}
