/*
 * Checks that Host holds deliveries and subscription sets made before any handler exists and hands
 * them over in order on flush, once only even across two flushes. Once a handler is set, a later
 * delivery goes straight to it.
 */
package com.zalrezo

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class HostTest {
    /**
     * Host is shared by all tests, so its handlers are cleared after each one.
     */
    @After fun reset() { Host.onDeliver = null; Host.onSubs = null }

    @Test fun purchasesWaitForTheGameThenArriveOnceInOrder() {
        Host.deliver("cash_1", "t1"); Host.deliver("cash_2")
        Host.subscriptions(setOf("pass"))
        val got = mutableListOf<Pair<String, String?>>(); val subs = mutableListOf<Set<String>>()
        Host.onDeliver = { id, r -> got.add(id to r) }
        Host.onSubs = { subs.add(it) }
        Host.flush(); Host.flush()
        assertEquals(listOf("cash_1" to "t1", "cash_2" to null), got)
        assertEquals(listOf(setOf("pass")), subs)
        Host.deliver("cash_3", "t3")
        assertEquals("cash_3", got.last().first)
    }
}
