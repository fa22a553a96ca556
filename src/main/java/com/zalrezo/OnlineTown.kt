package com.zalrezo

class OnlineTown(
    val uid: String,
    val name: String,
    val face: String,
    val level: Int,
    val likes: Int,
    val club: String?,
    val seen: Long = 0L,
    val needs: Int = 0
) {
    /**
     * uid "abc" gives key "u:abc"; ref() reuses it and derives farm from uid.hashCode(), which is
     * the same each time for the same uid.
     */
    val key: String get() = "u:$uid"

    // Builds a town reference for this neighbour, leaving the seventh parameter at its default.
    fun ref(): TownRef = TownRef(
        key = key,
        name = name,
        face = face,
        level = level,
        seed = uid.hashCode().toLong(),
        style = "mixed",
        uid = uid
    )
}
