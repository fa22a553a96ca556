package com.zalrezo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GppTest {
    // 'A' is 000000, 'I' is 001000, 'G' is 000110: in "AAI" bits 12-13 read 00 and bits 14-15
    // read 10; in "AAG" bits 14-15 read 01, an opt-out.
    @Test fun aSectionOptOutFieldOfOneMeansOptedOut() {
        assertEquals(0, Gpp.field("AAI", 12))
        assertEquals(2, Gpp.field("AAI", 14))
        assertEquals(-1, Gpp.field("A", 12))
        assertFalse(Gpp.optedOut("8", "DBAB~AAI"))
        assertTrue(Gpp.optedOut("8", "DBAB~AAG"))
        // Ids pair with sections by position; an unknown id is ignored.
        assertFalse(Gpp.optedOut("99", "DBAB~AAG"))
        assertTrue(Gpp.optedOut("99_8", "DBAB~AAA~AAG.x"))
    }
}
