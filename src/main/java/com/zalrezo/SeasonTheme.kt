/*
 * Names one quarter's pass theme: the final free-tier decor, plus the two premium-tier decor
 * pieces.
 */
package com.zalrezo

class SeasonTheme(
  val id: String,
  val top: String,
  val premiumA: String,
  val premiumB: String
)
