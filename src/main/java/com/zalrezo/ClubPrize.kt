package com.zalrezo

/** Last week's league result for this club and what it won. */
class ClubPrize(
  val id: String,
  val club: String,
  val week: Long,
  val league: Int,
  val next: Int,
  val rank: Int,
  val of: Int,
  val tier: Int,
  val tasks: Int,
  val score: Int,
  val cash: Int,
  val tools: Int,
  val coins: Int,
  val decor: String?,
)
