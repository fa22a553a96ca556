package com.zalrezo

// a mission asking for `need` of `item`; `done` marks it as finished.
class Mission(val item: String, val need: Int, val base: Int, var done: Boolean = false)
