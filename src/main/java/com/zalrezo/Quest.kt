package com.zalrezo

/** A quest-book task: `need` of `kind` on `target`, counted from the `progress` seen when it was
 *  given, paying `coins` and `cash`; `giver` picks who asks. */
class Quest(val id: Int, val kind: String, val target: String, val need: Int, val progress: Int,
            val coins: Int, val cash: Int, val giver: Int)
