package com.zalrezo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** On the stand-in server: cloud save, Google link, restore on a fresh start, deletion. */
class CloudTest : Online() {
    private var offered = 0
    private var restored: Farm? = null
    private var r = ""

    private fun ask() {
        Cloud.offerRestore = { level, restore, _ -> offered = level; restore() }
        Cloud.onRestore = { restored = it }
    }

    @Test fun saveLinkRestoreOnAFreshStartAndDelete() {
        val a = town(1L, 18, "Anna")
        val ua = play(a, "a")
        Cloud.saved(a, Save.write(a))
        Cloud.flush()
        Cloud.linkGoogle(a) { r = it }
        assertEquals("linked", r)
        assertNotNull(Cloud.google)
        // A fresh start on another device: a new guest, then the same Google account.
        val guest = play(Farm(9L), "phone")
        assertNotEquals(ua, guest)
        ask()
        Cloud.linkGoogle(Farm(9L)) { r = it }
        assertEquals("existing:$ua", r)
        assertEquals(18, offered)
        assertEquals(18, restored!!.level)
        assertEquals(ua, Cloud.uid)
        assertNull(stored("players/$guest"))
        Cloud.deleteAccount { r = it }
        assertEquals("ok", r)
        assertNull(Cloud.uid)
        assertNull(stored("saves/$ua"))
    }

    @Test fun aCloudCopyIsOfferedOnlyWhenAhead() {
        val a = town(1L, 18, "Anna")
        play(a, "a")
        Cloud.saved(a, Save.write(a))
        Cloud.flush()
        ask()
        play(town(1L, 19, "Anna"), "a")
        assertEquals(0, offered)
        play(town(1L, 3, "Anna"), "a")
        assertEquals(18, offered)
    }

    @Test fun keepingThisDevicesSaveTakesTheAccountsFriendsAndLeavesTheCloudCopyUntilTheMergedSave() {
        val a = town(1L, 18, "Anna")
        val ua = play(a, "a")
        Cloud.saved(a, Save.write(a))
        Cloud.flush()
        Cloud.linkGoogle(a) { r = it }
        // Another device, further on under its own name, links the same Google account and keeps
        // its own progress while a save of it is waiting.
        val b = town(2L, 25, "Ben")
        play(b, "phone")
        var keep: () -> Unit = {}
        Cloud.offerRestore = { _, _, kept -> keep = kept }
        Cloud.onRestore = { restored = it }
        Cloud.linkGoogle(b) { r = it }
        Cloud.saved(b, Save.write(b))
        keep()
        assertEquals(25, restored!!.level)
        assertEquals("Anna", restored!!.friends.name)
        fun cloudCopy() = Save.read(Cloud.unzip(stored("saves/$ua")!!["data"] as ByteArray))
        assertEquals("Anna", cloudCopy().friends.name)
        Cloud.saved(restored!!, Save.write(restored!!))
        Cloud.flush()
        assertEquals(25, cloudCopy().level)
        assertEquals("Anna", cloudCopy().friends.name)
    }
}
