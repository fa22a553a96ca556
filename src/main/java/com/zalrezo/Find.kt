package com.zalrezo

/** What a find yields: coins, cash and items. */
class Find(
    val coins: Int = 0,
    val cash: Int = 0,
    val items: Map<String, Int> = emptyMap(),
)
