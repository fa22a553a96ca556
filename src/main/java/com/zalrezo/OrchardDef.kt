/*
 * Immutable definition pairing a fruit with Float minutes, picks and harvest counts.
 */
package com.zalrezo

class OrchardDef(val fruit: String, val minutes: Float, val picks: Int, val harvest: Int)
