package com.zalrezo

import R4.f

/**
 * Plain data holder for one level, set once at construction.
 */
class AncientDef(val level: Int, val zones: List<Zone>, val tripCoins: Int,
                 val tripMinutes: Float, val finds: List<A4.l>, val perTrip: f)
