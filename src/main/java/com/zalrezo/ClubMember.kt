package com.zalrezo

/** A member of the player's club. */
class ClubMember(val uid: String, val name: String, val face: String,
                 val level: Int, val points: Int, val tasks: Int = 0) {
    /**
     * Reuses OnlineTown's ref(), passing 0 and null for values a member lacks.
     */
    fun ref() = OnlineTown(uid, name, face, level, 0, null).ref()
}
