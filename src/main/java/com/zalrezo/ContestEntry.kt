/*
 * Holds one contest entrant's identity, level and votes, which default to zero.
 */
package com.zalrezo

class ContestEntry(
  val uid: String, val name: String, val face: String, val level: Int, val votes: Int = 0
)
