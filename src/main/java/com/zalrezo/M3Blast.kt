package com.zalrezo

// одно срабатывание спецфишки kind в клетке at
class M3Blast(val kind: M3Kind, val at: Int, val to: Int = -1,
              val cells: List<Int> = emptyList(),
              val combo: Boolean = false)
