package com.zalrezo

/** Reward outcome: coins, cash and optionally a tool. */
class Reward(val coins: Int = 0, val cash: Int = 0, val tool: Boolean = false)
