package com.zalrezo

/** One animal type. */
class AnimalDef(
    val product: String,
    val feed: String,
    val minutes: Float,
    val count: Int,
    val max: Int,
)
