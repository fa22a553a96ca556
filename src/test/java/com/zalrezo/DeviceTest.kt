/*
 * Calls Device.decide with a bare Platform's defaults and with chosen flag, memory class and total
 * RAM. The low-RAM flag or 2048 MB total gives LOW, and 8192 MB without the flag gives HIGH.
 */
package com.zalrezo

import org.junit.Assert.assertEquals
import org.junit.Test

/** The quality tier the start picks from the platform's memory. */
class DeviceTest {
    @Test fun aCrashOrLittleMemoryIsLowTheDefaultPlatformMidAndPlentyHigh() {
        val p = object : Platform {}
        Device.decide(p.lowRamDevice, p.memoryClassMb, p.totalRamMb)
        assertEquals(Device.MID, Device.tier)
        Device.decide(true, 512, 8192)
        assertEquals(Device.LOW, Device.tier)
        Device.decide(false, 512, 2048)
        assertEquals(Device.LOW, Device.tier)
        Device.decide(false, 512, 8192)
        assertEquals(Device.HIGH, Device.tier)
    }
}
