/*
 * Immutable prize record: rank among of entries, votes, cash and optional decor.
 */
package com.zalrezo

class ContestPrize(val id: String, val month: Int, val rank: Int, val of: Int, val votes: Int, val cash: Int, val decor: String?)
