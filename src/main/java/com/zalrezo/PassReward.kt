package com.zalrezo

/** A pass reward rung. */
class PassReward(val coins: Int = 0, val cash: Int = 0, val tool: Boolean = false, val decor: String? = null)
