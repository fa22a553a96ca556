package com.zalrezo

/** One coin pack for sale. */
class CoinPack(
  val id: String,
  val coins: Int,
  val price: String,
)
