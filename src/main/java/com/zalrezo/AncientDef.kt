/*
 * Plain data for one ancient level: its zones, a trip's coins and minutes, its finds and per-trip
 * pair.
 */
package com.zalrezo

class AncientDef(val level: Int, val zones: List<Zone>, val tripCoins: Int,
                 val tripMinutes: Float, val finds: List<Triple<String, Int, Int>>, val perTrip: Pair<Int, Int>)
