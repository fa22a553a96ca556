package com.zalrezo

/** A note with a title, a body and a kind (default "farm"). */
class Note(val id: Int, val at: Long, val title: String, val body: String,
           val kind: String = "farm")
