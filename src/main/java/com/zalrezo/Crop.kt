/*
 * Immutable crop record: level, Float minutes, seed and harvest integers.
 */
package com.zalrezo

class Crop(val id: String, val level: Int, val minutes: Float, val seed: Int, val harvest: Int)
