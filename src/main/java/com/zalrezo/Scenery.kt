package com.zalrezo

/** A scenery piece with footprint [w]×[d] at ([x], [y]) on [isle]. */
class Scenery(val id: String, val x: Int, val y: Int, val w: Int, val d: Int, val isle: Int)
