package com.zalrezo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** Job 27 on the stand-in server: cloud save, Google link, restore on a fresh start, deletion. */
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
}
