package com.zalrezo

/** 榜面状态：当前榜 [board]（默认级榜）+ 范围 [scope]（默认全网）。两键进程级保留。 */
object RankUi { var board = "level"; var scope = "world" }
