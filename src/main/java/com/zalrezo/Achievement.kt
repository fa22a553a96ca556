package com.zalrezo

/** achievement definition: the stat it tracks, its tier targets and the cash reward per tier. */
class Achievement(val id: String, val stat: String, val tiers: IntArray, val cash: IntArray)
