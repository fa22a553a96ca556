package com.zalrezo

/** A lightweight town reference. */
class TownRef(
    val key: String,
    val name: String,
    val face: String,
    val level: Int,
    val seed: Long,
    val style: String,
    val vendor: Int = -1,
    val uid: String? = null,
)
