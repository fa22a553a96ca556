package com.zalrezo

/**
 * One upgrade tier: its [coins] and material [bars] costs, the harvest [speed]
 * at this tier, and a [level].
 */
class Upgrade(val tier: Int, val coins: Int, val bars: Map<String, Int>, val speed: Float, val level: Int = 0)
