package com.zalrezo

// лот на продажу; pub — момент публикации (0 — не опубликован), staleAt — когда лот устаревает
class Listing(val item: String, val qty: Int, val price: Int, val soldAt: Long, val ad: Boolean, val buyer: Int,
              val staleAt: Long = NEVER,
              val pub: Long = 0L,
              val who: String? = null, val whoFace: String? = null) {
  // тот же лот, купленный name в момент at
  fun boughtBy(name: String, face: String, at: Long) = Listing(item, qty, price, at, ad, buyer, who = name, whoFace = face)
  /**
   * Due means published and past soldAt.
   */
  fun due(now: Long) = pub != 0L && now >= soldAt
  fun published(at: Long) = Listing(item, qty, price, soldAt, ad, buyer, staleAt, at, who, whoFace)
  /**
   * Sold means still unpublished and past soldAt, so a published lot is never sold and can still
   * become stale.
   */
  fun sold(now: Long) = pub == 0L && now >= soldAt
  fun stale(now: Long) = !sold(now) && now >= staleAt
  companion object { const val NEVER = Long.MAX_VALUE }
}
