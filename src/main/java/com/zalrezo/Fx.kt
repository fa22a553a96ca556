package com.zalrezo

/** A visual effect of a given kind at an offset, with up to two parameters. */
class Fx(val kind: String, val dx: Float, val dy: Float, val arg: Float, val arg2: Float = 0f)
