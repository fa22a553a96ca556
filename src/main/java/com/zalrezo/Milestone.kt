package com.zalrezo

// a milestone reward: coins, cash and an optional decor, reached at `need`.
class Milestone(val need: Int, val coins: Int, val cash: Int, val decor: String? = null)
