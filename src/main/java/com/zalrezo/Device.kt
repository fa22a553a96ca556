package com.zalrezo

/**
 * Device quality tier, chosen once at startup, plus the runtime flags that
 * go with it.
 */
object Device {
    const val LOW = 0
    const val MID = 1
    const val HIGH = 2

    var tier = HIGH
        private set
    var slow30 = false
    /** Wall-clock time (ms) until which the device counts as under pressure. */
    @Volatile
    var pressureUntil = 0L

    fun decide(lowRam: Boolean, memoryClassMb: Int,
               totalRamMb: Int = Int.MAX_VALUE) {
        // lowRam forces LOW. With totalRamMb left at its default, only memoryClassMb
        // decides: 160 or less is LOW, 161–256 MID, above 256 HIGH.
        tier = if (lowRam || memoryClassMb <= 160 || totalRamMb < 3000) LOW
            else if (memoryClassMb > 256 && totalRamMb >= 5000) HIGH
            else MID
        Track.prop("device_tier", name)
    }

    val budgetPixels get() = when (tier) { LOW -> 14_000_000L; MID -> 20_000_000L; else -> 48_000_000L }
    val name get() = when (tier) { HIGH -> "high"; MID -> "mid"; else -> "low" }
    val mipmaps get() = tier >= MID
    val underPressure get() = System.currentTimeMillis() < pressureUntil
}
