package com.zalrezo

/** One team row, with my own club flagged. */
class ClubTeam(val name: String, val members: List<A4.g_2>, val points: Int, val mine: Boolean)
