package com.zalrezo

/** Clubs screen UI state: the selected tab and the demo flag. */
object ClubUi { var tab = "race"; var demo = false }
