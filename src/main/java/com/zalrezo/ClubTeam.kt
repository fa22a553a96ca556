package com.zalrezo

/** One team row, with my own club flagged. */
class ClubTeam(val name: String, val members: List<Pair<String, String>>, val points: Int, val mine: Boolean)
