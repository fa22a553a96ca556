package com.zalrezo

/** One club task and the progress toward it. */
class ClubTask(
  val kind: String,
  val target: String,
  val need: Int,
  val points: Int,
  var base: Int = -1, // -1 = baseline not yet taken
)
